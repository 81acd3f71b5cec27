/*
 * Calls one SOAP 1.1 operation over HTTP with ksoap2 and returns the first property of the
 * response body as text. sayHello builds the request object and wraps it in a serialization
 * envelope. It posts the envelope to the fixed service URL and reads envelope.bodyIn. SOAP faults,
 * I/O errors and XML parse errors are printed and leave the result null.
 */
package com.lordavex.activityx;

import android.util.Log;

import com.lordavex.util.ClientUtil;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceHelper {
	/**
	 * The endpoint is built once, when the class loads, so a later change to the value from
	 * ClientUtil.getServerURL() is not picked up.
	 */
	private static final String URL = ClientUtil.getServerURL() + "/services/test";
	private static final String NAMESPACE = "http://test.service.example/";
	private static final String METHODNAME = "getTest";

	public WebServiceHelper() {
	}

	/**
	 * 调用Webservice中的getTest方法
	 * 
	 * @param sendStr
	 *            传给该方法的sendStr参数值
	 * @return 返回webservice远程方法返回值的String类型表示，失败时为null
	 */
	public String sayHello(String sendStr) {
		Log.i("test","11111111111111");
		String _sRet = null;
			// 设置调用WebService接口需要传入的参数sendStr
			SoapObject rpc = new SoapObject(NAMESPACE, METHODNAME);
			rpc.addProperty("sendStr", sendStr);
			// 创建SoapSerializationEnvelope对象，同时指定soap版本号
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// With the flag off, ksoap2 does not apply its .NET-style encoding to the request
			// parameters.
			envelope.dotNet = false;
			envelope.setOutputSoapObject(rpc);

			HttpTransportSE ht = new HttpTransportSE(URL);

			try {
				// 调用WebService
				ht.call(NAMESPACE + METHODNAME, envelope);

				// Only getProperty(0) is read, so any further values in the response are ignored.
				SoapObject result = (SoapObject) envelope.bodyIn;

				// 获取返回的结果
				_sRet = result.getProperty(0).toString();
			} catch (SoapFault e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		// Stays null whenever one of the caught exceptions was thrown before the assignment.
		return _sRet;
	}
}
