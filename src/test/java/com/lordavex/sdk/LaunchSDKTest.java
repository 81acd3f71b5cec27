/*
 * Drives the sample activity LaunchSDK by clicking its views against the test server, under
 * ExitTrapRunner. It covers the pay input check, the unpaid and paid replies, downloading the
 * platform package and asking Android to install it, refusing to install a failed download, and
 * the exit button. PlatformServer.paid is a static switch that selects the paid reply. tearDown
 * resets it so a paid reply cannot leak into a later test.
 */
package com.lordavex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.lordavex.BoncYyGame;
import com.lordavex.ExitTrapRunner;
import com.lordavex.client.CodeInfo;
import com.lordavex.client.reg.RegYyGame;
import com.lordavex.fileutil.FileDownloader;
import com.lordavex.fileutil.FileUtil;
import com.lordavex.login.LoginGame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.platform.PlatformServer;

@RunWith(ExitTrapRunner.class)
public class LaunchSDKTest {
	private LaunchSDK activity;

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		// The static session would otherwise carry one test's login into the next.
		BoncYyGame.session = null;
		activity = Robolectric.buildActivity(LaunchSDK.class).setup().get();
	}

	@After
	public void tearDown() {
		PlatformServer.paid = false;
	}

	private void logIn() throws Exception {
		String user = "guanyu" + System.nanoTime();
		assertTrue(new RegYyGame().doRegUser(user, "pw-2", "关羽", "110101199003070011"));
		assertTrue(LoginGame.doLogin(user, "pw-2"));
	}

	/**
	 * Types the amount and clicks pay, then returns the latest alert Robolectric recorded, which
	 * is the reply to that pay.
	 */
	private AlertDialog pay(String amount) {
		((EditText) activity.findViewById(R.id.editText1)).setText(amount);
		activity.findViewById(R.id.btnPay).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void payWithoutAmountAlerts() {
		// An empty amount is refused before anything else, so this test needs no login.
		assertEquals("请输入正确金额，金额不能为0或者空！", shadowOf(pay("")).getMessage());
	}

	@Test
	public void payIsAnsweredUnpaidWithCodeInfoText() throws Exception {
		// With paid left false, the activity maps the server's reply to FAILED_NOT_ENOUGH and
		// titles the alert as a failed trade.
		logIn();
		AlertDialog alert = pay("10");
		assertEquals("交易失败", shadowOf(alert).getTitle());
		assertEquals(CodeInfo.readCode(CodeInfo.pay.FAILED_NOT_ENOUGH), shadowOf(alert).getMessage());
	}

	@Test
	public void paidOrderPassesTheReplySignCheck() throws Exception {
		logIn();
		// The paid reply must be accepted by the activity, so the alert shows SUCCESS instead of a
		// failure.
		PlatformServer.paid = true;
		AlertDialog alert = pay("10");
		assertEquals("交易成功", shadowOf(alert).getTitle());
		assertEquals(CodeInfo.readCode(CodeInfo.pay.SUCCESS), shadowOf(alert).getMessage());
	}

	@Test
	public void rechargeWithoutPlatformDownloadsAndAsksToInstall() throws Exception {
		// Reports external storage as mounted, so the recharge path has somewhere to save its
		// download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.money).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("是否下载安装云游戏平台"));
		// Clicking the positive button starts the download. Its completion comes back through the
		// main looper.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = null;
		// Polls up to 200 times, 50 ms apart, which is about 10 seconds. Each pass idles the main
		// looper so posted completion work runs, and stops once an activity start is seen.
		for (int i = 0; i < 200 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match, byte for byte, what the server serves at the same path.
		try (InputStream served = new URL(PlatformServer.start() + "/YunYou_New.apk").openStream()) {
			assertArrayEquals(served.readAllBytes(),
					Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
	}

	@Test
	public void downloadAnsweredWithAnErrorOrBrokenOffIsNotInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deletes any copy left by an earlier test, so the final exists check reflects only these
		// two downloads.
		File apk = new File(FileUtil.GetSdPath() + "YunYou_New.apk");
		apk.delete();
		// A one-connection server on a free loopback port. It reads request lines up to the blank
		// one, then declares 100 bytes but sends only 10 ("0123456789") and closes, so the body
		// ends early.
		try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket peer = broken.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes("UTF-8"));
				} catch (Exception e) {
				}
			}).start();
			// The first URL names a file the test server does not have. The second points at the
			// server that breaks the body off.
			for (String url : new String[] {PlatformServer.start() + "/missing.apk",
					"http://127.0.0.1:" + broken.getLocalPort() + "/YunYou_New.apk"}) {
				FileDownloader download = new FileDownloader(url, FileUtil.GetSdPath(), apk.getName(), activity, 0);
				download.execute();
				// The same 10-second polling as above, but waiting for the task to reach FINISHED.
				for (int i = 0; i < 200 && download.getStatus() != AsyncTask.Status.FINISHED; i++) {
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
				}
				assertEquals(AsyncTask.Status.FINISHED, download.getStatus());
				// The URL is the assertion message, so a failure shows which of the two cases it
				// was.
				assertNull(url, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
				assertFalse(url, apk.exists());
			}
		}
	}

	@Test
	public void exitButtonLogsOutThenExits() throws Exception {
		logIn();
		// ExitTrapRunner turns LaunchSDK's System.exit(0) into this exception. The test can then
		// check the logout that ran before the exit.
		SecurityException exit = assertThrows(SecurityException.class,
				() -> activity.findViewById(R.id.button3).performClick());
		assertEquals("System.exit(0)", exit.getMessage());
		assertNull(BoncYyGame.getSession());
		assertFalse(BoncYyGame.isLogin());
	}
}
