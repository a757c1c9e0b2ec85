/*
 * Reads and writes single values in one private preferences file. getValue and setValue choose the
 * Boolean or String accessor from the runtime type of the value passed in.
 */
package com.huicheng.utils;

import android.content.Context;
import android.content.SharedPreferences;

/* 用 SharedPreferences 保存应用的设置，如登录状态和手机号 */
public class AppUtils {
	public static final String PREFS_NAME = "huicheng";

	// 取出 key 的值，类型与默认值相同
	public static Object getValue(Context context, String key, Object defValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (defValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defValue);
		}
		// Any default that is not a Boolean is cast to String, so an Integer default throws
		// ClassCastException. A null default reaches here and returns null when the key is
		// missing.
		return sp.getString(key, (String) defValue);
	}

	public static void setValue(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}
}
