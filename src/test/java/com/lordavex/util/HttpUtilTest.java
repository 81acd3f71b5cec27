/*
 * A post to the test server returns a reply. A post to a port that nothing listens on must then
 * return null, not the earlier reply.
 */
package com.lordavex.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	@Test
	public void failedPostDoesNotReturnThePreviousReply() throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		assertNotNull(HttpUtil.httpPostData(PlatformServer.start() + "/servlet/login", form));
		int closedPort;
		// The socket closes at the end of the try and frees the port, leaving a number with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(HttpUtil.httpPostData("http://127.0.0.1:" + closedPort + "/servlet/login", form));
	}
}
