/*
 * Base for everything Display can make current. It keeps the command list, the listener that
 * button handlers call, the attached display and the screen shown before it. Subclasses build
 * their view in onShow and return it from getView.
 */
package javax.midp.ui;

import android.view.View;

import com.tordetix.android.PipActivity;

import java.util.Iterator;
import java.util.Vector;

import javax.midp.app.AppContext;

public abstract class Displayable {
	/**
	 * Commands in add order, except that AlertScreen inserts them by priority. getItems returns
	 * this same Vector.
	 */
	Vector items = new Vector();

	protected CommandListener commandListener;

	private Display display;

	/**
	 * Set by Display.setCurrent to the screen this one replaced.
	 */
	Displayable previous;

	private void removeItem(Command command, Display display) {

	}

	private void addItem(Command command, Display display) {

	}

	private void removeItems(Display display) {
		for (Iterator it = items.iterator(); it.hasNext();) {
			Command cmd = (Command) it.next();
			removeItem(cmd, display);
		}
	}

	public void addCommand(Command command) {
		items.addElement(command);
		if (display != null) {
			addItem(command, display);
		}
	}

	public void setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
	}

	/**
	 * SetCurrentTask calls this with null for the outgoing screen and with the display for the
	 * incoming one.
	 */
	public void setDisplay(Display display) {
		if (this.display != null) {
			removeItems(this.display);
		}
		this.display = display;
		if (display != null) {
			addItems(display);
		}
	}

	public abstract void onShow(AppContext context);

	public void addItems(Display display) {
		for (Iterator it = items.iterator(); it.hasNext();) {
			Command command = (Command) it.next();
			addItem(command, display);
		}
	}
	
	public abstract View getView();

	public Vector getItems() {
		return items;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}
	
	public int getWidth() {
		return PipActivity.screenWidth;
	}
	
	public int getHeight() {
		return PipActivity.screenHeight;
	}
	
	/**
	 * Needs getView to return a view. AlertScreen always returns null, and a Form returns null
	 * before its first onShow.
	 */
	public boolean isShown() {
		return this.getView().isShown();
	}
}
