/*
 * Declares the single paint call that drawable widgets implement to render themselves.
 */
package com.tordetix.widget;

public interface Drawable {
	public abstract void paint();
}
