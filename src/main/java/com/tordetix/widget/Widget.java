/*
 * Base widget that wraps an int[] state array, which the script engine also holds, indexed by
 * fixed slots for position, size, margins, offsets and op ids. The constructor fills default
 * maxima, assigns an id, registers the widget with its GameVm, and stores and pins the array in
 * the engine; unregister releases that slot. Position is kept both relative (POS) and absolute
 * (ABS, summed over the parent chain), and getRect intersects the box with each ancestor's.
 * requestUpdate flags the enclosing Panel so its next event-4 lists are rebuilt. copy registers a
 * duplicate with a new state array.
 */
package com.tordetix.widget;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import javax.midp.ui.Font;

public class Widget {

	/**
	 * Only this widget's slots move; children's absolute slots are not touched here.
	 */
	public void translate(int dx, int dy) {
		this.state[INDEX_POS_X] += dx;
		state[INDEX_POS_Y] += dy;
		state[INDEX_ABS_X] += dx;
		state[INDEX_ABS_Y] += dy;
	}

	public Widget(GameVm context, int layer, int[] state, String label) {
		this.state = state;
		this.label = label;
		this.context = context;
		// 0 in a max slot means no limit and is stored as Integer.MAX_VALUE, so caps such as
		// measureHeight's never bind.
		if (state[INDEX_MAX_WIDTH] == 0) {
			state[INDEX_MAX_WIDTH] = Integer.MAX_VALUE;
		}
		if (state[INDEX_MAX_HEIGHT] == 0) {
			state[INDEX_MAX_HEIGHT] = Integer.MAX_VALUE;
		}
		// Every construction, each copy included, takes a new id and a new engine slot.
		state[INDEX_WIDGET_ID] = idGenerator.nextId();
		this.context.addObject(this);
		// These writes happen before the array is stored in the engine, and INDEX_VM_REF is
		// written last.
		state[INDEX_INITIAL_POSITION] = state[0];
		// hand the state array to the engine and keep its reference
		synchronized (this.context.engine) {
			state[INDEX_VM_REF] = this.context.engine.pinObject(this.context.engine.storeObject(state));
		}

	}

	public void setMargins(int top, int bottom, int left, int right) {
		state[INDEX_MARGIN_TOP] = top;
		state[INDEX_MARGIN_BOTTOM] = bottom;
		state[INDEX_MARGIN_LEFT] = left;
		state[INDEX_MARGIN_RIGHT] = right;
	}

	public void setPreferredSize(int width, int height) {
		state[INDEX_PREF_WIDTH] = width;
		state[INDEX_PREF_HEIGHT] = height;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setEnabled(boolean flag) {
		disabled = !flag;
	}

	public void setVisible(boolean flag) {
		visible = flag;
		requestUpdate();
	}

	public void setReportsEvents(boolean status) {
		reportsEvents = status;
	}

	public void setAutoPaint(boolean autoPaint) {
		this.autoPaint = autoPaint;
	}

	public void setSize(int width, int height) {
		state[INDEX_WIDTH] = width;
		state[INDEX_HEIGHT] = height;
	}

	/**
	 * Returns the nearest ancestor that is a Panel, never this widget itself, or null if there is
	 * none.
	 */
	public Panel getScreen() {
		if (parent instanceof Panel) {
			return (Panel) parent;
		} else if (parent != null) {
			return parent.getScreen();
		} else {
			return null;
		}
	}

	public void setOffset(int offX, int offY) {
		offsetX = offX;
		offsetY = offY;
	}


	/**
	 * Absolute slots are summed from the parents' POS slots, so parents must be placed first. For
	 * example, pos 5 inside a parent at 20, whose own parent is at 100, gives 125.
	 */
	public void setPosition(int posX, int posY) {
		state[INDEX_POS_X] = posX;
		state[INDEX_POS_Y] = posY;
		state[INDEX_ABS_X] = getAbsoluteX();
		state[INDEX_ABS_Y] = getAbsoluteY();
	}

	public void setBounds(int x, int y, int width, int height) {
		setPosition(x, y);
		Panel screen = getScreen();
		// When this panel or its screen clips to the screen, width is cut at the right edge, so x
		// 200 with width 100 on a 240-wide screen becomes 40; otherwise width is capped at
		// Panel.maxWidth.
		if( (this instanceof Panel && ((Panel) this).clipsToScreen) || (screen != null && screen.clipsToScreen)) {
			if ( x + width > SanguoCanvas.screenWidth) {
				width = SanguoCanvas.screenWidth - x;
			}
		} else  if ( width > Panel.maxWidth) {
			width = Panel.maxWidth;
		}
		state[INDEX_WIDTH] = width;
		state[INDEX_HEIGHT] = height;
		// The op runs only while events are reported and an op id is set, and it receives the
		// adjusted width.
		if (reportsEvents && state[INDEX_SET_BOUNDS] != 0) {
			synchronized (context.engine) {
				context.engine.callOp(state[INDEX_SET_BOUNDS],
						new int[] { state[INDEX_VM_REF], x, y, width, height });
			}
		}
	}

	/**
	 * quad holds the eight values in argument order; copyTo duplicates it.
	 */
	public void setQuad(int column, int row, int columnSpan, int rowSpan, int marginTop, int marginBottom, int marginLeft, int marginRight) {
		quad = new int[8];
		quad[0] = column;
		quad[1] = row;
		quad[2] = columnSpan;
		quad[3] = rowSpan;
		quad[4] = marginTop;
		quad[5] = marginBottom;
		quad[6] = marginLeft;
		quad[7] = marginRight;
	}

	public void setActive(boolean status) {
		active = status;
		requestUpdate();
	}

	public void setFont(Font typeface) {
		font = typeface;
	}

	public int     layer;

	public int getAbsoluteX() {
		int absX = state[INDEX_POS_X];
		Widget ancestor = parent;
		while (ancestor != null) {
			absX += ancestor.state[INDEX_POS_X];
			ancestor = ancestor.parent;
		}
		return absX;
	}

	public void getRect(int[] result) {
		if (parent != null) {
			// Recursion reaches the root first, so parent.rect holds the parent's visible area
			// before this box is clipped to it. Each call overwrites the ancestors' rect buffers.
			parent.getRect(parent.rect);
			GameUtils.intersectRect(state[INDEX_ABS_X] + state[INDEX_OFFSET_X], state[INDEX_ABS_Y] + state[INDEX_OFFSET_Y], state[INDEX_WIDTH], state[INDEX_HEIGHT], parent.rect[0], parent.rect[1], parent.rect[2], parent.rect[3], result);
		} else {
			result[0] = state[INDEX_ABS_X] + state[INDEX_OFFSET_X];
			result[1] = state[INDEX_ABS_Y] + state[INDEX_OFFSET_Y];
			result[2] = state[INDEX_WIDTH];
			result[3] = state[INDEX_HEIGHT];
		}
	}

	/**
	 * True when any ancestor panel has overflowing set, as TextList's layout does when a page
	 * holds one line or more.
	 */
	public boolean hasScrollableAncestor() {
		LayoutPanel panel = parent;
		while (panel != null) {
			if (panel.overflowing) {
				return true;
			}
			panel = panel.parent;
		}
		return false;
	}


	public int getAbsoluteY() {
		int absY = state[INDEX_POS_Y];
		Widget ancestor = parent;
		while (ancestor != null) {
			absY += ancestor.state[INDEX_POS_Y];
			ancestor = ancestor.parent;
		}
		return absY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void unregister() {
		synchronized (context.engine) {
			// The engine slot is released only while the reference still resolves.
			if (context.engine.resolveValue(state[INDEX_VM_REF]) != null) {
				context.engine.releaseSlot(state[INDEX_VM_REF]);
			}
		}
	}

	/**
	 * Panels flag themselves; other widgets flag their screen, and nothing happens when they have
	 * none.
	 */
	public void requestUpdate() {
		if ( this instanceof Panel) {
			((Panel) this).needsUpdate = true;
		} else {
			Panel parent = getScreen();
			if( parent != null ) {
				parent.needsUpdate = true;
			}
		}
	}

	/**
	 * copyTo overwrites the empty label with the source's, so the copy ends with the same label.
	 */
	public Widget copy(final GameVm context) {
		final Widget widget = new Widget(context, 0, cloneState(), "");
		copyTo(widget);
		return widget;
	}

	int[] cloneState() {
		final int[] dest = new int[state.length];
		System.arraycopy(state, 0, dest, 0, dest.length);
		return dest;
	}

	/**
	 * parent, font and label are shared by reference, while quad gets its own array.
	 */
	void copyTo(final Widget widget) {
		widget.autoPaint = autoPaint;
		widget.parent = parent;
		widget.label = label;
		widget.disabled = disabled;
		widget.visible = visible;
		widget.focused = focused;
		widget.reportsEvents = reportsEvents;
		widget.offsetX = offsetX;
		widget.offsetY = offsetY;
		widget.active = active;
		widget.layer = layer;
		widget.font = font;
		if (quad != null) {
			widget.quad = new int[quad.length];
			System.arraycopy(quad, 0, widget.quad, 0, widget.quad.length);
		}
		widget.priority = priority;
		widget.group = group;
	}

	/**
	 * Builds len separate copies, each registered with the engine, and returns their state arrays
	 * rather than the widgets; len 0 gives an empty array.
	 */
	public static Object[] cloneArray(final GameVm context, final Widget widget, int len) {
		final Object[] array = new Object[len];
		for (int i = 0; i < len; i++) {
			final Widget copy = widget.copy(context);
			array[i] = copy.state;
		}
		return array;
	}

	public Font getFont() {
		return font;
	}

	public boolean isActive() {
		return active;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}
	public GameVm context;
	/**
	 * Output buffer for getRect, also read by children when they clip against this widget.
	 */
	public int[]        rect = new int[4];
	public LayoutPanel parent;
	public String      label;
	public boolean     reportsEvents = true;
	/**
	 * Shared with the engine after construction; all layout values live in it by slot index.
	 */
	public int[]       state;
	public Font        font = NetworkTask.font;
	boolean            autoPaint = true;
	public boolean     active = true;
	/**
	 * Drawing in these files uses the INDEX_OFFSET slots of state, not these fields.
	 */
	int                offsetX;
	int                offsetY;
	private boolean visible;
	boolean focused;
	boolean disabled;
	int[]   quad;
	int priority;
	int group;
	private static final GameUtils idGenerator = new GameUtils();
	private static final int INDEX_OFFSET_X = 31;
	private static final int INDEX_OFFSET_Y = 32;
	private static final int INDEX_WIDGET_ID = 29;
	private static final int INDEX_VM_REF = 33;
	private static final int INDEX_SET_BOUNDS = 26;
	private static final int INDEX_WIDTH = 5;
	private static final int INDEX_HEIGHT = 6;
	private static final int INDEX_MARGIN_TOP = 10;
	private static final int INDEX_MARGIN_BOTTOM = 12;
	private static final int INDEX_MARGIN_LEFT = 9;
	private static final int INDEX_MARGIN_RIGHT = 11;
	private static final int INDEX_ABS_X = 7;
	private static final int INDEX_ABS_Y = 8;
	private static final int INDEX_INITIAL_POSITION = 1;
	private static final int INDEX_POS_Y = 4;
	private static final int INDEX_POS_X = 3;
	private static final int INDEX_MAX_WIDTH = 13;
	private static final int INDEX_MAX_HEIGHT = 15;
	private static final int INDEX_PREF_WIDTH = 14;
	private static final int INDEX_PREF_HEIGHT = 16;
}
