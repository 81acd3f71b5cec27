/*
 * Abstract base for form items: it holds a label, and each subclass creates its view in attach,
 * after which getView returns that view.
 */
package javax.midp.ui;

import android.view.View;
import android.view.ViewGroup;

import javax.midp.app.AppContext;

public abstract class Item {

    private String label;

    protected Item() {
    }

    protected Item(String label) {
        this.label = label;
    }

    public abstract View getView();

    public void setLabel(String label) {
        this.label = label;
    }

    public abstract void attach(AppContext context, ViewGroup layout);

    public String getLabel() {
        return label;
    }

}
