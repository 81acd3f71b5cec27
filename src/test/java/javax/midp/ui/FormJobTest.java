/*
 * Runs forms built by script. The first test builds a chat form with a text field, another item, a
 * choice group and two commands, then shows it and halts. A command click resumes the script,
 * which reads the command and the item values into globals. The second test replaces an item by
 * index both before and after the form is shown. Items are addressed by append order, and each
 * code block runs from the slot it is passed in.
 */
package javax.midp.ui;

import static com.tordetix.vm.ScreenJobs.find;
import static com.tordetix.vm.ScreenJobs.global;
import static com.tordetix.vm.ScreenJobs.idle;
import static com.tordetix.vm.ScreenJobs.shown;
import static com.tordetix.vm.ScreenJobs.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
 * A script builds the chat form (natives 97-107, 22404, 22405), shows it over the canvas and
 * halts; the player's command resumes it and it reads the fields back.
 */
@RunWith(PortTestRunner.class)
public class FormJobTest {

	@Test
	public void chatFormIsShownAnsweredAndReadBack() throws Exception {
		SanguoCanvas canvas = ScreenJobs.showCanvas();
		ModuleBuilder module = new ModuleBuilder(1);
		// Item indices follow append order: the text field from 98 is item 0, the item from 22404
		// is item 1, and the group from 104 is item 2. Global 1 holds the two channel names for
		// 104. Global 2 has only index 1 set, giving the states 105 applies to item 2. The two 99
		// calls add commands of types 4 and 2. 100 shows the form, and everything after it runs
		// only once the script resumes.
		ModuleBuilder.Code init = new ModuleBuilder.Code(0)
				.push(module.atom("发送聊天")).call(97, 1, true).setGlobal(0)
				.global(0).push(module.atom("内容")).push(module.atom("")).push(50).push(0).call(98, 5, false)
				.global(0).push(module.atom("说点什么")).call(22404, 2, false)
				.push(2).newArray(11).setGlobal(1)
				.push(module.atom("世界")).global(1).push(0).setElement()
				.push(module.atom("队伍")).global(1).push(1).setElement()
				.global(0).push(module.atom("频道")).push(1).global(1).call(104, 4, false)
				.push(2).newArray(0).setGlobal(2)
				.push(1).global(2).push(1).setElement()
				.global(0).push(2).global(2).call(105, 3, false)
				.global(0).push(1).push(module.atom("提示")).call(22405, 3, false)
				.global(0).push(module.atom("发送")).push(4).push(1).call(99, 4, false)
				.global(0).push(module.atom("返回")).push(2).push(1).call(99, 4, false)
				.global(0).call(100, 1, false)
				.call(8193, 0, true).setGlobal(3)
				.call(103, 0, true).setGlobal(4)
				.global(0).push(0).call(101, 2, true).setGlobal(5)
				.global(0).push(2).call(106, 2, true).setGlobal(6).ret();
		// No frame code is given; everything runs in init, which halts after showing the form.
		BeamVm vm = ScreenJobs.run("ui_chat", 1, module, init);
		idle();

		Form form = (Form) value(vm, 0);
		assertSame(form.getView(), shown());
		assertTrue(find(shown(), android.widget.TextView.class, "提示") != null);
		Button send = find(shown(), Button.class, "发送");
		// an empty chat line is not sent
		send.performClick();
		// The script is still halted and the form still current, so the empty line was not sent.
		assertTrue(vm.isHalted());
		assertSame(form, SanguoCanvas.display.getCurrent());

		EditText line = find(shown(), EditText.class, null);
		line.setText("你好");
		InputMethodManager keyboard = (InputMethodManager) line.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is shown first, so the final assertion proves that sending hides it.
		keyboard.showSoftInput(line, 0);
		send.performClick();
		// The click resumes the script, the update runs the rest of init, and idle applies the
		// switch back to the canvas.
		GameVm.update();
		idle();

		// 8193 gives 1, 103 the label of the command pressed, 101 item 0's text and 106 item 2's
		// states as 105 set them.
		assertEquals(1, global(vm, 3));
		assertEquals("发送", value(vm, 4));
		assertEquals("你好", value(vm, 5));
		assertArrayEquals(new boolean[] {false, true}, (boolean[]) value(vm, 6));
		assertSame(canvas.getView(), shown());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void setItemReplacesTheItemAtItsIndexBeforeAndAfterShowing() throws Exception {
		ScreenJobs.showCanvas();
		// The Online export names code slot 6, where online is passed below.
		ModuleBuilder module = new ModuleBuilder(2).export("Online", 6);
		ModuleBuilder.Code init = new ModuleBuilder.Code(0)
				.push(module.atom("Friends")).call(97, 1, true).setGlobal(0)
				.global(0).push(module.atom("Name")).push(module.atom("Zhang Fei")).push(20).push(0).call(98, 5, false)
				.global(0).push(module.atom("...")).call(22404, 2, false)
				.global(0).push(1).push(module.atom("Status")).push(module.atom("Away")).call(107, 4, false)
				.global(0).call(100, 1, false).ret();
		// Replaces item 1 again, this time after the form is shown, then reads item 0's text into
		// global 1.
		ModuleBuilder.Code online = new ModuleBuilder.Code(0)
				.global(0).push(1).push(module.atom("Status")).push(module.atom("Online")).call(107, 4, false)
				.global(0).push(0).call(101, 2, true).setGlobal(1).ret();
		BeamVm vm = ScreenJobs.run("ui_friends", 1, module, init, null, null, null, null, null, online);
		idle();
		Form form = (Form) value(vm, 0);
		assertTrue(find(shown(), android.widget.TextView.class, "Away") != null);
		// Item 1 was replaced before showing, so the text given to 22404 never appears.
		assertTrue(find(shown(), android.widget.TextView.class, "...") == null);

		vm.callExport("Online", null);
		idle();

		// Still two items, so the set replaced index 1 instead of adding; the text field and the
		// form title are unchanged.
		assertEquals(2, form.formItems.size());
		assertEquals("Zhang Fei", value(vm, 1));
		assertTrue(find(shown(), android.widget.TextView.class, "Online") != null);
		assertTrue(find(shown(), android.widget.TextView.class, "Away") == null);
		assertTrue(find(shown(), android.widget.TextView.class, "Friends") != null);
	}
}
