/*
 * Runnable posted by Display.setCurrent that detaches the old screen, attaches and shows the new
 * one, and hands it to the activity.
 */
package javax.midp.ui;

import android.view.View;

import com.tordetix.android.PipActivity;

import javax.midp.app.AppContext;

class SetCurrentTask implements Runnable {
	private final Display display;

	private final Displayable previous;

	private final Displayable next;

	SetCurrentTask(Display display, Displayable previous, Displayable next) {
		this.display = display;
		this.previous = previous;
		this.next = next;
	}

	@Override
	public void run() {
		View view = null;
		
		if (previous != null) {
			previous.setDisplay(null);
		}
		if (next != null) {
			// onShow comes before getView because Form and GameCanvas build their views there. A
			// null view, as from AlertScreen, is never passed to the activity.
			next.setDisplay(display);
			next.onShow(display.context);
			view = next.getView();	
		}
		if (view != null) {
			((PipActivity)AppContext.activity).setDisplayable(next);
		}
	}
}
