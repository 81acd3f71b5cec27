package javax.midp.ui;

/**
 * The kind of an alert, given to AlertScreen's constructor.
 */
public class AlertType {
	public static final AlertType INFO = new AlertType();
}
