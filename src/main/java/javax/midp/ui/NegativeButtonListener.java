/*
 * Dialog button handler that passes its command and the alert to the alert's command listener. The
 * listener must be set before a click.
 */
package javax.midp.ui;

import android.content.DialogInterface;

class NegativeButtonListener implements DialogInterface.OnClickListener {
	private final AlertScreen owner;

	private final Command command;

	NegativeButtonListener(AlertScreen owner, Command command) {
		this.owner = owner;
		this.command = command;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.commandListener.commandAction(command, owner);
	}
}
