/*
 * Flattens a view tree, depth first, into the text lines a user would see, and pumps the main
 * looper until a condition holds. An image whose drawable was created from a resource adds a
 * [name] prefix, and the prefix is joined to the next non-empty text. This is how door pictures
 * appear before door names.
 */
package com.ixdarex.huicheng;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/* 启动命令和测试共用：读出屏幕上可见的文字（门的图片以 [资源名] 写在门名前），让主线程处理网络应答 */
class Screen {
	static List<String> lines(View root) {
		List<String> lines = new ArrayList<String>();
		collect(root, lines, new StringBuilder());
		return lines;
	}

	private static void collect(View view, List<String> lines, StringBuilder image) {
		// A view that is not visible drops its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			// Drawables that report no positive resource id add no prefix.
			if (res > 0) {
				image.append("[" + view.getResources().getResourceEntryName(res) + "] ");
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(image + ((TextView) view).getText().toString());
			// Clearing the prefix ties each image to the first text after it only.
			image.setLength(0);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), lines, image);
			}
		}
	}

	// 让主线程处理后台线程送来的消息并重绘界面，时钟与实际时间同步前进，直到 done 成立（最多 5 秒）
	static boolean until(BooleanSupplier done) throws InterruptedException {
		// Each round idles 20 ms of looper time, then sleeps 20 ms of real time so background
		// threads can post replies. After 250 rounds, about five seconds, it gives up and returns
		// false.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
