/*
 * Runs a login through DoLogin and keeps the returned code, user id and session id in static
 * fields shared by every caller. The getters return whatever the latest doLogin call left there,
 * which is null before any login and after a failed one.
 */
package com.lordavex.login;

import com.lordavex.client.login.DoLogin;

/**
 * @function:完成SDK登录过程，保存相应参数
 */
public class LoginGame {
	private static String code = null;
	private static String userId = null;
	private static String sessionId = null;
	/**
	 * 用户登录一般接口
	 * @param username 用户名 
	 * @param passwd  密码
	 * @return 为true 登录成功，为false登陆失败
	 */
	public static boolean doLogin(String username, String passwd) {
		DoLogin dologin = new DoLogin(username, passwd);
		if (dologin.isLogin()) {
			code = dologin.getCode();
			userId = dologin.getUserId();
			sessionId = dologin.getSession();
			return true;
		} else {
			code = null;
			userId = null;
			sessionId = null;
			return false;
		}
	}

	/**
	 * 获取登录时平台返回的code
	 */
	public static String getCode() {
		return code;
	}
	/**
	 * 获取用户Id
	 */
	public static String getUserId() {
		return userId;
	}
	/**
	 * 获取sessionId
	 */
	public static String getSessionID() {
		return sessionId;
	}
}
