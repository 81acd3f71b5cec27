/*
 * Calls the backend's SOAP services and exposes the configuration read from sdk.properties on the
 * classpath. Invoke and every public getter first call loadPrams, which fills the static fields
 * once. Invoke then wraps one string parameter in a SOAP 1.1 request and posts it to a service URL
 * built from serverURL.
 */
package com.lordavex.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * @function:调我方接口的公用类
 */
public class ClientUtil {
	private static final String NAMESPACE = "http://test.sdk.example/";
	private static String companykey;
	private static String gamekey;
	private static String companyid;
	private static String gameid;
	private static String accountId = "";
	private static String accountkey = "";
	private static String VERSION = "";
	private static String serverURL = "";

	/**
	 * Loads the named resource relative to the classpath root; on IOException it logs and returns
	 * whatever was read, possibly an empty Properties.
	 */
	public static Properties getProperties(String configFileName) {
		String sConfigFile = configFileName;
		Properties propConfig = new Properties();
		InputStream inStream;
		try {
			inStream = ClientUtil.class.getResourceAsStream("/" + sConfigFile);
			if (inStream == null) {
				Log.i("loadInfo", "加载文件失败！配置文件:" + sConfigFile);
			}
			propConfig.load(inStream);
			inStream.close();
		} catch (IOException e) {
			Log.i("loadInfo", "无法加载配置文件:" + sConfigFile);
		}
		return propConfig;
	}

	/**
	 * 从配置文件中读取接口参数，只在首次调用时加载
	 */
	private static void loadPrams() {
		// 接口地址改变成从配置文件中提取
		Properties s = getProperties("com/lordavex/sdk.properties");
		// serverURL doubles as the loaded marker: once it holds a non-empty value, later calls
		// skip the assignments, although the file is still read on every call. If it resolves to
		// null, this check also fails and nothing is reassigned.
		if ("".equals(serverURL)) {
			// A JVM system property sdk.serverURL, when set, takes precedence over the file's
			// serverURL value.
			serverURL = System.getProperty("sdk.serverURL", s.getProperty("serverURL"));
			companykey = s.getProperty("companykey");
			gamekey = s.getProperty("gamekey");
			companyid = s.getProperty("companyid");
			gameid = s.getProperty("gameid");
			accountId = s.getProperty("accountId");
			// The property key read here is accountKey, with a capital K, unlike the field name.
			accountkey = s.getProperty("accountKey");
			VERSION = s.getProperty("VERSION");
			System.out.println("服务器地址：" + serverURL);
		}

	}

	/**
	 * 调我方接口
	 * 
	 * @param classname
	 *            类名
	 * @param method
	 *            方法名
	 * @param sendParam
	 *            参数
	 */
	public static SoapObject invoke(String classname, String method,
			String sendParam) throws Exception {
		loadPrams();
		// The method name becomes the request element under NAMESPACE, and below it also forms the
		// SOAPAction NAMESPACE + method.
		SoapObject request = new SoapObject(NAMESPACE, method);
		request.addProperty("sendStr", sendParam);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = false;
		envelope.setOutputSoapObject(request);
		HttpTransportSE ht = null;
		// For example, a classname of "PayService" gives an endpoint of serverURL followed by
		// "/services/PayService".
		ht = new HttpTransportSE(serverURL + "/services/" + classname);
		ht.call(NAMESPACE + method, envelope);
		// Returns the response body as received; callers read their result fields from the
		// returned object.
		SoapObject so = (SoapObject) envelope.bodyIn;
		return so;
	}
	/**
	 * 获取配置后台的版本号
	 */
	public static String getVersion() {
		loadPrams();
		return VERSION;
	}
	public static String getGameKey() {
		loadPrams();
		return gamekey;
	}

	public static String getCompanyKey() {
		loadPrams();
		return companykey;
	}

	public static String getAccountKey() {
		loadPrams();
		return accountkey;
	}

	public static String getGameId() {
		loadPrams();
		return gameid;
	}

	public static String getCompanyId() {
		loadPrams();
		return companyid;
	}

	public static String getAccountId() {
		loadPrams();
		return accountId;
	}

	public static String getServerURL() {
		loadPrams();
		return serverURL;
	}

}
