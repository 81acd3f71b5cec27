/*
 * Abstract Displayable subtype that adds no members of its own.
 */
package javax.midp.ui;

public abstract class Screen extends Displayable {
}
