/*
 * Click handler for one Form command button. It forwards the command to the form's listener, which
 * must already be set.
 */
package javax.midp.ui;

import android.view.View;

class FormCommandListener implements View.OnClickListener {
	private final Form form;

	private final Command command;

	FormCommandListener(Form form, Command command) {
		this.form = form;
		this.command = command;
	}

	@Override
	public void onClick(View view) {
		boolean send = true;
		// On the "发送聊天" form, "发送" is dropped while item 0 is empty. Item 0 must be a TextField.
		if ("发送聊天".equals(form.title) && "发送".equals(command.getLabel())) {
			TextField tf = (TextField) form.formItems.get(0);
			if (tf.getText() == null || tf.getText().length() == 0) {
				send = false;
			}
		}
		if (send) {
			form.commandListener.commandAction(//
					command, form);
		}
	}

}
