/*
 * Holds a label, type and priority for a user action. AlertScreen orders commands by ascending
 * priority and turns types 1 to 3 into negative dialog buttons.
 */
package javax.midp.ui;

public class Command {
	private String label;

	private String longLabel;

	private int commandType;

	private int priority;

	public Command(String label, int commandType, int priority) {
		this(label, null, commandType, priority);
	}

	public Command(String label, String longLabel, int commandType, int priority) {
		this.label = label;
		this.longLabel = longLabel;
		this.commandType = commandType;
		this.priority = priority;
	}

	public int getCommandType() {
		return commandType;
	}

	public String getLabel() {
		return label;
	}

	public int getPriority() {
		return priority;
	}
}
