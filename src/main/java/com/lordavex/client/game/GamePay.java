/*
 * Runs a three-step payment on one instance. getToken registers the order request; order validates
 * the server's reply and records the order ID; confimOrder sends the final confirmation with a
 * callback URL. The steps share sendXml: confimOrder builds its signature from the sessionId,
 * totalno and type put by getToken and the orderid put by order, so the calls must come in that
 * order. flag gates confimOrder, and payCode keeps the latest status code.
 */
package com.lordavex.client.game;

import com.lordavex.BaseGame;
import com.lordavex.client.CodeInfo;
import com.lordavex.util.Utils;

import org.json.JSONObject;

public class GamePay extends BaseGame {

	/**
	 * 远程方法
	 */
	private static String keyGetToken = "pay:regOrder";
	private static String keyOrder = "pay:regValidateOrder";
	private static String keyOrder2 = "pay:regValidateOrder2";

	private String content = "";

	/**
	 * token标识
	 */
	private String token = "";

	/**
	 * 订单状态标识
	 */
	private boolean flag = false;
	
	/**
	 * 支付结果返回上层的错误码
	 */
	private String payCode = "";

	private JSONObject sendXml = new JSONObject();
	private JSONObject sendMap = new JSONObject();
	
	/**
	 * 订单号
	 */
	private String order_Id = "";

	/**
	 * 获取后台加密数据并且远程生成订单
	 * 
	 * @param sessionid
	 *            会话ID
	 * @param type
	 *            计费类型
	 * @param paycount
	 *            计费数量
	 * @throws Exception
	 */
	public String getToken(String sessionid, String type, int paycount)
			throws Exception {
		sendXml.put("tradeno", Utils.getTradeno());
		System.out.println("输出getToken的TradeNo（）"+Utils.getTradeno());
		sendXml.put("sessionId", sessionid);
		sendXml.put("account", Utils.getAccountId());
		System.out.println("输出   Utils.getAccountId()"+Utils.getAccountId());
		sendXml.put("type", type);
		sendXml.put("totalno", paycount);
		sendXml.put("companyid", Utils.getCompanyid());
		System.out.println("输出  Utils.getCompanyid()"+Utils.getCompanyid());
		sendXml.put("gameid", Utils.getGameId());
		sendXml.put("account", Utils.getAccountId());
		sendXml.put("version", Utils.getVersion());
		System.out.println("输出 云游平台分配的游戏 ID"+Utils.getGameId()+ Utils.getAccountId()+ Utils.getVersion());
		// The signed text joins companyid, gameid, sessionid, totalno, type, tradeno and account
		// in that order; a paycount of 10 and a type of "A" put "10A" right after the session ID.
		content = "" + Utils.getCompanyid() + Utils.getGameId()
				+ sessionid + sendXml.get("totalno") + type
				+ sendXml.get("tradeno") + Utils.getAccountId();
		System.out.println("输出 content  "+content);
		// Payment calls sign and verify with the account key, while the login and logout classes
		// do not pass one.
		sendXmlStr = sign(content, sendXml, Utils.getAccountKey());
		token = invoke(keyGetToken, sendXmlStr);
		return token;
	}

	/**
	 * 订单
	 * 
	 * @param token
	 *            令牌
	 * @return 订单状态
	 * @throws Exception
	 */
	public boolean order(String token) throws Exception {
		boolean ordstate1 = false;
		if (token == null || token.equals("")) {
			ordstate1 = false;
		} else {
			tradeno = Utils.getTradeno();
			sendMap=new JSONObject(invoke(keyOrder, token));
			if("success".equals(sendMap.get("state"))){
				// The server's signature is checked over companyid, gameid, sessionid, orderid,
				// totalno, type, tradeno and account, joined in that order.
				content=""+sendMap.get("companyid")+sendMap.get("gameid")+sendMap.get("sessionid")+sendMap.getString("orderid")+sendMap.get("totalno")+sendMap.get("type")+sendMap.get("tradeno")+sendMap.get("account");
				if(isMd5Signture(content, sendMap.get("sign").toString(),Utils.getAccountKey())){
					// The order ID goes into sendXml for confimOrder's signature and into order_Id
					// for getOrderID. On a signature mismatch, flag is cleared and payCode is not
					// changed.
					sendXml.put("orderid", sendMap.getString("orderid"));
					order_Id=sendMap.getString("orderid");
					flag = true;
					ordstate1 = true;
				}else{
					flag = false;
				}
			}else{
				// On a non-success state, the server's code is copied to payCode and flag keeps
				// its previous value.
				payCode = sendMap.getString("code");
			}
			
		}
		return ordstate1;
	}

	/**
	 * 订单确认
	 * 
	 * @param url
	 *            回调网址
	 * @param ord_id
	 *            订单号
	 * @param oth
	 *            其他
	 * @return pstate 订单状态
	 * @throws Exception
	 */
	public boolean confimOrder(String url, String ord_id, String oth)
			throws Exception {
		boolean pstate = false;
		System.out.println("url="+url);
		System.out.println("ord_id="+ord_id);
		System.out.println("oth="+oth);
		// Unless order last succeeded, the method returns false without calling the server and
		// leaves payCode as it was.
		if (flag) {
			// A new trade number replaces the one from getToken. The callback, ord_id and oth keys
			// are added to the same map, which still holds the earlier keys.
			sendXml.put("tradeno", Utils.getTradeno());
			sendXml.put("callback", url);
			sendXml.put("ord_id", ord_id);
			sendXml.put("oth", oth);
			// The signed text adds orderid between type and tradeno, compared with getToken's
			// signed text.
			content = "" + Utils.getCompanyid() + Utils.getGameId()
					+ sendXml.get("sessionId") + sendXml.get("totalno")
					+ sendXml.get("type") + sendXml.getString("orderid")
					+ sendXml.get("tradeno") + Utils.getAccountId();
			sendXmlStr = sign(content, sendXml, Utils.getAccountKey());
			JSONObject confirmMap = new JSONObject(
					invoke(keyOrder2, sendXmlStr));
			if ("success".equals(confirmMap.get("state"))) {
				// The reply is verified over only its tradeno and state; for example "T5" and
				// "success" give "T5success".
				content = "" + confirmMap.get("tradeno") + confirmMap.get("state");
				if (isMd5Signture(content, confirmMap.get("sign").toString(),Utils.getAccountKey())) {
					payCode = CodeInfo.pay.SUCCESS;
					pstate = true;
				}else {
					payCode = CodeInfo.pay.FAILED_LOCAL_CHECK;
				}
			}else{
				// Any state other than "success" copies the server's code into payCode, and the
				// method returns false.
				payCode = confirmMap.get("code").toString();
			}
		}
		return pstate;
	}
	
	/**
	 * 获取业务处理状态
	 * @return 业务处理状态码
	 */
	public String getPayCode(){
		// Empty until order or confimOrder sets a code.
		return payCode;
	}
	
	/**
	 * 获取订单号
	 * 
	 * @return 订单号
	 */
	public String getOrderID(){
		return order_Id;
	}
}
