/*
 * Common base for form items that hold a list of selectable options.
 */
package com.tordetix.android.ui;

import javax.midp.ui.Item;
import javax.midp.ui.Selectable;

public abstract class OptionBase extends Item implements Selectable {

	protected OptionBase(String label) {
		super(label);
	}

}
