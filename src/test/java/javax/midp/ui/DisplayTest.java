/*
 * Drives MIDP screens under Robolectric. Each test builds a Form, a choice list or an alert and
 * makes it current on the Display. It then idles the main looper so the view change is done, and
 * inspects the activity's content view. The shared listener stores the last command in chosen, so
 * the effect of a click is checked through that field. find walks the view tree depth first.
 */
package javax.midp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.android.R;
import com.tordetix.sanguo.SanguoMIDlet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(PortTestRunner.class)
public class DisplayTest {
	private PipActivity activity;

	private Display display;

	/**
	 * Set by listener on each command; null until a command fires.
	 */
	private Command chosen;

	private final CommandListener listener = new CommandListener() {
		@Override
		public void commandAction(Command command, Displayable displayable) {
			chosen = command;
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PipActivity.class).create().get();
		display = Display.getDisplay(SanguoMIDlet.instance);
	}

	private static void idle() {
		// Runs all work queued on the main looper, so view changes from setCurrent or setters are
		// done before the next read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View shown() {
		// The current screen's view is the first child of the activity's content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Returns the first TextView, in depth-first order, whose whole text equals text, or null if
	 * none matches; Buttons match too because they are TextViews.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void formShowsItemsHandsCommandsOnAndReadsStatesBack() {
		Form form = new Form("Settings");
		TextField name = new TextField("Name", "guest", 16, 0);
		StringItem note = new StringItem("Note", "hello");
		// Type 1 is Choice.EXCLUSIVE and type 2 is Choice.MULTIPLE; commands of type 4 and 2 are
		// OK and BACK.
		ChoiceGroup server = new ChoiceGroup("Server", 1, new String[] {"East", "West"}, null);
		ChoiceGroup options = new ChoiceGroup("Options", 2,
				new String[] {"Music", "Sound", "Hints"}, null);
		form.append(name);
		form.append(note);
		form.append(server);
		form.append(options);
		Command ok = new Command("OK", 4, 0);
		form.addCommand(ok);
		form.addCommand(new Command("Back", 2, 0));
		form.setCommandListener(listener);

		display.setCurrent(form);
		idle();
		assertSame(form.getView(), shown());
		assertTrue(find(shown(), "Settings") != null);

		// All four values change after the form is shown, so each setter must update the view that
		// has already been built.
		name.setText("zhang");
		note.setValue("world");
		server.setStates(new boolean[] {false, true});
		options.setStates(new boolean[] {true, false, true});
		idle();
		// Clicking the OK button hands ok to the listener.
		find(shown(), "OK").performClick();

		assertSame(ok, chosen);
		assertEquals("zhang", name.getText());
		assertEquals("world", ((TextView) note.getView().findViewById(R.id.midpstringitem_value))
				.getText().toString());
		boolean[] choice = new boolean[2];
		server.readStates(choice);
		assertArrayEquals(new boolean[] {false, true}, choice);
		boolean[] flags = new boolean[3];
		// readStates fills the array and returns how many are selected, here two of three.
		assertEquals(2, options.readStates(flags));
		assertArrayEquals(new boolean[] {true, false, true}, flags);
		// a user's tick is read back too
		ListView list = (ListView) ((ViewGroup) options.getView()).getChildAt(1);
		((View) list.getAdapter().getItem(1)).performClick();
		options.readStates(flags);
		assertArrayEquals(new boolean[] {true, true, true}, flags);
	}

	@Test
	public void singleChoicesAreReadAndSetByPosition() {
		// Type 4 is Choice.POPUP; its readStates returns 1 and clears the array's other true slot,
		// leaving only position 1 set.
		ChoiceGroup popup = new ChoiceGroup("Server", 4, new String[] {"East", "West"}, null);
		Form form = new Form("Servers");
		form.append(popup);
		display.setCurrent(form);
		idle();
		assertTrue(find(shown(), "West") != null);
		popup.setStates(new boolean[] {false, true});
		boolean[] flags = {true, true};
		assertEquals(1, popup.readStates(flags));
		assertArrayEquals(new boolean[] {false, true}, flags);

		// Inserting Shu at 1 gives Wei, Shu, Wu, so setting slot 2 selects Wu.
		com.tordetix.android.ui.RadioList list = new com.tordetix.android.ui.RadioList("Team",
				new String[] {"Wei", "Wu"}, null);
		list.insertOption(1, "Shu", null);
		list.setStates(new boolean[] {false, false, true});
		flags = new boolean[3];
		assertEquals(1, list.readStates(flags));
		assertArrayEquals(new boolean[] {false, false, true}, flags);
		// An empty exclusive group reports zero selected.
		assertEquals(0, new ChoiceGroup("None", 1, new String[0], null).readStates(new boolean[0]));
	}

	@Test
	public void textSetFromTheGameThreadChangesTheFieldOnTheUiThread() throws Exception {
		Form form = new Form("Chat");
		final TextField line = new TextField("Line", "", 50, 0);
		form.append(line);
		display.setCurrent(form);
		idle();
		final Thread[] changedOn = new Thread[1];
		((TextView) ((ViewGroup) line.getView()).getChildAt(1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				changedOn[0] = Thread.currentThread();
			}
		});
		// setText is called on another thread and joined; the text only changes once the main
		// looper is idled, which proves the change was posted there.
		Thread game = new Thread(() -> line.setText("hello"));
		game.start();
		game.join();
		idle();
		assertSame(Looper.getMainLooper().getThread(), changedOn[0]);
		assertEquals("hello", line.getText());
	}

	@Test
	public void alertShowsOverTheCurrentScreenUntilAnswered() {
		Form form = new Form("Game");
		display.setCurrent(form);
		idle();

		// The OK command has type 6, Command.STOP; Cancel has type 2, BACK.
		AlertScreen alert = new AlertScreen("Exit the game?", "Tip", null, AlertType.INFO);
		Command ok = new Command("OK", 6, 0);
		alert.addCommand(ok);
		alert.addCommand(new Command("Cancel", 2, 0));
		alert.setCommandListener(listener);
		display.setCurrent(alert);
		idle();

		// The alert appears as a dialog while the form's view stays the content, yet getCurrent
		// already returns the alert.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(form.getView(), shown());
		assertSame(alert, display.getCurrent());

		// The positive button maps to ok; after it, the form is current again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSame(ok, chosen);
		assertSame(form, display.getCurrent());
	}
}
