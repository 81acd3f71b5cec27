package javax.midp.ui;

/**
 * The kind of an alert, given to AlertScreen's constructor.
 */
public class CommandList {
	public static final CommandList INFO = new CommandList();
}
