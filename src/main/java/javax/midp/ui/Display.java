package javax.midp.ui;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.tordetix.android.PipActivity;

import java.util.Hashtable;

import javax.midp.app.AppContext;

public class Display {
	/**
	 * One Display per AppContext; entries are never removed.
	 */
	private final static Hashtable displays = new Hashtable(1);
	
	AppContext context;

	private Displayable current;

	/**
	 * The alert shown over current, until a screen is set or the alert is dismissed.
	 */
	private AlertScreen alert;

	private Display(AppContext context) {
		this.context = context;
	}

	public static Display getDisplay(AppContext context) {
		Display display = (Display) displays.get(context);
		if (display == null) {
			display = new Display(context);
			displays.put(context, display);
		}
		return display;
	}

	public Displayable getCurrent() {
		return alert != null ? alert : current;
	}

	void alertDismissed(AlertScreen dismissed) {
		if (alert == dismissed) {
			alert = null;
		}
	}

	/**
	 * next becomes current first. The dialog is then built and shown later through the activity's
	 * post queue.
	 */
	public void showAlert(AlertScreen alert, Displayable next) {
		setCurrent(next);
		PipActivity pipActivity = (PipActivity)AppContext.activity;
		pipActivity.post(new ShowAlertTask(this, alert));
	}

	public void setCurrent(Displayable next) {
		if (next != null) {
			// An alert is shown over the current screen, which stays on the activity, and
			// setCurrent(current) then changes nothing.
			if (next instanceof AlertScreen) {
				showAlert((AlertScreen) next, current);
				alert = (AlertScreen) next;
			} else {
				alert = null;
				// Setting the same screen again does nothing, so its onShow is not run again.
				if (next != current) {
					Displayable previous = current;
					next.previous = previous;
					if (next instanceof GameCanvas && // 游戏显示在前台
							previous instanceof Form) { // form 隐藏键盘
							InputMethodManager imm = (InputMethodManager) AppContext.activity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(AppContext.activity.getWindow().getDecorView()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// current changes at once, but the view swap happens later in SetCurrentTask,
					// so getCurrent can be ahead of what is on screen.
					current = next;
					context.post(new SetCurrentTask(this, previous, next));
				}
			}
		}
	}
}
