/*
 * Shows a label and a value in two text views inflated from a layout. attach builds the views, and
 * the setters afterwards only store text and let run copy it over.
 */
package javax.midp.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetix.android.R;

import javax.midp.app.AppContext;

/**
 * run copies the value and label into the views. It is posted through the context's handler
 * instead of being called directly.
 */
public class StringItem extends Item implements Runnable {

    private String value;
    private TextView labelView;
    private TextView valueView;
    private View view;
    private int flags;
    private AppContext context;

    public StringItem(String label, String value) {
        this(label, value, 0);
    }

    public StringItem(String label, String value, int flags) {
        // Goes through the overridden setLabel, but labelView is still null here, so nothing is
        // posted and the still-null context is not touched.
        setLabel(label);
        this.value = value;
        this.flags = flags;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        if (labelView != null)
            context.getHandler().post(this);
    }

    @Override
    public void attach(AppContext context, ViewGroup layout) {
        this.context = context;
        view = context.getInflater().inflate(R.layout.midpstringitem);
        valueView = (TextView) view.findViewById(R.id.midpstringitem_value);
        labelView = (TextView) view.findViewById(R.id.midpstringitem_label);

        // Text stored by the setters before attach is shown here, because those setters post
        // nothing until the views exist.
        valueView.setText(value);
        labelView.setText(getLabel());

        AppContext.ViewHelper.apply(valueView);
        AppContext.ViewHelper.apply(labelView);
    }

    public void setValue(String value) {
        this.value = value;
        if (valueView != null) {
            context.getHandler().post(this);
        }
    }

	@Override
    public void run() {
        if (valueView != null) {
            valueView.setText(value);
        }
        if (labelView != null)
            labelView.setText(getLabel());
    }

}
