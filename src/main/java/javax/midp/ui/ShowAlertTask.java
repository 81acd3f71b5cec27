/*
 * Runnable that creates the alert's dialog and shows it, and on dismiss tells Display to stop
 * treating the alert as current.
 */
package javax.midp.ui;

import android.content.DialogInterface;

class ShowAlertTask implements Runnable, DialogInterface.OnDismissListener {
	private final Display display;

	private final AlertScreen alert;

	ShowAlertTask(Display display, AlertScreen alert) {
		this.display = display;
		this.alert = alert;
	}

	@Override
	public void run() {
		// onShow must run first, since getDialog is null until onShow creates the dialog.
		alert.onShow(this.display.context);
		alert.getDialog().setOnDismissListener(this);
		alert.getDialog().show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		display.alertDismissed(alert);
	}
}
