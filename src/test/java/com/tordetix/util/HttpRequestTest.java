/*
 * Builds small script modules, loads them through GameVm and steps game frames until a script
 * resumes or a task reaches a state, then reads the script's globals. A loopback HttpServer echoes
 * each request's method, URI, X-Key header and body, so the asserts see exactly what was sent. The
 * last test drives HttpConnection directly, with no script involved.
 */
package com.tordetix.util;

import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordetix.android.PortTestRunner;
import com.tordetix.android.net.HttpConnection;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.midp.app.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * HTTP requests scripts send with natives 8217 (the script halts until the reply) and 8219 (the
 * script polls the task), to a server on this machine. The server answers
 * "method uri X-Key body"; /old redirects to /ask, /gone is 404.
 */
@RunWith(PortTestRunner.class)
public class HttpRequestTest {
	/**
	 * Started on a fresh port before each test and stopped after it.
	 */
	private HttpServer server;

	/**
	 * Root URL holding the port the server received; the /old handler builds its redirect target
	 * from it.
	 */
	private String base;

	@Before
	public void setUp() throws IOException {
		GameVm.reset();
		GameVm.etfState = -1;
		// Port 0 lets the system pick a free loopback port, which is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/old")) {
					exchange.getResponseHeaders().add("Location", base + "/ask");
				}
				// A missing X-Key header shows up as "null", and an empty body leaves a trailing
				// space. For example, a GET of /ask with header k1 gives "GET /ask k1 ".
				byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("X-Key") + " "
						+ new String(NetworkTask.readFully(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
				// 404 for /gone, 302 for /old (with the Location added above), 200 otherwise; the
				// echo body is sent in all three cases.
				exchange.sendResponseHeaders(path.equals("/gone") ? 404 : path.equals("/old") ? 302 : 200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * init becomes function 0 and frame function 1, and four empty functions fill the other slots.
	 * The module is stored as name.etf at version 1 and then loaded.
	 */
	private BeamVm load(String name, ModuleBuilder module, Code init, Code frame) throws IOException {
		Code none = new Code(0).ret();
		module.function(init).function(frame).function(none).function(none).function(none).function(none);
		SanguoCanvas.resourceLoader.addResource(name + ".etf", 1, module.etf());
		GameVm.load(name, (byte) 1, true);
		return GameVm.getByName(name).getEngine();
	}

	/** Game frames until done, at most 10 s. */
	private static void frames(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds with a 10 ms sleep come to roughly 10 s. The final assert fails the test if
		// done never turns true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			GameVm.update();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A script that asks for url (through the proxy with 1) and halts: global 1 the result, 2 the reply. */
	private BeamVm request(String name, String url, int proxy) throws Exception {
		ModuleBuilder module = new ModuleBuilder(2);
		// 8217 gets the url, the proxy flag and two zeros, and its task goes to global 0. 8193
		// halts until the reply and leaves the result in global 1. 8218 gives the reply bytes, and
		// 42 decodes them as UTF-8 into global 2.
		final BeamVm vm = load(name, module, new Code(0)
				.push(module.atom(url)).push(proxy).push(0).push(0).call(8217, 4, true).setGlobal(0)
				.call(8193, 0, true).setGlobal(1)
				.global(0).call(8218, 1, true).push(module.atom("UTF-8")).call(42, 2, true).setGlobal(2).ret(),
				new Code(0).ret());
		frames(() -> !vm.isHalted());
		return vm;
	}

	@Test
	public void scriptGetsAReplyThenPostsIt() throws Exception {
		ModuleBuilder module = new ModuleBuilder(1);
		int utf8 = module.atom("UTF-8");
		// GET with header X-Key k1, halted until the reply (globals 1, 2); then the reply POSTed
		// with 8219, whose state and reply each frame reads (globals 4, 6)
		Code init = new Code(0)
				.call(161, 0, true).setGlobal(5).global(5).push(module.atom("X-Key")).push(module.atom("k1")).call(162, 3, false)
				.push(module.atom(base + "/ask")).push(0).global(5).push(0).call(8217, 4, true).setGlobal(0)
				.call(8193, 0, true).setGlobal(1)
				.global(0).call(8218, 1, true).push(utf8).call(42, 2, true).setGlobal(2)
				.push(module.atom(base + "/echo")).push(0).push(0).global(0).call(8218, 1, true).call(8219, 4, true).setGlobal(3).ret();
		Code frame = new Code(0)
				.global(3).call(8227, 1, true).setGlobal(4)
				.global(3).call(8218, 1, true).push(utf8).call(42, 2, true).setGlobal(6).ret();
		final BeamVm vm = load("t_http", module, init, frame);
		// Right after loading, init is already halted at 8193, waiting for the GET reply.
		assertTrue(vm.isHalted());

		// Each frame stores the POST task's state (8227) in global 4, and the test waits for state
		// 2. Global 6 then reads "POST /echo null GET /ask k1 ": the body is the first reply, and
		// there is no X-Key because no registry was passed this time.
		frames(() -> global(vm, 4) == 2);

		assertEquals(1, global(vm, 1));
		assertEquals("GET /ask k1 ", value(vm, 2));
		assertEquals("POST /echo null GET /ask k1 ", value(vm, 6));
	}

	@Test
	public void proxyFlagSendsTheRequestThroughTheProxyTheSettingsName() throws Exception {
		String port = AppContext.settings().getProperty("Proxy-Port");
		// Proxy-Port is pointed at the local server, so a request for a made-up host still reaches
		// it. The echo then shows the absolute URI that a proxy receives.
		AppContext.settings().setProperty("Proxy-Port", String.valueOf(server.getAddress().getPort()));
		try {
			BeamVm vm = request("t_proxy", "http://game.example/ask", 1);
			assertEquals(1, global(vm, 1));
			assertEquals("GET http://game.example/ask null ", value(vm, 2));
		} finally {
			AppContext.settings().setProperty("Proxy-Port", port);
			// These JVM-wide proxy properties are cleared, so later tests in the same JVM connect
			// directly.
			System.clearProperty("proxySet");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void failedRequestResumesTheScriptWithZeroAndARedirectIsFollowed() throws Exception {
		BeamVm gone = request("t_gone", base + "/gone", 0);
		// The 404 still resumes the script, with 0 as its result and task state 0.
		assertEquals(0, global(gone, 1));
		assertEquals(0, ((NetworkTask) value(gone, 0)).state);

		BeamVm moved = request("t_old", base + "/old", 0);
		// The 302 is followed to /ask, so the result is 1 and the reply is the /ask echo.
		assertEquals(1, global(moved, 1));
		assertEquals("GET /ask null ", value(moved, 2));
	}

	@Test
	public void getStaysAGetOnTheDevicesHttpStack() throws Exception {
		// the platform's own HttpURLConnection, as on a device
		HttpConnection get = new HttpConnection(new URL(null, base + "/ask", new com.android.okhttp.HttpHandler()));
		get.setMethod("GET");
		assertEquals(200, get.getResponseCode());
		assertEquals("GET /ask null ", new String(NetworkTask.readFully(get.openDataInput()), "UTF-8"));
		get.close();
	}
}
