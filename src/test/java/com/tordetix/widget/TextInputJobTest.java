/*
 * Checks that the text input a script places on the canvas can be typed into and read back. The
 * init code creates the input, places it and gives it a starting text. The frame code copies the
 * typed text and the selection into globals 1 and 2 on each update. The exported Close code
 * removes the input. Global 0 holds the input for all three code blocks.
 */
package com.tordetix.widget;

import static com.tordetix.vm.ScreenJobs.find;
import static com.tordetix.vm.ScreenJobs.idle;
import static com.tordetix.vm.ScreenJobs.value;
import static com.tordetix.vm.ScreenJobs.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ScreenJobs;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A script puts a text input over the canvas (natives 22368-22371), reads what the player typed
 * each frame and removes it again.
 */
@RunWith(PortTestRunner.class)
public class TextInputJobTest {

	@Test
	public void inputIsShownTypedIntoReadBackAndRemoved() throws Exception {
		SanguoCanvas canvas = ScreenJobs.showCanvas();
		ModuleBuilder module = new ModuleBuilder(1);
		// The handle returned by 22368 goes into global 0, and every later call refers to it; the
		// atom Liu handed to 22369 becomes the shown text that find searches for below.
		ModuleBuilder.Code init = new ModuleBuilder.Code(0)
				.newInts(40).push(module.atom("name")).call(22368, 2, true).setGlobal(0)
				.global(0).push(10).push(20).push(200).push(30).call(4665, 5, false)
				.global(0).push(1).call(4777, 2, false)
				.global(0).push(module.atom("Liu")).call(22369, 2, false).ret();
		ModuleBuilder.Code frame = new ModuleBuilder.Code(0)
				.global(0).call(22370, 1, true).setGlobal(1)
				.global(0).call(22371, 1, true).setGlobal(2).ret();
		ModuleBuilder.Code close = new ModuleBuilder.Code(0).global(0).call(4781, 1, false).ret();
		// Code blocks are placed by position: init is slot 0, frame slot 1, the four nulls fill
		// slots 2 to 5, and close lands in slot 6, the slot the Close export names.
		BeamVm vm = ScreenJobs.run("ui_name", 0, module.export("Close", 6), init, frame, null, null, null, null, close);
		idle();

		EditText input = find(canvas.getLayout(), EditText.class, "Liu");
		assertEquals(View.VISIBLE, input.getVisibility());
		// The values 10, 20 and 200 pushed before call 4665 are what the layout params show as x,
		// y and width; the cast needs the input to sit in an AbsoluteLayout.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) input.getLayoutParams();
		assertEquals(10, params.x);
		assertEquals(20, params.y);
		assertEquals(200, params.width);

		input.setText("Liu Bei");
		input.setSelection(3);
		// The frame code runs only on an update, so the text and the selection set just above
		// reach globals 1 and 2 only after this call.
		GameVm.update();
		assertEquals("Liu Bei", value(vm, 1));
		assertEquals(3, global(vm, 2));

		// Close runs slot 6, and idle lets the removal reach the view tree before the parent is
		// checked.
		vm.callExport("Close", null);
		idle();
		assertNull(input.getParent());
	}
}
