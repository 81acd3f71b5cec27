/*
 * Runnable that adds the owning widget's EditText to the canvas layout; TextInputWidget.addInput
 * posts it to the activity on first show.
 */
package com.tordetix.widget;

import com.tordetix.sanguo.SanguoCanvas;

class AddViewTask implements Runnable {
	final TextInputWidget owner ;

	AddViewTask(TextInputWidget owner) {
		this.owner = owner ;
	}

	@Override
	public void run() {
		SanguoCanvas.instance.getLayout().addView(owner.input);
	}
}
