/*
 * Logs a platform account in by posting a signed request and reading the JSON reply, all within
 * the constructor, while the getters only read what it stored. When status is "1" and code is "0",
 * it also copies the user ID, status and session into BoncYyGame's static fields.
 */
package com.lordavex.client.login;

import com.lordavex.BoncYyGame;
import com.lordavex.util.HttpUtil;
import com.lordavex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 平台账号登录
 */
public class DoLogin {
	private String code = "";
	private String status;
	private String url = "/servlet/login";
	private String userid;
	private String session;

	public DoLogin(String username, String passwd) {

		String tradeno = Utils.getTradeno();
		// Only the MD5Encode1 digest of the password goes into the signature, and the password
		// itself is never sent. The trade number goes out as "sequence" so the server can rebuild
		// this same string.
		String content = username + Utils.MD5Encode1(passwd) + tradeno
				+ Utils.getCompanyKey() + Utils.getGameKey();
		String sign = Utils.MD5Encode(content);
		List<NameValuePair> sendList = new ArrayList<NameValuePair>();
		sendList.add(new BasicNameValuePair("username", username));
		sendList.add(new BasicNameValuePair("sequence", tradeno));
		sendList.add(new BasicNameValuePair("sign", sign));
		sendList.add(new BasicNameValuePair("gameid", Utils.getGameId()));
		try {
			String httpReturn = HttpUtil
					.httpPostData(Utils.getServerURL() + url, sendList);
			JSONObject returnObject = new JSONObject(httpReturn);
			status = returnObject.getString("status");
			code = returnObject.getString("code");
			if (status.equals("1")) {
                if (code.equals("0")) {
                    userid = returnObject.getString("userid");
                    session = returnObject.getString("sessionID");
                    BoncYyGame.userId = userid;
                    BoncYyGame.status = "1";
                    BoncYyGame.session = session;
                }
            }
		} catch (Exception e) {
			
		}
	}

	public String getCode() {
		return code;
	}
	
	public String getUserId(){
		return userid;
	}

	public boolean isLogin() {
		// An exception leaves status null or code as "", so a failed request reads as not logged
		// in.
		return status != null && status.equals("1") && code.equals("0");
	}

	public String getSession() {
		return session;
	}
}
