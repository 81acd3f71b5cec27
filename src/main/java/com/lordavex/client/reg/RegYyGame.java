/*
 * Registers a platform account by posting the user's details with a signature and reading the JSON
 * reply; getCode and getUserId return what the last doRegUser call stored.
 */
package com.lordavex.client.reg;

import com.lordavex.util.HttpUtil;
import com.lordavex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 平台注册
 */
public class RegYyGame {
	private String code = "";
	private String userid;
	private String url = "/servlet/regist";

	public boolean doRegUser(String username, String passwd, String name,
			String cardnum) throws Exception {
		// Unlike login, this signature has no trade number and uses the password as given, which
		// is also sent in the passwd field.
		String content = username + passwd + Utils.getCompanyKey()
				+ Utils.getGameKey();
		String sign = Utils.MD5Encode(content);
		List<NameValuePair> sendList = new ArrayList<NameValuePair>();
		sendList.add(new BasicNameValuePair("username", username));
		sendList.add(new BasicNameValuePair("passwd", passwd));
		sendList.add(new BasicNameValuePair("cardname",
				new String(name.getBytes(), "UTF-8")));
		sendList.add(new BasicNameValuePair("cardnum", cardnum));
		sendList.add(new BasicNameValuePair("sign", sign));
		sendList.add(new BasicNameValuePair("gameid", Utils.getGameId()));
		try {
			String httpReturn = HttpUtil
					.httpPostData(Utils.getServerURL() + url, sendList);
			JSONObject returnObject = new JSONObject(httpReturn);
			// The code is read before the status check, so a rejected registration still leaves
			// the server's code for getCode.
			code = returnObject.getString("code");
			if (returnObject.getString("status").equals("1")) {
				userid = returnObject.getString("userid");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = "error";
		}
		return false;
	}

	public String getCode() {
		return code;
	}

	public String getUserId() {
		return userid;
	}

}
