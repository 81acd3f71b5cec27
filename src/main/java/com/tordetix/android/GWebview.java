/*
 * Shows a full-screen WebView for the URL passed in the "KEY_URL" intent extra, and reads the
 * partition query value from it. A custom WebViewClient sends each link one of three ways:
 * "pipcb:" links go to PipActivity.instance.post and then to upPay, links on the same host load in
 * this view, and links on other hosts go to ACTION_VIEW. invoke and invokeAndWait run tasks on the
 * thread that ran onCreate, using the handler created there.
 */
package com.tordetix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * 用来弹出一个Android Webview来处理支付。
 */

public class GWebview extends Activity {

	// plugin status
	private static final int PLUGIN_NOT_INSTALLED = -1;
	private static final int PLUGIN_VALID = 0;
	private static final int PLUGIN_NEED_UPGRADE = 2;

	/**
	 * The thread that ran onCreate. invoke and invokeAndWait compare the caller with it to decide
	 * whether to run the task inline or post it.
	 */
	private Thread eventThread;
	/**
	 * Created in onCreate with no Looper argument, so it posts to the looper of the thread that
	 * runs onCreate.
	 */
	private Handler handler;
	private Object lock = new Object();

	/**
	 * This holds the last URL that shouldOverrideUrlLoading saw. The posted pipcb task reads this
	 * field when it runs, not when it is posted, so it gets whichever URL was intercepted most
	 * recently.
	 */
	public String chargeUrl = "";
	public String partition = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		eventThread = Thread.currentThread();
		String url = getIntent().getStringExtra("KEY_URL");
		final String host = Uri.parse(url).getHost();
		System.out.println("webview url:" + url);

		LinearLayout root = new LinearLayout(this);
		// Only parameters after an '&' can match, because the first segment starts with the scheme
		// and path. For "...&partition=7&..." partition becomes "7", and the loop stops at the
		// first match.
		String[] params = url.split("&");
		for (int i = 0; i < params.length; i++) {
			if (params[i].startsWith("partition")) {
				partition = params[i].split("=")[1];
				Log.i("yinlian", "partition:" + partition);
				break;
			}
		}

		WebView webView = new WebView(this);
		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,
					final String chargdUrl) {
				chargeUrl = chargdUrl;
				// Each route returns true, so the WebView never loads the URL by itself. Same-host
				// links are reloaded here explicitly.
				if (chargdUrl.startsWith("pipcb:")) {
					PipActivity.instance.post(new Runnable() {

						@Override
						public void run() {
							Log.i("yinlian", "webview url:" + chargeUrl);
							upPay(chargeUrl);
						}

					});

					return true;
				} else if (TextUtils.equals(host, Uri.parse(chargdUrl).getHost())) {
					view.loadUrl(chargdUrl);
					return true;
				} else {
					// pages of other hosts open in the browser, away from the pipgames interface
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(chargdUrl)));
					} catch (ActivityNotFoundException e) {
						// no app shows such a link; the page stays as it is
					}
					return true;
				}
			}
		});
		WebSettings webSettings = webView.getSettings();  
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3; en-us) AppleWebKit/999+ (KHTML, like Gecko) Safari/999.9 android_pipgames");
		// before 4.2 every public method, getClass() too, was open to the page's script
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Page script sees this activity as window.pipgames. Below this API level, no
			// interface is added.
			webView.addJavascriptInterface(this, "pipgames");
		}

		webView.loadUrl(url);
		root.addView(webView);

		// These window requests come before setContentView, because requestWindowFeature must be
		// called before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(root);
	}

	public void goBack() {
		finish();
	}

	/**
	 * Runs the task at once on the event thread. From any other thread it queues the task and
	 * returns without waiting.
	 */
	public void invoke(Runnable runnable) {
		if (Thread.currentThread() == eventThread)
			runnable.run();
		else
			handler.post(runnable);
	}

	/**
	 * Blocks until the runnable has run on the event thread. The caller holds lock while posting
	 * and gives it up only inside wait, and waitRunnable needs that same lock, so notify cannot
	 * fire before the caller is waiting. An interrupt ends the wait early, and the method can then
	 * return before the runnable has run.
	 */
	public void invokeAndWait(final Runnable runnable) {
		if (Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			Runnable waitRunnable = new Runnable() {
				public void run() {
					synchronized (lock) {
						runnable.run();
						lock.notify();
					}
				}
			};

			synchronized (lock) {
				handler.post(waitRunnable);

				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.d("", e.getMessage());
				}
			}
		}
	}

	public boolean upPay(String tn) {
		return false;
	}
}
