/*
 * Validates a Chinese ID card number by its length, its digit pattern, a numeric range on its
 * first six digits and a real calendar date in its birth field. Also checks whether a string is
 * made entirely of CJK characters and whether an email has a plain address format.
 */
package com.lordavex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 身份证合法性验证
 * 
 */
public class IdCheck {

	/**
	 * 判断身份证的合法性 cardNum:要判断的身份证号码
	 */
	public static boolean checkCardNum(String cardNum) {
		String pattern18 = "[0-9]{6}[0-9]{8}[0-9]{3}[0-9xX]{1}";
		String pattern15 = "[0-9]{6}[0-9]{6}[0-9]{3}";
		if (cardNum.length() != 15 && cardNum.length() != 18) {
			return false;
		} else {
			String pattenstr = pattern18;
			int len = 8;
			if (cardNum.length() == 15) {
				pattenstr = pattern15;
				len = 6;
			}
			Pattern pattern = Pattern.compile(pattenstr);
			Matcher matcher = pattern.matcher(cardNum);
			// The length is already fixed, so find can only succeed by matching the whole string:
			// 17 digits plus a digit, x or X for 18 characters, or 15 digits for 15.
			if (!matcher.find()) {
				return false;
			} else {
				// The first six digits must lie between 100000 and 700000 inclusive.
				if (!codeTrue(cardNum.substring(0, 6))) {
					return false;
				}
			}
			// Non-lenient parsing rejects out-of-range fields such as month 13.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setLenient(false);
			try {
				// The birth date starts at offset 6 and is eight digits long for 18-digit numbers
				// or six for 15-digit ones. For example, "900131" becomes "19900131" and then
				// "1990-01-31".
				String birthDate = cardNum.substring(6, 6 + len);
				// 15位号码的出生年份只有两位，默认为19xx
				if (len == 6) {
					birthDate = "19" + birthDate;
				}
				String dateStr = birthDate.substring(0, 4) + "-"
						+ birthDate.substring(4, 6) + "-"
						+ birthDate.substring(6, 8);
				df.parse(dateStr);
				// Reached only if parsing succeeds; a parse failure prints its stack trace and
				// falls through to false.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 判断字符串是否全部由汉字组成
	 */
	public static boolean isChinese(String str) {
		boolean bln = false;
		if (!"".equals(str)) {
			for (int i = 0; i < str.length(); i++) {
				char chartitem = str.charAt(i);
				// Only chars from U+4E00 up to but excluding U+9FAF count. An empty string returns
				// false.
				if ('\u4E00' <= chartitem && chartitem < '\u9FAF') {
					bln = true;
				} else {
					bln = false;
					break;
				}
			}
		}
		return bln;
	}

	private static boolean codeTrue(String num) {
		int x = Integer.parseInt(num);
		int minCode = 100000;
		int maxCode = 700000;
		// For example, "110105" parses to 110105 and passes, while "810000" fails.
		return x >= minCode && x <= maxCode;
	}

	/*
	 * 匹配邮箱地址格式是否合法
	 * email 判断地址
	 * return 是否合法
	 */
	public static boolean emailFormat(String email) {
		boolean tag = true;
		// The local part is alphanumeric runs joined by single "-", "|" or "." characters and must
		// end in an alphanumeric. Each domain label may contain one inner hyphen group, and the
		// final label must be two or more letters.
		final String pattern1 = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		final Pattern pattern = Pattern.compile(pattern1);
		final Matcher mat = pattern.matcher(email);
		if (!mat.find()) {
			tag = false;
		}
		return tag;
	}

}
