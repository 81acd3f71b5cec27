/*
 * Editable text input with a label, built in attach as a form layout holding a TextView and an
 * EditText made by createEditText. Before attach the text lives in defaultText. After attach,
 * getText reads the EditText, and setText and setLabel post their view updates to the context's
 * handler.
 */
package javax.midp.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetix.android.R;

import javax.midp.app.AppContext;

public class TextField extends Item implements Runnable {

    /**
     * Shadows Item's label: the constructor never calls super(label), so Item's copy stays null
     * and getLabel is overridden to return this one.
     */
    private String label;
    private String defaultText;
    private int maxSize;
    private int constraints;
    private EditText editText;
    private TextView labelView;
    private View view;
    private AppContext context;

    public TextField(String label, String defaultText, int maxSize, int constraints) {
        this.label = label;
        this.defaultText = defaultText;
        this.maxSize = maxSize;
        this.constraints = constraints;
    }

    // a type of 65536 makes a password field
    public static EditText createEditText (int type, Context ctx) {
        ArrowKeyMovementMethod mt = new ArrowKeyMovementMethod();
        TransformationMethod tf;
        // Only the exact value 65536 selects password mode; any other value, including 65536
        // combined with other bits, gives a plain single-line field.
        if (type == 65536) {
            tf = new PasswordTransformationMethod ();
        } else {
            tf = new SingleLineTransformationMethod ();
        }
        
        EditText ret = new EditText(ctx);
        ret.setMovementMethod(mt);
        ret.setTransformationMethod(tf);
        
        if (type == 65536) {
            ret.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return ret;
    }
    
    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
        if (labelView != null)
            context.getHandler().post(this);
    }

    @Override
    public void attach(AppContext context, ViewGroup altLayout) {
        this.context = context;

        Activity ctx = context.getActivity();
        LinearLayout layout = (LinearLayout) context.getInflater().inflate(R.layout.midpform);

        labelView = new TextView(ctx);
       AppContext.ViewHelper.apply (labelView);
        
        editText = createEditText(constraints, ctx);
        AppContext.ViewHelper.apply(editText);

        editText.setFocusable(true);
        // Set before the setText below, so a default text longer than maxSize is cut to maxSize
        // characters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                maxSize) });

        labelView.setText(label);
        editText.setText(this.defaultText);

        layout.addView(labelView);
        layout.addView(editText);
        
        this.view = layout;
        
        layout.setPadding(0, 0, 0, 10);
    }

    public String getText() {
        // Before attach, the last text given to the constructor or to setText is returned.
        if (editText != null)
            return editText.getText().toString();
        else
            return defaultText;
    }

    public void setText(final String s) {
        this.defaultText = s;
        // Scripts call this from the game thread, so the view is changed on the UI thread.
        if (editText != null) {
            context.getHandler().post(new Runnable() {
                public void run() {
                    editText.setText(s);
                }
            });
        }
        // The text is logged masked only when constraints is exactly 65536, the same case that
        // createEditText treats as a password.
        Log.d("", "TextField.setString(" + (constraints == 65536 ? "***" : s) + ")");
    }

    @Override
    public String getLabel () {
        return label;
    }

    public int getCaretPosition() {
        // Needs attach first, since editText is null until then.
        return editText.getSelectionStart();
    }
	@Override
	public void run() {
		 // setLabel posts this only once labelView exists.
		 labelView.setText(label);
	}

}
