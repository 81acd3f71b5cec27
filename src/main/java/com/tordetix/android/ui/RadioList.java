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
	private TextView	label3	= new TextView(AppContext.context);
	private LinearLayout	layout;
	
	private RadioButton getButton(int index){
		return (RadioButton)group.getChildAt(index);
	}
	/**
	 * arg2 may be null. Otherwise it needs an entry for every option in arg1.
	 */
	public RadioList(String arg0, String[] arg1, Image[] arg2) {
		this(arg0);
		for (int i = 0; i < arg1.length; ++i) {
			if (arg2 == null) {
				addOption(arg1[i], null);
			} else {
				addOption(arg1[i], arg2[i]);
			}
		}
	}

	public RadioList(String arg0) {
		super(arg0);
		label3.setText(arg0);
		AppContext.viewHost.setLabel(label3);
		layout = (LinearLayout) AppContext.viewHost.getView(R.layout.linearlayout);
		layout.addView(label3);
		layout.addView(group);
	}

	public int addOption(String arg0, Image arg1) {
		insertOption(group.getChildCount(), arg0, arg1);
		// Position of the option just appended, e.g. 2 after the third one.
		return group.getChildCount() - 1;
	}

	@Override
	public int readStates(boolean[] selote) {
		// The checked button's position, or -1 when none is checked. Every entry is written, so
		// at most one is true, and the count of checked options is returned.
		int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		for (int i = 0; i < selote.length; ++i) {
			selote[i] = i == checked;
		}
		return checked < 0 ? 0 : 1;
	}

	@Override
	public View getView() {
		return layout;
	}

	public void insertOption(int arg0, String arg1, Image arg2) {
		// check parameter
		if (arg0 < 0 || arg0 > group.getChildCount()) {
			throw new IndexOutOfBoundsException();
		}
		if (arg1 == null) {
			throw new NullPointerException();
		}

		// the button id is its position at the time it was added
		RadioButton button = new RadioButton(AppContext.context);
		button.setId(group.getChildCount());
		button.setText(arg1);
		group.addView(button, arg0, new LinearLayout.LayoutParams(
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
	public void attach(AppContext arg0, ViewGroup arg1) {
		this.host = arg0;
		host.prepare();
		LinearLayout layout = (LinearLayout) host.getViewHost().getView(R.layout.midpform);
	}

	@Override
	public int getCount() {
		return group.getChildCount();
	}

	@Override
	public void setStates(boolean[] arg0) {
		int index = 0;
		for(;index<arg0.length;++index){
			if(arg0[index]){
				break;
			}
		}
		// nothing flagged: check the first option
		if(index>=arg0.length){
			index = 0;
		}
		
		// check takes a button id, not a position, so the button at index gives its id. Ids equal
		// positions only while options are appended at the end.
		if (index < group.getChildCount()) {
			setOptionSelected(index, true);
		}
	}

}
