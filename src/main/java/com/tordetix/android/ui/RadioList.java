package com.tordetix.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordetix.android.R;

import javax.midp.app.AppContext;
import javax.midp.ui.Image;

/**
 * Single-choice list shown as a label above a RadioGroup. The first option added is checked
 * automatically.
 */
public class RadioList extends OptionBase {

	private AppContext	host;
	private RadioGroup	group	= new RadioGroup(AppContext.context);
	private TextView	labelView	= new TextView(AppContext.context);
	private LinearLayout	layout;
	
	private RadioButton getButton(int index){
		return (RadioButton)group.getChildAt(index);
	}
	/**
	 * images may be null. Otherwise it needs an entry for every option in texts.
	 */
	public RadioList(String title, String[] texts, Image[] images) {
		this(title);
		for (int i = 0; i < texts.length; ++i) {
			if (images == null) {
				addOption(texts[i], null);
			} else {
				addOption(texts[i], images[i]);
			}
		}
	}

	public RadioList(String title) {
		super(title);
		labelView.setText(title);
		AppContext.viewHost.setLabel(labelView);
		layout = (LinearLayout) AppContext.viewHost.getView(R.layout.linearlayout);
		layout.addView(labelView);
		layout.addView(group);
	}

	public int addOption(String text, Image image) {
		insertOption(group.getChildCount(), text, image);
		// Position of the option just appended, e.g. 2 after the third one.
		return group.getChildCount() - 1;
	}

	@Override
	public int readStates(boolean[] states) {
		// The checked button's position, or -1 when none is checked. Every entry is written, so
		// at most one is true, and the count of checked options is returned.
		int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		for (int i = 0; i < states.length; ++i) {
			states[i] = i == checked;
		}
		return checked < 0 ? 0 : 1;
	}

	@Override
	public View getView() {
		return layout;
	}

	public void insertOption(int index, String text, Image image) {
		// check parameter
		if (index < 0 || index > group.getChildCount()) {
			throw new IndexOutOfBoundsException();
		}
		if (text == null) {
			throw new NullPointerException();
		}

		// the button id is its position at the time it was added
		RadioButton button = new RadioButton(AppContext.context);
		button.setId(group.getChildCount());
		button.setText(text);
		group.addView(button, index, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		AppContext.viewHost.setLabel(button);
		// The first option is checked, so the group starts with one option checked.
		if (group.getChildCount() == 1) {
			setOptionSelected(0, true);
		}
	}

	public void setOptionSelected(int index, boolean selected) {
		// Passing false changes nothing. A radio group only moves the check to another button.
		if (selected) {
			group.check(getButton(index).getId());
		}
	}

	@Override
	public void attach(AppContext host, ViewGroup parent) {
		this.host = host;
		host.prepare();
		LinearLayout layout = (LinearLayout) host.getViewHost().getView(R.layout.midpform);
	}

	@Override
	public int getCount() {
		return group.getChildCount();
	}

	@Override
	public void setStates(boolean[] states) {
		int index = 0;
		for(;index<states.length;++index){
			if(states[index]){
				break;
			}
		}
		// nothing flagged: check the first option
		if(index>=states.length){
			index = 0;
		}
		
		// check takes a button id, not a position, so the button at index gives its id. Ids equal
		// positions only while options are appended at the end.
		if (index < group.getChildCount()) {
			setOptionSelected(index, true);
		}
	}

}
