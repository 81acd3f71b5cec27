/*
 * Every step is printed, not asserted, so the run fails only on an uncaught exception. The
 * SecurityException that ExitTrapRunner makes of the exit button's System.exit is caught and
 * printed as a result.
 */
package com.lordavex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.lordavex.BoncYyGame;
import com.lordavex.ExitTrapRunner;
import com.lordavex.client.reg.RegYyGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.platform.PlatformServer;

/**
 * The README's start: starts the platform stand-in, launches the SDK's sample activity LaunchSDK
 * under Robolectric and clicks through login, pay, recharge and exit, printing what happens. Run
 * it with: mvn -B -q test -Dtest=StartLaunchSDK -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(ExitTrapRunner.class)
public class StartLaunchSDK {
	@Test
	public void start() throws Exception {
		say("platform stand-in at " + PlatformServer.start());
		// A timestamp in the name lets repeated runs register a new user each time.
		String user = "player" + System.currentTimeMillis();
		RegYyGame reg = new RegYyGame();
		say("register " + user + ": " + reg.doRegUser(user, "secret", "玩家", "110101199003070011")
				+ ", userid " + reg.getUserId());

		LaunchSDK launch = Robolectric.buildActivity(LaunchSDK.class).setup().get();
		say("LaunchSDK started");
		// button1 starts TestLogin. The intent it sent is taken from LaunchSDK's shadow and used
		// to build TestLogin, so that activity gets the same extras.
		launch.findViewById(R.id.button1).performClick();
		Intent next = shadowOf(launch).getNextStartedActivity();
		TestLogin login = Robolectric.buildActivity(TestLogin.class, next).setup().get();
		((EditText) login.findViewById(R.id.editText1)).setText(user);
		((EditText) login.findViewById(R.id.editText2)).setText("secret");
		login.findViewById(R.id.button1).performClick();
		// The login fills BoncYyGame's static session, which the pay below uses.
		say("TestLogin: logged in " + BoncYyGame.isLogin() + ", session " + BoncYyGame.getSession());

		((EditText) launch.findViewById(R.id.editText1)).setText("10");
		launch.findViewById(R.id.btnPay).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		say("pay 10: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());

		// Reports external storage as mounted before the recharge click, which starts the platform
		// download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch.findViewById(R.id.money).performClick();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		say("recharge: " + shadowOf(download).getMessage());
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = null;
		// Waits about 10 seconds at most (200 polls, 50 ms each), idling the main looper each
		// time. If no activity start is seen, install stays null and is printed as null.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		say("download finished, install asked: " + install);

		// The exit button's System.exit surfaces here as a SecurityException. The catch lets the
		// run print the login state left after the exit.
		try {
			launch.findViewById(R.id.button3).performClick();
		} catch (SecurityException exit) {
			say("exit button: " + exit.getMessage() + ", still logged in " + BoncYyGame.isLogin());
		}
	}

	private static void say(String line) {
		System.out.println("[StartLaunchSDK] " + line);
	}
}
