// Stand-in for the platform's sign-in and billing server (another program, not rebuilt here): an
// in-process HTTP server for tests and the README's start. It speaks the SDK's wire protocol:
// SOAP 1.1 services under {serverURL}/services/ (logingames, pay, outgames, test), the form
// POSTs {serverURL}/servlet/login and /servlet/regist, and GET {serverURL}/YunYou_New.apk. It
// checks the client's signs and signs its replies with the keys of com/lordavex/sdk.properties,
// keeps registered users and sessions in memory, and answers every payment unpaid unless a test
// sets paid. start() points the SDK at it through the system property sdk.serverURL.
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PlatformServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/** Billing answer: unpaid (code 2001) unless a test sets this. */
	public static volatile boolean paid = false;
	private static String baseUrl;

	private final Properties keys = new Properties();
	/** username -> {password, userid} */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	/** sessionid -> userid */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** service/token -> the request the token stands for */
	private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();

	/** Starts the server once on a free port of this machine; returns the SDK's serverURL. */
	public static synchronized String start() throws IOException {
		if (baseUrl == null) {
			PlatformServer platform = new PlatformServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/sdk/", exchange -> {
				try {
					platform.handle(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(e));
				}
			});
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk";
			System.setProperty("sdk.serverURL", baseUrl);
		}
		return baseUrl;
	}

	private PlatformServer() throws IOException {
		InputStream in = PlatformServer.class.getResourceAsStream("/com/lordavex/sdk.properties");
		keys.load(in);
		in.close();
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().substring("/sdk".length());
		if (path.equals("/YunYou_New.apk")) {
			send(ex, 200, "application/vnd.android.package-archive",
					"placeholder platform package served by the stand-in\n");
		} else if (path.startsWith("/services/")) {
			Element method = firstChild(parse(body(ex)).getElementsByTagNameNS(ENV, "Body").item(0));
			Element param = firstChild(method);
			String reply = soap(path.substring("/services/".length()), method.getLocalName(),
					param == null ? "" : param.getTextContent());
			if (reply == null) {
				send(ex, 500, "text/xml;charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client"
						+ "</faultcode><faultstring>no such operation</faultstring></soap:Fault>"));
			} else {
				String ns = method.getNamespaceURI(), name = method.getLocalName() + "Response";
				send(ex, 200, "text/xml;charset=utf-8", envelope("<ns:" + name + " xmlns:ns=\""
						+ ns + "\"><return>" + escape(reply) + "</return></ns:" + name + ">"));
			}
		} else if (path.startsWith("/servlet/")) {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(body(ex), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"),
						kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			JSONObject reply = path.equals("/servlet/login") ? login(form) : regist(form);
			send(ex, 200, "text/plain;charset=utf-8", URLEncoder.encode(reply.toString(), "UTF-8"));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	/** One SOAP operation; sendStr is its only parameter. Returns null for an unknown one. */
	private String soap(String service, String method, String sendStr) throws Exception {
		String op = service + ":" + method;
		if (op.equals("test:getTest")) {
			return "hello " + sendStr;
		}
		if (op.equals("logingames:loginGame") || op.equals("pay:regOrder")
				|| op.equals("outgames:outGame")) {
			JSONObject req = new JSONObject(sendStr);
			String content = op.equals("logingames:loginGame")
					? s(req, "companyid") + s(req, "gameid") + s(req, "userid") + s(req, "tradeno")
					: op.equals("pay:regOrder") ? s(req, "companyid") + s(req, "gameid")
							+ s(req, "sessionId") + s(req, "totalno") + s(req, "type")
							+ s(req, "tradeno") + s(req, "account")
					: s(req, "tradeno") + s(req, "sessionId");
			String after = op.equals("pay:regOrder") ? keys.getProperty("accountKey") : "";
			if (!sign(content, after).equals(req.optString("sign"))) {
				return "";
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(service + "/" + token, req);
			return token;
		}
		if (op.equals("logingames:confirmLoginGame")) {
			JSONObject req = tokens.remove(service + "/" + sendStr);
			if (req == null || userById(s(req, "userid")) == null) {
				return new JSONObject().put("state", "error").put("info", req == null ? "0001" : "0006")
						.toString();
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, s(req, "userid"));
			JSONObject reply = new JSONObject().put("state", "success")
					.put("gc_id", keys.getProperty("companyid")).put("g_id", keys.getProperty("gameid"))
					.put("u_id", s(req, "userid")).put("tradeno", s(req, "tradeno"))
					.put("sessionid", session);
			return reply.put("sign", sign(s(reply, "gc_id") + s(reply, "g_id") + s(reply, "u_id")
					+ s(reply, "tradeno") + session, "")).toString();
		}
		if (op.equals("pay:regValidateOrder")) {
			JSONObject req = tokens.remove(service + "/" + sendStr);
			if (req == null || !sessions.containsKey(s(req, "sessionId"))) {
				return new JSONObject().put("state", "error").put("code", req == null ? "2005" : "2004")
						.toString();
			}
			JSONObject reply = new JSONObject().put("state", "success")
					.put("companyid", s(req, "companyid")).put("gameid", s(req, "gameid"))
					.put("sessionid", s(req, "sessionId"))
					.put("orderid", UUID.randomUUID().toString().replace("-", ""))
					.put("totalno", s(req, "totalno")).put("type", s(req, "type"))
					.put("tradeno", s(req, "tradeno")).put("account", s(req, "account"));
			return reply.put("sign", sign(s(reply, "companyid") + s(reply, "gameid")
					+ s(reply, "sessionid") + s(reply, "orderid") + s(reply, "totalno")
					+ s(reply, "type") + s(reply, "tradeno") + s(reply, "account"),
					keys.getProperty("accountKey"))).toString();
		}
		if (op.equals("pay:regValidateOrder2")) {
			JSONObject req = new JSONObject(sendStr);
			String content = s(req, "companyid") + s(req, "gameid") + s(req, "sessionId")
					+ s(req, "totalno") + s(req, "type") + s(req, "orderid") + s(req, "tradeno")
					+ s(req, "account");
			String code = !sign(content, keys.getProperty("accountKey")).equals(req.optString("sign"))
					? "2002"
					: !sessions.containsKey(s(req, "sessionId")) ? "2004" : paid ? null : "2001";
			if (code != null) {
				return new JSONObject().put("state", "error").put("code", code).toString();
			}
			return new JSONObject().put("state", "success").put("tradeno", s(req, "tradeno"))
					.put("sign", sign(s(req, "tradeno") + "success", keys.getProperty("accountKey")))
					.toString();
		}
		if (op.equals("outgames:confirmOutGame")) {
			JSONObject req = tokens.remove(service + "/" + sendStr);
			if (req == null || sessions.remove(s(req, "sessionId")) == null) {
				return new JSONObject().put("state", "error").put("info", "invalid token or session")
						.toString();
			}
			return new JSONObject().put("state", "success").put("tradeno", s(req, "tradeno"))
					.put("sessionid", s(req, "sessionId"))
					.put("sign", sign(s(req, "tradeno") + s(req, "sessionId"), "")).toString();
		}
		return null;
	}

	/** /servlet/login: sign = MD5(username + upper-case MD5(password) + sequence + keys). */
	private JSONObject login(Map<String, String> form) throws Exception {
		String[] user = users.get(form.get("username"));
		if (user == null || !sign(form.get("username") + md5(user[0]).toUpperCase()
				+ form.get("sequence"), "").equals(form.get("sign"))) {
			return new JSONObject().put("status", "0").put("code", "1");
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, user[1]);
		return new JSONObject().put("status", "1").put("code", "0").put("userid", user[1])
				.put("sessionID", session);
	}

	/** /servlet/regist: sign = MD5(username + password + keys); a taken name is refused. */
	private JSONObject regist(Map<String, String> form) throws Exception {
		String name = form.get("username");
		String code = !sign(name + form.get("passwd"), "").equals(form.get("sign")) ? "2"
				: users.containsKey(name) ? "1" : "0";
		if (!code.equals("0")) {
			return new JSONObject().put("code", code).put("status", "0");
		}
		String userid = String.valueOf(10001 + users.size());
		users.put(name, new String[] {form.get("passwd"), userid});
		return new JSONObject().put("code", "0").put("status", "1").put("userid", userid);
	}

	private String[] userById(String userid) {
		for (String[] user : users.values()) {
			if (user[1].equals(userid)) {
				return user;
			}
		}
		return null;
	}

	/** MD5 of the content, the company and game keys, then the extra key, as the SDK signs. */
	private String sign(String content, String extraKey) throws Exception {
		return md5(content + keys.getProperty("companykey") + keys.getProperty("gamekey") + extraKey);
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String s(JSONObject o, String key) {
		return String.valueOf(o.opt(key));
	}

	private static Element firstChild(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String text)
			throws IOException {
		byte[] data = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
