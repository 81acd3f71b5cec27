package com.tordetix.widget;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.tordetix.android.PipActivity;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;

import javax.midp.app.AppContext;

/**
 * Widget backed by an Android {@link EditText} that is overlaid on the game
 * canvas and kept in place as the widget moves or resizes.
 */
public class TextInputWidget extends Widget {
	/** Whether the EditText has been added to the layout. */
	boolean added;
	/**
	 * The EditText exists from construction but is added to the layout only when first shown (see
	 * ShowInputTask).
	 */
	EditText input = new EditText(AppContext.context);
	AbsoluteLayout.LayoutParams layoutParams;

	/**
	 * Constructs a text input widget for the UI layout.
	 *
	 * @param vm the VM instance owning this widget
	 * @param type widget type identifier
	 * @param par parameter array from VM
	 * @param name widget name identifier
	 */
	public TextInputWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
		// Height follows the game font. state[6], state[15] and state[16] all start at that
		// height.
		state[6] = NetworkTask.font.getHeight();
		state[16] = state[6] ;
		state[15] = state[6] ;
		// Layout params start 10 wide at (0,0) until position or size calls change them.
		layoutParams = new AbsoluteLayout.LayoutParams(10, state[6], 0, 0);
		input.setLayoutParams(layoutParams);
		// Hidden until setActive posts a ShowInputTask.
		input.setVisibility(View.INVISIBLE);
	}

	/**
	 * Adds the EditText view to the Android UI layout.
	 */
	final void addInput() {
		PipActivity activity = (PipActivity)AppContext.activity ;
		// Android views may only be changed on the UI thread, so adding is posted there.
		activity.post( new AddViewTask(this));
	}

	/**
	 * Removes the EditText view from the Android UI layout.
	 */
	private void removeInput() {
		// Cleared at once so a later setActive adds the view again.
		added = false;
		PipActivity activity = (PipActivity)AppContext.activity ;
		activity.post( new RemoveViewTask(this));
	}

	/**
	 * Creates a copy of this text input widget.
	 *
	 * @param vm the VM instance
	 * @return copied TextInputWidget
	 */
	@Override
	public Widget copy(GameVm vm) {
		// The copy gets its own EditText with only the text carried over. It is not in the layout
		// until activated.
		TextInputWidget copy = new TextInputWidget(vm, 0, cloneState(), label);
		copy.input.setText(input.getText());
		return copy;
	}

	/**
	 * Gets the current text content from the EditText.
	 *
	 * @return current input text
	 */
	public String getText() {
		return input.getText().toString();
	}

	/**
	 * Sets the widget position and updates layout parameters.
	 *
	 * @param x X position
	 * @param y Y position
	 */
	@Override
	public void setPosition(int x, int y) {
		super.setPosition(x,y);
		// Read after the super call so state[7] and state[8] hold the updated position.
		layoutParams.x = state[7];
		layoutParams.y = state[8];
	}

	/**
	 * Sets the widget bounds and updates layout parameters.
	 *
	 * @param x X position
	 * @param y Y position
	 * @param width width dimension
	 * @param height height dimension
	 */
	@Override
	public void setBounds(int x,int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		layoutParams.width = width;
		layoutParams.height = height;
	}

	/**
	 * Sets the text content of the EditText.
	 *
	 * @param text text to display
	 */
	public void setText(String text)
	{
		input.setText(text);
	}

	/**
	 * Activates or deactivates this widget and shows or hides the EditText.
	 *
	 * @param enabled true to activate, false to deactivate
	 */
	@Override
	public void setActive(boolean enabled) {
		super.setActive(enabled);
		PipActivity activity = (PipActivity)AppContext.activity ;
		// Visibility is changed on the UI thread; the first call also adds the view.
		activity.post( new ShowInputTask(this, enabled));
	}

	/**
	 * Gets the current cursor position in the text content.
	 *
	 * @return selection start of the EditText
	 */
	public int getCursorPosition() {
		return input.getSelectionStart();
	}

	/**
	 * Sets the widget size and updates layout parameters.
	 *
	 * @param width width dimension
	 * @param height height dimension
	 */
	@Override
	public void setSize(int width, int height) {
		super.setSize(width,height);
		layoutParams.width = width;
		layoutParams.height = height;
	}

	/**
	 * Unregisters the widget and removes the EditText from the layout.
	 */
	@Override
	public void unregister() {
		super.unregister();
		removeInput();
	}

	/**
	 * Translates the widget position and updates layout parameters.
	 *
	 * @param deltaX delta to add to X position
	 * @param deltaY delta to add to Y position
	 */
	@Override
	public void translate(int deltaX, int deltaY) {
		super.translate(deltaX, deltaY);
		layoutParams.x = state[7];
		// Read after the super call so the params follow the translated position.
		layoutParams.y = state[8];
	}
}
