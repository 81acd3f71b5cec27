/*
 * Logs a session out in two steps, in the same way GameLogin logs in. getLogOutToken stores the
 * session ID and takes a fresh trade number into BaseGame's tradeno. It signs tradeno plus the
 * session ID and sends the result to outGame. doLogOut sends the returned token to confirmOutGame,
 * checks the signature over the response's tradeno and sessionid, and leaves a message that
 * getLogOutCode returns.
 */
package com.lordavex.client.game;

import com.lordavex.BaseGame;
import com.lordavex.util.Utils;

import org.json.JSONObject;

public class GameLogout extends BaseGame {
	String content = "";
	private String sessionId = "";
	private String loginCode = "";

	/**
	 * 获取注销Token
	 * 
	 * @param sessionid
	 *            会话ID
	 * @return respMap 退出
	 * @throws Exception
	 */
	public String getLogOutToken(String sessionid) throws Exception {
		this.sessionId = sessionid;
		tradeno = Utils.getTradeno();
		JSONObject sendMap = new JSONObject();
		sendMap.put("tradeno", tradeno);
		sendMap.put("sessionId", sessionid);
		// The signed text is the trade number followed by the session ID; for example "T1" and
		// "S9" give "T1S9".
		content = tradeno + sessionid;
		sendXmlStr = sign(content, sendMap);
		System.out.println("退出内容：" + sendXmlStr);
		returnStr = invoke("outgames:outGame", sendXmlStr);
		return returnStr;
	}

	/**
	 * 退出游戏
	 * 
	 * @param token
	 *            token信息
	 * @return loginstate 登陆成功出登陆无效
	 * @throws Exception
	 */
	public boolean doLogOut(String token) throws Exception {
		boolean result = false;
		// For a null or empty token, the method returns false and leaves the previous message
		// unchanged.
		if (!"".equals(token) && token != null) {
			content = tradeno + sessionId;
			JSONObject returnMap = new JSONObject(invoke("outgames:confirmOutGame", token));
			if (returnMap != null && returnMap.length() != 0) {
				// When the state is "error", the server's info becomes the message, and both
				// result and loginstate are left untouched.
				if (returnMap.get("state").equals("error")) {
					loginCode = returnMap.get("info").toString();
				} else {
					content = "" + returnMap.get("tradeno") + returnMap.get("sessionid");
					// On this two-argument check, loginstate becomes true for a confirmed logout,
					// and that value is what the method returns.
					if (isMd5Signture(content, returnMap.get("sign").toString())) {
						loginstate = true;
						loginCode = "退出成功！";
					} else {
						loginCode = "退出失败，验证不通过！";
						loginstate = false;
					}
					result = loginstate;
				}
			} else {
				loginCode = "退出失败，服务器响应错误";
			}
		}
		return result;
	}

	/**
	 * 获取退出返回信息
	 * 
	 * @return code 返回值
	 */
	public String getLogOutCode() {
		return loginCode;
	}

}
