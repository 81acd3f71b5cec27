/*
 * Holds the status codes of the login, payment and friend operations as string constants, and
 * looks up each code's description through CodeInfoReader. Each code is a four-digit string whose
 * first digit marks its area: 0 for login, 2 for payment and 5 for friends.
 */
package com.lordavex.client;

/**
 * 
 * 功能： 返回 编码信息
 * 
 */
public final class CodeInfo {

	/**
	 * 
	 * @param code:
	 *            编码
	 * @return返回信息
	 */
	public static String readCode(String code) {
		// Each call parses the XML resource again, and the returned text always starts with the
		// code, whether or not a description was found.
		return CodeInfoReader.getCodeInfo(code);
	}

	// 登陆错误码
	public final static class login {
		/** 成功 */
		public static String SUCCESS = "0000";
		/** token失效 */
		public static String TOKEN_DISABLED = "0001";
		/** Token为空 */
		public static String TOKEN_EMPTY = "0002";
		/** 哈希验证失败 */
		public static String CHECK_FAILED = "0003";
		/** 链接服务失败 */
		public static String CONNET_FAILED = "0005";
		/** 其他错误 */
		public static String OTHER_ERRORS = "0006";

	}

	// 支付错误码
	public final static class pay {
		/** 成功 */
		public static final String SUCCESS = "2000";
		/** 您的余额不足，请及时充值。 */
		public static final String FAILED_NOT_ENOUGH = "2001";
		/** 其他错误 */
		public static final String FAILED_ERROR = "2002";
		/** 支付失败本地哈希效验失败 */
		public static final String FAILED_LOCAL_CHECK = "2003";
		/** 用户未登陆 */
		public static final String FAILED_USER_UN_LOGIN = "2004";
		/** Token无效 */
		public static final String FAILED_TOKEN_DISABLED = "2005";
		/** 错误码类型不存在 */
		public static final String FAILED_TYPE_ERROR = "2006";

	}

	// 好友错误码
	public final static class friend {
		/** 成功 */
		public static String SUCCESS = "5000";
		/** 好友列表为空 */
		public static String SUCCESS_EMPTY = "5001";
		/** 服务器校验有误 */
		public static String ERROR_SERVERCHECK = "5002";
	}
}
