/*
 * Reads and sets per-option selection flags as boolean arrays, with a count.
 */
package javax.midp.ui;

public interface Selectable{
	
	public int readStates(boolean[] states);
	
	public int getCount();

	public void setStates(boolean[] states);

}
