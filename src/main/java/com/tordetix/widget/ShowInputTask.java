package com.tordetix.widget;

import android.view.View;

class ShowInputTask implements Runnable {
	final TextInputWidget owner ;
	final boolean visible ;

	ShowInputTask(TextInputWidget owner, boolean visible) {
		this.owner = owner ;
		this.visible = visible ;
	}

	@Override
	public void run() {
		// the EditText is added to the layout on first use
		if ( !owner.added ) {
			owner.addInput() ;
			owner.added = true ;
		}
		owner.input.setVisibility(visible ? View.VISIBLE : View.INVISIBLE) ;
	}
}
