/*
 * Registers a fresh user before each test, then fills TestLogin's two fields and clicks its
 * button. The right password must leave LoginGame's session and user id copied into BoncYyGame's
 * static fields. A wrong one must leave both sessions null.
 */
package com.lordavex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lordavex.BoncYyGame;
import com.lordavex.client.reg.RegYyGame;
import com.lordavex.login.LoginGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TestLoginTest {
	private TestLogin activity;
	/**
	 * JUnit makes a new instance for each test method, so nanoTime gives every test its own user
	 * name.
	 */
	private String user = "liubei" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		// Cleared first, so a null session after the wrong password shows that this login set
		// nothing.
		BoncYyGame.session = null;
		assertTrue(new RegYyGame().doRegUser(user, "pw-1", "刘备", "110101199003070011"));
		activity = Robolectric.buildActivity(TestLogin.class).setup().get();
	}

	private void logIn(String user, String password) {
		((EditText) activity.findViewById(R.id.editText1)).setText(user);
		((EditText) activity.findViewById(R.id.editText2)).setText(password);
		activity.findViewById(R.id.button1).performClick();
	}

	@Test
	public void loginSetsTheSession() {
		logIn(user, "pw-1");
		assertNotNull(LoginGame.getSessionID());
		assertEquals(LoginGame.getSessionID(), BoncYyGame.session);
		assertEquals(LoginGame.getUserId(), BoncYyGame.userId);
	}

	@Test
	public void wrongPasswordIsRefused() {
		logIn(user, "wrong");
		assertNull(LoginGame.getSessionID());
		assertNull(BoncYyGame.session);
	}
}
