/*
 * Loads a one-function script that sends a text message and halts, then steps GameVm until the
 * script resumes. It checks both the result the script received and what Robolectric's shadow
 * SmsManager recorded. The network type set on the shadow TelephonyManager decides whether the
 * message goes out.
 */
package com.tordetix.util;

import static com.tordetix.vm.ScreenJobs.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * A text message a script sends with native 8226 and halts for; global 1 holds the result.
 */
@RunWith(PortTestRunner.class)
public class SmsTest {
	private ShadowSmsManager sms;

	@Before
	public void setUp() {
		// networkType reaches the telephony service through PipActivity.instance, so an activity
		// is created before each test.
		Robolectric.buildActivity(PipActivity.class).create();
		sms = shadowOf(SmsManager.getDefault());
		// The last message is cleared, so a test that sends nothing sees null.
		sms.clearLastSentTextMessageParams();
		GameVm.reset();
		GameVm.etfState = -1;
	}

	static BeamVm send(String name) throws Exception {
		ModuleBuilder module = new ModuleBuilder(1);
		Code none = new Code(0).ret();
		module.function(new Code(0).push(module.atom("10086")).push(module.atom("CX 12"))
				.call(8226, 2, false).call(8193, 0, true).setGlobal(1).ret())
				.function(none).function(none).function(none).function(none).function(none);
		SanguoCanvas.resourceLoader.addResource(name + ".etf", 1, module.etf());
		GameVm.load(name, (byte) 1, true);
		BeamVm vm = GameVm.getByName(name).getEngine();
		// Steps at most 1000 frames of 10 ms while the script stays halted. It returns either way,
		// so the caller checks whether it resumed.
		for (int i = 0; i < 1000 && vm.isHalted(); i++) {
			GameVm.update();
			Thread.sleep(10);
		}
		return vm;
	}

	private static void networkType(int type) {
		shadowOf((TelephonyManager) PipActivity.instance.getSystemService("phone")).setNetworkType(type);
	}

	@Test
	public void scriptSendsATextMessage() throws Exception {
		networkType(TelephonyManager.NETWORK_TYPE_LTE);
		BeamVm vm = send("t_sms");

		assertEquals(1, global(vm, 1));
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("CX 12", sms.getLastSentTextMessageParams().getText());
	}

	@Test
	public void withoutAKnownNetworkNothingIsSent() throws Exception {
		networkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
		BeamVm vm = send("t_nosms");

		// With no known network the script is not left halted; it resumes with 0 and nothing is
		// sent.
		assertTrue(!vm.isHalted());
		assertEquals(0, global(vm, 1));
		assertNull(sms.getLastSentTextMessageParams());
	}
}
