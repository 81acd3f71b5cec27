/*
 * Shows a title label above a ListView of check boxes, one CheckBox per option, held in the
 * adapter. Options go in through insertOption, and addOption appends at position count. readStates
 * and setStates copy between the boxes' checked states and a boolean array indexed by position.
 * count tracks the adapter's item count and only insertOption changes it. All views are built at
 * construction from AppContext.context and AppContext.viewHost.
 */
package com.tordetix.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordetix.android.R;

import javax.midp.app.AppContext;
import javax.midp.ui.Image;

public class CheckList extends OptionBase {

	private AppContext host;
	private int count = 0;
	private int selectedIndex = -1;
	private ListView list = new ListView(AppContext.context);
	/**
	 * The layout id is passed on, but CheckAdapter's getView returns the boxes directly.
	 */
	private ArrayAdapter adapter = new CheckAdapter(this,AppContext.context,R.layout.textviewcontent);
	private LinearLayout layout;
	private TextView labelView;
	
	
	
	public CheckList(String title) {
		super(title);
		list.setAdapter(adapter);
		labelView = new TextView(AppContext.context);
		AppContext.viewHost.setLabel(labelView);
		layout = (LinearLayout) AppContext.viewHost.getView(R.layout.linearlayout);
		labelView.setText(title);
		layout.addView(labelView);
		layout.addView(list);
	}
	
	public CheckList(String title,String[] opts,Image[] images){
		this(title);
		for(int i=0;i<opts.length;++i){
			if(images==null){
				this.addOption(opts[i], null);
			}else{
				// A non-null images array needs at least opts.length entries, although
				// insertOption does not use the image.
				this.addOption(opts[i],images[i]);
			}
		}
	}

	public int addOption(String text, Image image) {
		insertOption(count, text, image);
		// insertOption has already incremented count, so the first option added returns 0.
		return count - 1;
	}

	@Override
	public int readStates(boolean[] states) {
		if(states==null){
			throw new NullPointerException();
		}
		
		// Longer arrays are allowed. With 3 options, an array of 5 and boxes 0 and 2 checked, it
		// becomes [true,false,true,false,false] and 2 is returned.
		if(states.length<count){
			throw new IllegalArgumentException();
		}
		
		int selectedCount = 0;
		for(int i=0;i<states.length;++i){
			states[i] = i<count? ((CheckBox)adapter.getItem(i)).isChecked() : false;
			if(states[i]){
				++selectedCount;
			}
		}
		
		return selectedCount;
	}

	@Override
	public View getView() {
		return layout;
	}

	public void insertOption(int index, String text, Image image) {
		//check parameter
		if(index<0 || index>count){
			throw new IndexOutOfBoundsException();
		}
		if(text==null){
			throw new NullPointerException();
		}
		
		CheckBox box = new CheckBox(AppContext.context);
		box.setText(text);
		// Inserting before existing options moves each later one up by one position.
		adapter.insert(box,index);
		++count;
		// Tells the ListView to redraw with the new box.
		adapter.notifyDataSetChanged();
	}

	public void setOptionSelected(int index, boolean select) {
		((CheckBox) adapter.getItem(index)).setChecked(select);
	}

	@Override
	public void attach(AppContext host, ViewGroup parent) {
		this.host = host;
		host.prepare();
		ViewHost viewHost = host.getViewHost();
		LinearLayout layout = (LinearLayout)viewHost.getView(viewHost.findId("layout.midpform"));
	}

	@Override
	public int getCount() {
		// Matches count, since only insertOption adds items.
		return adapter.getCount();
	}

	@Override
	public void setStates(boolean[] states) {
		if(states==null){
			throw new NullPointerException();
		}
		if(states.length<count){
			throw new NullPointerException();
		}

		// Each option takes its own flag.
		for(int i=0;i<count;++i){
			setOptionSelected(i, states[i]);
		}
	}

}
