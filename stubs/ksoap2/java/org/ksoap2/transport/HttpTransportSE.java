// Stand-in for ksoap2's HttpTransportSE (no registry serves ksoap2): posts the envelope's
// SoapObject as a SOAP 1.1 request over HttpURLConnection and reads the reply with XmlPullParser.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException,
			XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SoapObject request = (SoapObject) envelope.bodyOut;
		String paramNs = envelope instanceof SoapSerializationEnvelope
				&& ((SoapSerializationEnvelope) envelope).dotNet ? request.getNamespace() : "";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer out = factory.newSerializer();
		out.setOutput(body, "UTF-8");
		out.startDocument("UTF-8", null);
		out.setPrefix("v", ENV);
		out.setPrefix("n0", request.getNamespace());
		// The envelope is written in the SOAP 1.1 namespace whatever envelope.version holds,
		// unlike ksoap2, which takes the namespace from the version.
		out.startTag(ENV, "Envelope").startTag(ENV, "Body");
		out.startTag(request.getNamespace(), request.getName());
		for (int i = 0; i < request.getPropertyCount(); i++) {
			out.startTag(paramNs, request.getPropertyName(i));
			out.text(String.valueOf(request.getProperty(i)));
			out.endTag(paramNs, request.getPropertyName(i));
		}
		out.endTag(request.getNamespace(), request.getName());
		out.endTag(ENV, "Body").endTag(ENV, "Envelope");
		out.endDocument();

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			OutputStream os = conn.getOutputStream();
			os.write(body.toByteArray());
			os.close();
			// A fault comes back with status 500 and its envelope in the error stream.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream()
					: conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			try {
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(in, null);
				envelope.bodyIn = parseBody(parser);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** Reads the first element of the Body: a SoapFault, or a SoapObject of its children's texts. */
	private static Object parseBody(XmlPullParser p) throws IOException, XmlPullParserException {
		while (!(p.next() == XmlPullParser.START_TAG && ENV.equals(p.getNamespace())
				&& "Body".equals(p.getName()))) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body");
			}
		}
		p.nextTag();
		SoapObject result = new SoapObject(p.getNamespace(), p.getName());
		while (p.nextTag() == XmlPullParser.START_TAG) {
			// Each child of the reply's element is kept as a String and must hold only text, since
			// nextText throws on a nested element; ksoap2 instead gives SoapPrimitive values and
			// reads nested elements as SoapObjects.
			result.addProperty(p.getName(), p.nextText());
		}
		if (ENV.equals(result.getNamespace()) && "Fault".equals(result.getName())) {
			String code = "", text = "";
			for (int i = 0; i < result.getPropertyCount(); i++) {
				if ("faultcode".equals(result.getPropertyName(i))) {
					code = result.getProperty(i).toString();
				} else if ("faultstring".equals(result.getPropertyName(i))) {
					text = result.getProperty(i).toString();
				}
			}
			return new SoapFault(code, text);
		}
		return result;
	}
}
