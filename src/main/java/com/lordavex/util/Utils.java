/*
 * Computes MD5 hex digests for signing, builds serial numbers from the current time plus a rolling
 * counter, and passes connection settings through from ClientUtil unchanged.
 */
package com.lordavex.util;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @function:签名摘要、流水号与接口参数（参数取自ClientUtil）
 */
public class Utils {
	/**
	 * Shared by every getTradeno call and changed only under the class lock, so it runs 1, 2, ...,
	 * 999, then 0.
	 */
	private static int serial = 0;

	/**
	 * 32位小写十六进制MD5，用于与平台的签名比对
	 */
	public static String MD5Encode(String origin) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 stops negative bytes from sign-extending, so each byte always
				// gives two digits; for example, -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 登录签名中的密码摘要：32位大写十六进制MD5
	 */
	public static String MD5Encode1(String origin) {
		return MD5Encode(origin).toUpperCase();
	}

	/**
	 * 流水号：时间加序号，每次调用都不同
	 */
	public static synchronized String getTradeno() {
		// Calls within the same millisecond differ only by these three serial digits, which wrap
		// after 1000 calls.
		serial = (serial + 1) % 1000;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%03d", serial);
	}

	public static String getCompanyid() {
		return ClientUtil.getCompanyId();
	}

	public static String getGameId() {
		return ClientUtil.getGameId();
	}

	public static String getCompanyKey() {
		return ClientUtil.getCompanyKey();
	}

	public static String getGameKey() {
		return ClientUtil.getGameKey();
	}

	public static String getAccountId() {
		return ClientUtil.getAccountId();
	}

	public static String getAccountKey() {
		return ClientUtil.getAccountKey();
	}

	public static String getServerURL() {
		return ClientUtil.getServerURL();
	}

	public static String getVersion() {
		return ClientUtil.getVersion();
	}
}
