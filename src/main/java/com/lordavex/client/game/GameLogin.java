/*
 * Runs a two-step login against the platform service, using BaseGame's sign, invoke and
 * isMd5Signture and its loginstate field. getLoginToken signs the company, game, user and
 * trade-number fields and sends them to the loginGame invoker. The string it returns is passed to
 * doLogin, which confirms it, checks the MD5 signature of the response and records the account,
 * session ID and a status code. getAccount, getSessionId and getLoginCode then report what the
 * last doLogin left.
 */
package com.lordavex.client.game;

import com.lordavex.BaseGame;
import com.lordavex.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class GameLogin extends BaseGame {
	String content = "";
	private String sessionId = "";
	private String loginCode = "";
	private String account = "";
	private String tokenInvoker = "logingames:loginGame";
	private String doLoginInvoker = "logingames:confirmLoginGame";
	private JSONObject sendXml = new JSONObject();

	/**
	 * 获取登陆基本信息
	 * 
	 * @param userId
	 *            用户ID
	 * @return 登陆token
	 * @throws Exception
	 */
	public String getLoginToken(String userId) throws Exception {
		// sendXml is a field, so a repeat call overwrites the same four keys in the same map.
		sendXml.put("userid", userId);
		sendXml.put("gameid", Utils.getGameId());
		sendXml.put("companyid", Utils.getCompanyid());
		sendXml.put("tradeno", Utils.getTradeno());
		// The signed text joins the values in the fixed order companyid, gameid, userid, tradeno;
		// for example "1", "2", "3", "4" gives "1234".
		content = "" + sendXml.get("companyid") + sendXml.get("gameid")
				+ sendXml.get("userid") + sendXml.get("tradeno");
		sendXmlStr = sign(content, sendXml);
		returnStr = invoke(tokenInvoker, sendXmlStr);
		return returnStr;
	}

	/**
	 * 确认登陆
	 * 
	 * @param token
	 *            登陆的返回信息
	 * @return loginstate 登陆成功出登陆无效
	 * @throws Exception
	 */
	public boolean doLogin(String token) throws Exception {
		boolean result = false;
		// A null or empty token skips the remote call, returns false and sets code 0002 (empty
		// token).
		if (!"".equals(token) && token != null) {
			JSONObject returnMap = new JSONObject(
					invoke(doLoginInvoker, token));
			if ((returnMap.length() != 0)
					&& returnMap.get("state").equals("success")) {
				// The response signature is checked over gc_id, g_id, u_id, tradeno and sessionid,
				// joined in that order.
				content = "" + returnMap.get("gc_id") + returnMap.get("g_id")
						+ returnMap.get("u_id") + returnMap.get("tradeno")
						+ returnMap.get("sessionid");
				if (isMd5Signture(content, returnMap.get("sign")
						.toString(), "")) {
					loginstate = true;
					account = returnMap.get("u_id").toString();
					sessionId = returnMap.get("sessionid").toString();
					loginCode = "0000";
				} else {
					loginCode = "0003";
					loginstate = false;
				}
			} else {
				// An empty response gives 0005 (connection failed). Otherwise the server's info is
				// kept only if it starts with "00": "0001" is kept, while "2002" becomes "0006".
				if (returnMap.length() == 0) {
					loginCode = "0005";
					loginstate = false;
				} else {
					loginCode = returnMap.get("info").toString();
					if (!loginCode.startsWith("00")) {
						loginCode = "0006";
					}
					loginstate = false;
				}
			}
			result = loginstate;

		} else {
			loginCode = "0002";
		}
		return result;
	}

	/**
	 * 获取登陆信息
	 * 
	 * @return returnMap 登陆信息
	 */
	public Map<String, String> getLogInfo() {
		// Returns the returnMap field inherited from BaseGame, not the local JSONObject built in
		// doLogin, and returns null unless loginstate is true.
		return loginstate ? returnMap : null;
	}

	/**
	 * 获取用户名
	 * 
	 * @return account 用户名
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * 获取会话ID
	 * 
	 * @return sessionid
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * 获取登陆返回信息（错误码）
	 * 
	 * @return code 返回值
	 */
	public String getLoginCode() {
		return loginCode;
	}

}
