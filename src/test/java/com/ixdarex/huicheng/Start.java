/*
 * Runs as a JUnit test only so that Robolectric supplies the Android host. A phone given as a
 * system property is passed to the launcher. The visible lines are printed after the replies have
 * been handled.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gate.GateServer;

/* 启动命令（README）：mvn test -Dtest=Start [-Dphone=手机号]
 * 启动替身门禁服务器，在宿主 Robolectric 中启动清单里的启动界面（手机号作为 "phoneNum_register" 传入），
 * 让主线程处理服务器的应答，再打印屏幕上显示的内容。 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		GateServer server = GateServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String phone = System.getProperty("phone");
		if (phone != null && !phone.isEmpty()) {
			intent.putExtra("phoneNum_register", phone);
		}
		// The launcher class is read from the manifest's launch intent rather than named in the
		// code.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// until returns false after about five seconds. The result is ignored, so the screen is
		// printed even when no reply came.
		Screen.until(() -> NetOpFunc.tcpchan == null); // 状态应答到达后应用会关闭通道
		System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
		for (String line : Screen.lines(activity.getWindow().getDecorView())) {
			System.out.println(line);
		}
		server.stop();
	}
}
