/*
 * Operations the option lists call on their host: posting a Runnable, resolving ids and views, and
 * handing over label views.
 */
package com.tordetix.android.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public interface ViewHost {
	void post(Runnable action);
	Handler getHandler();
	int findId(String name);
	View getView(int id);
	void setLabel(TextView label);
}
