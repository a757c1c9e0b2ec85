/*
 * Groups checks for phone numbers and SMS codes, version lookups from the package manager, and the
 * AES routines that TcpChannel uses on server replies. encrypt and decrypt share one Cipher setup
 * with the same key and no padding.
 */
package com.huicheng.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	// 与服务器约定的 AES 密钥（16 字节）
	private static final byte[] AES_KEY = "iXdArEx-HuiCheng".getBytes();

	// 手机号：1 开头的 11 位数字
	public static boolean isMobileNO(String mobiles) {
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	// 短信验证码：6 位数字
	public static boolean checkCode(String code) {
		return code.matches("^\\d{6}$");
	}

	public static int getVersionCode(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getVersionName(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	// 版本名转为包头中的版本号，如 "1.2" -> 0x0102
	public static short string2Short(String versionName) {
		String[] parts = versionName.split("\\.");
		int major = Integer.parseInt(parts[0]);
		// A missing minor part counts as 0, and parts after the second are ignored. For example,
		// "2.10.3" gives 2<<8 | 10 = 0x020A.
		int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		return (short) ((major << 8) | (minor & 0xff));
	}

	// AES 加密，按 16 字节分段，数据由调用者补零对齐
	public static byte[] encrypt(byte[] data) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, data);
	}

	// AES 解密，encrypt 的逆运算
	public static byte[] decrypt(byte[] data) throws Exception {
		return aes(Cipher.DECRYPT_MODE, data);
	}

	private static byte[] aes(int mode, byte[] data) throws Exception {
		// With NoPadding, doFinal throws unless the data length is a multiple of 16. ECB handles
		// each 16-byte block on its own.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"));
		return cipher.doFinal(data);
	}
}
