/*
 * Registers a user named uniquely by System.nanoTime and expects code "0". It then logs in with
 * the same password and checks two things. The user id must agree with the registration. The
 * login's session id must be the one BoncYyGame returns.
 */
package com.lordavex.client.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordavex.BoncYyGame;
import com.lordavex.login.LoginGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RegYyGameTest {
	@Test
	public void registeredUserCanLogIn() throws Exception {
		PlatformServer.start();
		String user = "zhaoyun" + System.nanoTime();
		RegYyGame reg = new RegYyGame();
		assertTrue(reg.doRegUser(user, "pw-4", "赵云", "110101199003070011"));
		assertEquals("0", reg.getCode());
		assertTrue(LoginGame.doLogin(user, "pw-4"));
		assertEquals(reg.getUserId(), LoginGame.getUserId());
		assertEquals(LoginGame.getSessionID(), BoncYyGame.getSession());
	}
}
