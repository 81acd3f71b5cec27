/*
 * A labelled Item that hands rendering, attaching and selection state to a radio or check list
 * built from the given strings and images. The type check runs before the list is created, so the
 * public constructor throws IllegalArgumentException for any type other than 1, 2 or 4.
 */
package javax.midp.ui;

import android.view.View;
import android.view.ViewGroup;

import com.tordetix.android.ui.CheckList;
import com.tordetix.android.ui.OptionBase;
import com.tordetix.android.ui.RadioList;

import javax.midp.app.AppContext;

/**
 * Delegates to a RadioList for type 1 or 4 (a single choice either way) or a CheckList for type 2.
 * Any other type leaves options null, so the delegating methods need type 1, 2 or 4.
 */
public class ChoiceGroup extends Item implements Selectable {
	int choiceType;

	private OptionBase options;

	public ChoiceGroup(String label, int ctype, String[] stringElements,
			Image[] imageElements) {
		this(label, ctype, stringElements, imageElements, true);
	}

	/**
	 * Passing checkType false skips the type check. The public constructor always passes true.
	 */
	ChoiceGroup(String label, int ctype, String[] stringElements,
			Image[] imageElements, boolean checkType) {
		super(label);
		setChoiceType(ctype, checkType);
		switch (ctype) {
		case 1:
		case 4:
			options = new RadioList(label, stringElements, imageElements);
			break;
		case 2:
			options = new CheckList(label, stringElements, imageElements);
			break;
		default:
			break;
		}
	}

	@Override
	public int readStates(boolean[] states) {
		return options.readStates(states);
	}

	@Override
	public View getView() {
		return options.getView();
	}

	/**
	 * Throws only when checkType is set. The field is written either way.
	 */
	void setChoiceType(int ctype, boolean checkType) {
		if (checkType && ctype != 4 && ctype != 2
				&& ctype != 1) {
			throw new IllegalArgumentException("Illegal choice type");
		}

		this.choiceType = ctype;
	}

	@Override
	public void attach(AppContext context, ViewGroup layout) {
		options.attach(context, layout);
	}

	@Override
	public int getCount() {
		return options.getCount();
	}

	@Override
	public void setStates(boolean[] states) {
		options.setStates(states);
	}

}
