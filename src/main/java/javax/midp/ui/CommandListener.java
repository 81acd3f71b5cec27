/*
 * Callback told which command was chosen and on which displayable.
 */
package javax.midp.ui;

public interface CommandListener {
	void commandAction(Command command, Displayable displayable);
}
