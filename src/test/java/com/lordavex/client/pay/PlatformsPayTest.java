/*
 * Checks the intent getPayActivity builds once the test server is started. It carries a custom
 * action, with the game company and game ids as string extras, expected to be 1001 and 2001.
 */
package com.lordavex.client.pay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformsPayTest {
	@Test
	public void payActivityIntentNamesTheGame() throws Exception {
		PlatformServer.start();
		Intent intent = PlatformsPay.getPayActivity();
		assertEquals("android.intent.yunyouActivity", intent.getAction());
		assertEquals("1001", intent.getStringExtra("gamecompany"));
		assertEquals("2001", intent.getStringExtra("game"));
	}
}
