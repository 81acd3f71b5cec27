/*
 * Runs one script function that asks for a page to open and for device and app values, stores each
 * answer in a global, and then checks the globals and the started intent. The line number is
 * supplied through the shadow TelephonyManager. The ChannelCode setting is changed only for the
 * duration of the load.
 */
package javax.midp.app;

import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * What a script asks of the device and the app: a page opened (8215), the phone number (24707),
 * the channel (225), app and system properties (4105) and the machine's version (28672).
 */
@RunWith(PortTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void scriptOpensAPageAndReadsTheDeviceAndAppProperties() throws Exception {
		PipActivity activity = Robolectric.buildActivity(PipActivity.class).create().get();
		// The shadow TelephonyManager supplies the number that 24707 stores in global 0.
		shadowOf((TelephonyManager) activity.getSystemService("phone")).setLine1Number("13800138000");
		GameVm.reset();
		GameVm.etfState = -1;
		ModuleBuilder module = new ModuleBuilder(1);
		Code none = new Code(0).ret();
		// By the time load returns the assertions find globals 0 to 4 set, so this first function
		// has run; the five empty functions fill the module's remaining function slots.
		module.function(new Code(0)
				.push(module.atom("http://game.example/pay?id=7")).call(8215, 1, false)
				.call(24707, 0, true).setGlobal(0)
				.call(225, 0, true).setGlobal(1)
				.push(module.atom("MIDlet-Version")).call(4105, 1, true).setGlobal(2)
				.push(module.atom("file.separator")).call(4105, 1, true).setGlobal(3)
				.call(28672, 0, true).setGlobal(4).ret())
				.function(none).function(none).function(none).function(none).function(none);
		// Registered as t_device.etf so the load of t_device below reads this module.
		SanguoCanvas.resourceLoader.addResource("t_device.etf", 1, module.etf());
		// ChannelCode is set to c42 only around the load and restored in finally, so 225 must read
		// it during the load; global 1 then holds c42.
		String channel = AppContext.settings().getProperty("ChannelCode");
		AppContext.settings().setProperty("ChannelCode", "c42");
		try {
			GameVm.load("t_device", (byte) 0, true);
		} finally {
			AppContext.settings().setProperty("ChannelCode", channel);
		}
		BeamVm vm = GameVm.getByName("t_device").getEngine();

		// The 8215 call shows up as an ACTION_VIEW intent that carries the pushed address as its
		// data.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://game.example/pay?id=7", page.getDataString());
		assertEquals("13800138000", value(vm, 0));
		assertEquals("c42", value(vm, 1));
		// MIDlet-Version comes from the app's properties and file.separator from the system,
		// giving 3.3.4 and "/".
		assertEquals("3.3.4", value(vm, 2));
		assertEquals("/", value(vm, 3));
		assertEquals(BeamVm.vmVersion(), global(vm, 4));
	}
}
