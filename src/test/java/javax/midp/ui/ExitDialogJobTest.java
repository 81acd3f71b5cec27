/*
 * Tests the exit dialog and the native 108 alert as scripts use them. setUp loads a main menu
 * module. Its frame code opens the dialog on a back press, and its two exports each add one to a
 * global. Those globals show which answer arrived and how often. backKey drives one full key press
 * plus one frame and returns the newest dialog. Key state in NetworkTask is static, so setUp
 * resets it.
 */
package javax.midp.ui;

import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.idle;
import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ScreenJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The back key asks the main menu script for the exit dialog (native 25856); its answer goes to
 * NotifyExit or NotifyExitBack. Native 108's alert resumes the script that showed it.
 */
@RunWith(PortTestRunner.class)
public class ExitDialogJobTest {
	/**
	 * Main menu engine; global 0 counts NotifyExit calls and global 1 counts NotifyExitBack calls.
	 */
	private BeamVm menu;

	@Before
	public void setUp() throws Exception {
		ScreenJobs.showCanvas();
		NetworkTask.resetKeys();
		// each frame: when the back key (slot 10) was pressed, open the exit dialog
		ModuleBuilder module = new ModuleBuilder(1);
		ModuleBuilder.Code frame = new ModuleBuilder.Code(0)
				.push(10).push(1).call(1, 2, true).when(new ModuleBuilder.Code(0).call(25856, 0, false)).ret();
		// Each of exit and back adds one to its own global.
		ModuleBuilder.Code exit = new ModuleBuilder.Code(0).global(0).push(1).add().setGlobal(0).ret();
		ModuleBuilder.Code back = new ModuleBuilder.Code(0).global(1).push(1).add().setGlobal(1).ret();
		module.export("NotifyExit", 6).export("NotifyExitBack", 7);
		// init is null, frame sits in slot 1, and exit and back sit in slots 6 and 7, the slots
		// the two exports name.
		menu = ScreenJobs.run("ui_mainmenu", 1, module, null, frame, null, null, null, null, exit, back);
	}

	private static AlertDialog backKey() {
		ScreenJobs.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ScreenJobs.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// one frame of the game loop
		NetworkTask.heldKeys = NetworkTask.pressedKeys;
		GameVm.update();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backKeyOpensOneExitDialogAndItsAnswersReachTheMainMenu() {
		AlertDialog dialog = backKey();
		assertTrue(dialog.isShowing());
		assertTrue(SanguoCanvas.display.getCurrent() instanceof AlertScreen);
		// A second back press while the dialog is open returns the same dialog, so only one is
		// ever open.
		assertSame(dialog, backKey());

		// The negative button reaches NotifyExitBack alone and makes the canvas current again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, global(menu, 0));
		assertEquals(1, global(menu, 1));
		assertSame(SanguoCanvas.instance, SanguoCanvas.display.getCurrent());

		// Once answered, a new press opens a new dialog, and its positive button reaches
		// NotifyExit.
		AlertDialog second = backKey();
		assertTrue(second != dialog && second.isShowing());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, global(menu, 0));
		assertEquals(1, global(menu, 1));
	}

	@Test
	public void okWithoutAMainMenuDestroysTheGame() throws Exception {
		// After the reset no ui_mainmenu module is loaded, so the positive answer finishes the
		// activity.
		GameVm.reset();
		ModuleBuilder module = new ModuleBuilder(2);
		ScreenJobs.run("game_exit", 1, module, new ModuleBuilder.Code(0).call(25856, 0, false).ret());
		idle();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(ScreenJobs.activity.isFinishing());
	}

	@Test
	public void alertAnswerResumesTheScript() throws Exception {
		ModuleBuilder module = new ModuleBuilder(3);
		// 108 takes a title, a text and 3000; the script halts while the alert shows, and only
		// after the answer do 8193 and 103 store their results in globals 0 and 1.
		BeamVm vm = ScreenJobs.run("ui_notice", 1, module, new ModuleBuilder.Code(0)
				.push(module.atom("Notice")).push(module.atom("Saved")).push(3000).call(108, 3, false)
				.call(8193, 0, true).setGlobal(0).call(103, 0, true).setGlobal(1).ret());
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(vm.isHalted());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The click resumes the script, but its remaining code runs only on this update.
		GameVm.update();

		assertEquals(1, global(vm, 0));
		assertEquals("OK", value(vm, 1));
		assertFalse(dialog.isShowing());
	}
}
