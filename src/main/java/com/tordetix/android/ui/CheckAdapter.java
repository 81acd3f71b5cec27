/*
 * Adapter for CheckList whose items are the CheckBox views themselves; getView returns the stored
 * view and ignores convertView, so each row keeps its own check state.
 */
package com.tordetix.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class CheckAdapter extends ArrayAdapter {

	final CheckList owner;
	
	CheckAdapter(CheckList owner,Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.owner = owner;
	}

	// the items are the views themselves
	@Override
	public final View getView(int position, View convertView, ViewGroup parent){
		return (View)getItem(position);
	}
}
