/*
 * Tests BoncYyGame.initOffline in three device states: the platform package installed with a saved
 * logged-in user, installed without one, and not installed. Each test starts the test server,
 * clears the static session and builds a plain activity to pass as the context. The result is read
 * from BoncYyGame's login state, and from the message of the latest alert dialog Robolectric
 * recorded when a prompt is expected.
 */
package com.lordavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.lordavex.client.reg.RegYyGame;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BoncYyGameTest {
	private Activity game;

	@Before
	public void setUp() throws Exception {
		PlatformServer.start();
		// BoncYyGame.session is static and outlives a test, so clearing it makes the login state
		// depend only on what initOffline does in this test.
		BoncYyGame.session = null;
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void initOfflineLogsInWithThePlatformsLoginInfo() throws Exception {
		RegYyGame reg = new RegYyGame();
		// System.nanoTime gives each run a user name that has not been registered before.
		assertTrue(reg.doRegUser("zhangfei" + System.nanoTime(), "pw-3", "张飞", "110101199003070011"));
		// The platform app is installed and has saved its logged-in user.
		installPlatform();
		// Writes the platform package's shared preferences as that app would have saved them, with
		// the new user's id and status "1". The expected login shows that initOffline takes the
		// user from there.
		game.createPackageContext("com.lordavex.activity", 0)
				.getSharedPreferences("loginuserinfo", Context.MODE_PRIVATE).edit()
				.putString("userId", reg.getUserId()).putString("status", "1").commit();

		BoncYyGame.initOffline(game);
		assertTrue(BoncYyGame.isLogin());
		assertEquals(reg.getUserId(), BoncYyGame.getUserID());
	}

	@Test
	public void initOfflineWithThePlatformButNoLoggedInUserOffersToLaunchIt() {
		installPlatform();
		BoncYyGame.initOffline(game);
		assertFalse(BoncYyGame.isLogin());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("是否启动云游平台进行注册或者登录"));
	}

	/**
	 * Registers the platform package with Robolectric's package manager, with a data directory
	 * beside the game's. It also makes an explicit VIEW intent to its LogoPage activity
	 * resolvable, so the game can both find the package and launch it.
	 */
	private void installPlatform() {
		PackageInfo platform = new PackageInfo();
		platform.packageName = "com.lordavex.activity";
		platform.applicationInfo = new ApplicationInfo();
		platform.applicationInfo.packageName = platform.packageName;
		platform.applicationInfo.dataDir =
				new File(game.getDataDir().getParentFile(), platform.packageName).getPath();
		shadowOf(game.getPackageManager()).installPackage(platform);
		ResolveInfo logo = new ResolveInfo();
		logo.activityInfo = new ActivityInfo();
		logo.activityInfo.applicationInfo = platform.applicationInfo;
		logo.activityInfo.packageName = platform.packageName;
		logo.activityInfo.name = "com.lordavex.activity.LogoPage";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
				.setClassName(platform.packageName, logo.activityInfo.name), logo);
	}

	@Test
	public void initOfflineWithoutThePlatformOffersItsDownload() {
		// Without installPlatform the package is unknown, so initOffline offers the download
		// instead of the launch.
		BoncYyGame.initOffline(game);
		assertFalse(BoncYyGame.isLogin());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("是否下载安装云游戏平台"));
	}
}
