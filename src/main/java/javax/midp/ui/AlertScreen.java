/*
 * Wraps an Android AlertDialog. The constructor fills a builder with title, message and icon,
 * commands become its buttons, and onShow creates the dialog that ShowAlertTask then shows.
 * Commands added after onShow only reach a dialog created by a later onShow.
 */
package javax.midp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import javax.midp.app.AppContext;

public class AlertScreen extends Screen {
	private long timeout = 3000;

	private String title;

	private String message;

	private Image icon;

	private AlertType type;

	private AlertDialog.Builder builder;

	private AlertDialog dialog;

	private Thread owner = Thread.currentThread();

	public AlertScreen(String title, String message, Image icon,
			AlertType type) {
		this.title = title;
		this.message = message;
		this.icon = icon;
		this.type = type;
		this.builder = new AlertDialog.Builder(AppContext.activity);
		if (this.title != null)
			builder.setTitle(this.title);
		if (message != null)
			builder.setMessage(message);
		if (icon != null)
			builder.setIcon(new BitmapDrawable(icon.getBitmap()));
		builder.setCancelable(true);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Keeps items sorted by ascending priority: a command goes before the first one with a higher
	 * priority, so ties keep insertion order. E.g. priorities [1,3] plus a 2 give [1,2,3].
	 */
	@Override
	public void addCommand(Command command) {
		boolean inserted = false;
		for (int i = 0; i < items.size(); i++) {
			if (((Command) items.elementAt(i)).getPriority() > command
					.getPriority()) {
				items.insertElementAt(command, i);
				inserted = true;
				break;
			}
		}

		if (!inserted) {
			items.addElement(command);
		}

		// Types 1 to 3 fill the negative button and all others the positive one. The builder holds
		// one of each, so a later command of the same kind replaces the earlier button.
		switch (command.getCommandType()) {
		case 1:
		case 2:
		case 3:
			builder.setNegativeButton(command.getLabel(),
					new NegativeButtonListener(this, command));
			break;
		default:
			builder.setPositiveButton(command.getLabel(),
					new PositiveButtonListener(this, command));
			break;
		}
	}

	/**
	 * SetCurrentTask never hands a null view to the activity, so an alert appears only as a
	 * dialog.
	 */
	@Override
	public View getView() {
		return null;
	}

	@Override
	public void onShow(AppContext context) {
		dialog = builder.create();
	}

	/**
	 * null until onShow has run.
	 */
	public Dialog getDialog() {
		return this.dialog;
	}

}
