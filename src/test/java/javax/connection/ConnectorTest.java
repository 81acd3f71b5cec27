/*
 * Tests Connector.open against endpoints on this machine. For HTTP and the proxy prefix it uses a
 * JDK HttpServer echo handler on a free loopback port, and for sockets a one-shot ServerSocket
 * peer. setUp starts a new server for each test and tearDown stops it, so each test gets its own
 * port and url. The echo reply packs method, X-Key header and body into one string, so a single
 * assertion checks all three.
 */
package javax.connection;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordetix.android.PortTestRunner;
import com.tordetix.android.net.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.midp.connection.StreamConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortTestRunner.class)
public class ConnectorTest {
	/**
	 * Bound to port 0 so the system picks a free port; url is built from the port once the server
	 * has started.
	 */
	private HttpServer server;

	private String url;

	@Before
	public void setUp() throws IOException {
		// A backlog of 0 lets the server use the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// answers with the method, the request's X-Key header and its body
		server.createContext("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				// Reads the request body to end of stream; for a GET it ends at once and the body
				// is empty.
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
				// With an empty body the reply ends in a space, e.g. GET with header k1 gives "GET
				// k1 ".
				byte[] reply = (exchange.getRequestMethod() + " "
						+ exchange.getRequestHeaders().getFirst("X-Key") + " " + body).getBytes("UTF-8");
				exchange.getResponseHeaders().add("X-Reply", "yes");
				// The 201 status and the X-Reply header are the marks the tests check to know the
				// reply came from this handler; the length given is the exact reply size.
				exchange.sendResponseHeaders(201, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Decodes as UTF-8 to match how the handler encodes its reply.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void httpGetStaysGetAndPostSendsItsBody() throws IOException {
		// No method is set, so the handler sees the default GET.
		HttpConnection get = (HttpConnection) Connector.open(url);
		get.setHeader("X-Key", "k1");
		assertEquals(201, get.getResponseCode());
		assertEquals("yes", get.getHeader("X-Reply"));
		assertEquals("GET k1 ", readAll(get.openDataInput()));
		get.close();

		HttpConnection post = (HttpConnection) Connector.open(url);
		post.setMethod("POST");
		post.setHeader("X-Key", "k2");
		OutputStream out = post.openOutputStream();
		out.write("hello".getBytes("UTF-8"));
		// The output stream is closed before getResponseCode, so the whole body has been written
		// before the response is read.
		out.close();
		assertEquals(201, post.getResponseCode());
		assertEquals("POST k2 hello", readAll(post.openDataInput()));
		post.close();
	}

	@Test
	public void proxyPrefixGoesThroughThisMachine() throws IOException {
		try {
			// The leading p makes the connection set the proxy system properties; the test checks
			// the proxy host is this machine and that the request still reaches the handler.
			HttpConnection connection = (HttpConnection) Connector.open("p" + url);
			assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
			assertEquals(201, connection.getResponseCode());
			connection.close();
		} finally {
			// These properties are JVM-wide, so they are cleared even when an assertion fails,
			// keeping later tests off the proxy.
			System.clearProperty("proxySet");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void socketCarriesDataBothWays() throws Exception {
		// A backlog of 1 on loopback is enough, since the peer accepts a single connection.
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The peer reads one int, writes it back plus one and closes, so sending 41 must return
		// 42.
		Thread peer = new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = listener.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					out.writeInt(in.readInt() + 1);
					out.flush();
					socket.close();
				} catch (IOException e) {
					// run cannot throw checked exceptions, so the peer only prints its errors.
					e.printStackTrace();
				}
			}
		};
		peer.start();
		// The third argument of Connector.open asks for timeouts.
		StreamConnection connection = (StreamConnection) Connector.open(
				"socket://127.0.0.1:" + listener.getLocalPort(), Connector.READ_WRITE, true);
		DataOutputStream out = connection.openDataOutput();
		out.writeInt(41);
		out.flush();
		assertEquals(42, connection.openDataInput().readInt());
		connection.close();
		// The peer finishes before the listener is closed.
		peer.join();
		listener.close();
	}
}
