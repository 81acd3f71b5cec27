/*
 * The first test builds a script module with ModuleBuilder, registers it under t_pay.etf with the
 * canvas resource loader, and loads it. The first update runs until the script halts. Idling the
 * main looper lets the posted payment work run, and a second update resumes the script. The second
 * test opens GWebview on a pay URL: links on the same host must load in the web view, and another
 * host must go to an ACTION_VIEW intent.
 */
package com.tordetix.android;

import static com.tordetix.vm.ScreenJobs.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * A payment a script starts with native 24645 and halts for: the stand-in answers not paid (0).
 */
@RunWith(PortTestRunner.class)
public class PaymentTest {

	@Test
	public void scriptAsksForAPaymentAndHearsNotPaid() throws Exception {
		Robolectric.buildActivity(PipActivity.class).create();
		GameVm.reset();
		GameVm.etfState = -1;
		ModuleBuilder module = new ModuleBuilder(1);
		Code init = new Code(0);
		// The eight strings are pushed as atoms in this order, matching the argument count of 8 in
		// the native call below.
		String[] order = {"o-1", "Gold", "100 gold", "6.00", "http://game.example/notify", "p", "s", ""};
		for (int i = 0; i < order.length; i++) {
			init.push(module.atom(order[i]));
		}
		Code none = new Code(0).ret();
		// Global 1 is first set to -1. A 0 there at the end can only come from the later
		// setGlobal(1) after the script resumes.
		module.function(init.push(-1).setGlobal(1).call(24645, 8, false).call(8193, 0, true).setGlobal(1)
				.call(24647, 0, false).ret())
				.function(none).function(none).function(none).function(none).function(none);
		SanguoCanvas.resourceLoader.addResource("t_pay.etf", 1, module.etf());
		GameVm.load("t_pay", (byte) 1, true);
		BeamVm vm = GameVm.getByName("t_pay").getEngine();

		GameVm.update();
		// The first update stops at the payment, with the VM halted waiting for the answer.
		assertTrue(vm.isHalted());
		// Runs what was posted to the main looper. The second update then finds the script
		// resumable.
		shadowOf(Looper.getMainLooper()).idle();
		GameVm.update();
		assertFalse(vm.isHalted());
		assertEquals(0, global(vm, 1));
	}

	@Test
	public void payPageOpensOtherHostsInTheBrowser() {
		Intent start = new Intent().putExtra("KEY_URL", "http://pay.example/charge?partition=3");
		GWebview page = Robolectric.buildActivity(GWebview.class, start).create().get();
		// The web view is the first child of the first child of the content frame.
		WebView view = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		ShadowWebView web = shadowOf(view);
		// A URL on the page's host is overridden and loaded by the page itself, so it becomes the
		// last loaded URL.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/confirm"));
		assertEquals("http://pay.example/confirm", web.getLastLoadedUrl());
		// A URL on another host is also overridden but not loaded, so the last loaded URL stays
		// the same. The next started activity is the browser intent for it.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page"));
		assertEquals("http://pay.example/confirm", web.getLastLoadedUrl());
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://other.example/page"), browser.getData());
	}
}
