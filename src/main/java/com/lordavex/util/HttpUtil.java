/*
 * Posts a UTF-8 URL-encoded form to a given URL and returns the response body URL-decoded. One
 * DefaultHttpClient is created on first use and reused. The request, entity, response and strings
 * are static fields overwritten on every call, so all callers share them.
 */
package com.lordavex.util;

import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * @function:调外方接口的公用类
 */
public class HttpUtil {
		private static HttpClient client; 
		private static HttpPost post;  
		private static HttpEntity entity; 
		private static HttpResponse response = null; 
		private static String result = null; 
		private static String body = null;
		
		//用户标准Post方表单提交请求
		public static String httpPostData(String baseUrl, List<NameValuePair> list) throws ClientProtocolException, IOException{ 
			// Reset first, so a failure anywhere below returns null instead of the result of an
			// earlier call.
			result = null;
			try{ 
	              Log.d("url", baseUrl); 
	                  if( client == null ) { 
	                      client = new DefaultHttpClient(); 
	                     } 
	             //设置传输的时间限制，超时中断操作 
	             client.getParams().setParameter("http.connection.timeout", 10*1000); 
	             client.getParams().setParameter("http.socket.timeout", 10*1000); 
	             //用户post方提交表单请求 
	             post = new HttpPost(baseUrl);
	             //设置请求参数 
	             entity = new UrlEncodedFormEntity(list,HTTP.UTF_8); 
	             post.setEntity(entity); 
	             response = client.execute(post); 
	             //获得返回的字符串 
	             body = EntityUtils.toString(response.getEntity());  
	             // Any Throwable in this block is caught and discarded, leaving result null.
	             result =decodeStr(body);
	             Log.i("result", result); 
	           }catch(Throwable e){ 
}
				return result; 
		} 
		
//	    解码
		public static String decodeStr(String dataString) {
			if (dataString != null && dataString.length() != 0) {
				return URLDecoder.decode(dataString);
		      }
			return "";
		}
}
