package com.tordetix.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.tordetix.android.sound.SoundPlayer;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.vm.BeamVm;

import java.io.File;

import javax.midp.app.AppContext;
import javax.midp.ui.Displayable;
import javax.midp.ui.GameCanvas;

/**
 * The launcher activity. It sets the screen size and the port's statics, creates the game's
 * MIDlet and drives its life cycle, and shows the current screen's view.
 *
 * startAlipay and cancelPayment are a stand-in for the payment service, which is not part of this
 * build: every payment is answered as not paid.
 */
public class PipActivity extends Activity {
	public static PipActivity instance;

	/**
	 * True between onResume and onPause; the game canvas draws only then.
	 */
	public static boolean running;

	public static int screenWidth;

	public static int screenHeight;

	public static boolean argbEnabled;

	public static File filesDir;

	/**
	 * The payment stand-in's answer. Nothing but a test sets it.
	 */
	public static boolean paid;

	private Handler handler;

	private SanguoMIDlet midlet;

	private Displayable displayable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		instance = this;
		handler = new Handler();
		filesDir = getFilesDir();
		argbEnabled = true;
		AppContext.activity = this;
		AppContext.context = this;
		AppContext.helper = new AppContext.ViewHelper();

		midlet = new SanguoMIDlet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		SoundPlayer.paused = false;
		SoundPlayer.resumeAll();
		midlet.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
		SoundPlayer.paused = true;
		SoundPlayer.pauseAll();
		midlet.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		midlet.destroyApp(true);
		SoundPlayer.stopAll();
	}

	/**
	 * The back key reaches a shown game canvas as its key; elsewhere it does what it always does.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && displayable instanceof GameCanvas) {
			if (event.getRepeatCount() == 0) {
				((GameCanvas) displayable).backKey(true);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && displayable instanceof GameCanvas) {
			((GameCanvas) displayable).backKey(false);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void post(Runnable action) {
		handler.post(action);
	}

	/**
	 * Called on the UI thread with a screen whose view is built.
	 */
	public void setDisplayable(Displayable next) {
		displayable = next;
		setContentView(next.getView());
	}

	public static String getChannel() {
		return AppContext.settings().getProperty("ChannelCode");
	}

	/**
	 * Payment stand-in: a script that halted after asking hears back through resumeWith, 1 for
	 * paid and 0 for not paid, as a dialog's answer reaches it.
	 */
	public void startAlipay(final BeamVm vm, String orderId, String subject, String body,
			String price, String notifyUrl, String partner, String seller, String extra) {
		final int answer = paid ? 1 : 0;
		post(new Runnable() {
			@Override
			public void run() {
				// The machine's lock is free only once the asking run has returned.
				synchronized (vm) {
					if (vm.isHalted()) {
						vm.resumeWith(answer);
					}
				}
			}
		});
	}

	/**
	 * The stand-in has answered at once, so there is nothing left to cancel.
	 */
	public void cancelPayment() {
	}
}
