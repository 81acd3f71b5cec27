/*
 * Shared helpers for SOAP calls and MD5 request signing: invoke routes a "Class:method" string to
 * ClientUtil, while sign and isMd5Signture build the same digest from content, company key, game
 * key and extra params, so what one side signs the other can verify.
 */
package com.lordavex;

import com.lordavex.util.ClientUtil;
import com.lordavex.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class BaseGame {
	public static boolean loginstate=false;
	public  Map<String,String> sendXml=new HashMap<String, String>();
	public  String sendXmlStr="";
	public  String returnStr="";
	public  Map<String, String> returnMap=new HashMap<String, String>();
	public  String tradeno="";
	public String invoke(String methodstr ,String params)throws Exception{
		// The method string must contain a colon; without one, index 1 of the split does not exist
		// and an exception is thrown before any request is sent.
		String classname=methodstr.split(":")[0];
		String method=methodstr.split(":")[1];
		SoapObject soapObject= ClientUtil.invoke(classname, method, params);
		String returnStr = soapObject.getProperty(0).toString();
		return returnStr;
	}
	public static String sign(String content,JSONObject sendObject,String ...parmas)throws Exception{
		String paramsStr="";
		for (String key:parmas) {
			paramsStr+=key;
		}
		// Params are appended in the order given, e.g. "a","b" hashes content+keys+"ab", so the
		// verifier must pass them in that same order.
		sendObject.put("sign",Utils.MD5Encode(content+Utils.getCompanyKey()+Utils.getGameKey()+paramsStr));
		return sendObject.toString();
	}
	public static boolean isMd5Signture(String content,String sign,String ...parmas){
		boolean result=false;
		String paramsStr="";
		for (String key:parmas) {
			paramsStr+=key;
		}
		String sebsign=Utils.MD5Encode(content+Utils.getCompanyKey()+Utils.getGameKey()+paramsStr);
		// The comparison is exact and case-sensitive, so the sign must use the same hex case as
		// MD5Encode produces.
		if (sebsign.equals(sign)) {
			result=true;
		}
		return result;
	}
}
