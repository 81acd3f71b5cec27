/*
 * Runnable that removes the owning widget's EditText from the canvas layout; TextInputWidget posts
 * it to the activity when the widget unregisters.
 */
package com.tordetix.widget;

import com.tordetix.sanguo.SanguoCanvas;

class RemoveViewTask implements Runnable {
	final TextInputWidget owner ;

	RemoveViewTask(TextInputWidget owner) {
		this.owner = owner ;
	}

	@Override
	public void run() {
		SanguoCanvas.instance.getLayout().removeView(owner.input);
	}
}
