/*
 * Checks that sayHello returns the server's greeting with the name unchanged. The name includes an
 * ampersand and angle brackets, which need escaping in XML.
 */
package com.lordavex.activityx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {
	@Test
	public void sayHelloCallsTheTestServiceOnThisMachine() throws Exception {
		PlatformServer.start();
		assertEquals("hello 关羽 & <co>", new WebServiceHelper().sayHello("关羽 & <co>"));
	}
}
