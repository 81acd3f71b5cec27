package com.tordetix.widget;

import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import java.util.Vector;

/**
 * Gathers event targets into one array slot per event id and passes them to the script exports.
 */
public class Panel extends LayoutPanel {

	public Panel(GameVm context, int left, int[] right, boolean grid, String title) {
		super(context, left, right, title);
		modal = grid;
	}

	private void collectEvents(int activeEvent, int duration, Vector elements, Vector options, Vector projectiles) {
		// For event 4, the long-click and own entries get flag 0. The double-click entry is added
		// after the collected items and gets flag 2.
		if (activeEvent == 4 && (state[INDEX_LONG_CLICK] > 0)) {
			elements.addElement(this);
			options.addElement(new Integer(state[INDEX_LONG_CLICK]));
			projectiles.addElement(new Integer(0));
		}
		// The panel's own entry is added only when its id is nonzero and the panel is active.
		if (duration != 0 && active) {
			elements.addElement(this);
			options.addElement(new Integer(duration));
			if (activeEvent == 4) {
				projectiles.addElement(new Integer(0));
			}
		}
		collectTargets(activeEvent, elements, options, projectiles);
		if (activeEvent == 4 && state[INDEX_DOUBLE_CLICK] > 0) {
			elements.addElement(this);
			options.addElement(new Integer(state[INDEX_DOUBLE_CLICK]));
			projectiles.addElement(new Integer(2));
		}
	}

	/**
	 * Adds the widget and then each ancestor that has a click id, innermost first.
	 */
	private void collectClickTargets(Widget active, Vector source, Vector projectiles) {
		if (active != null) {
			if (active.state[INDEX_CLICK_ID] > 0) { 
				source.addElement(active);
				projectiles.addElement(new Integer(active.state[INDEX_CLICK_ID]));
			}
			if ( active.parent != null) {
				collectClickTargets(active.parent, source, projectiles);
			}
		}
	}

	/**
	 * activate is 0 when focus is gained and 1 when lost. The op receives the reference, this flag
	 * and four zeros.
	 */
	private void notifyFocus(Widget active, boolean z) {
		active.focused = z;
		int activate = 0;
		if (!z) {
			activate = 1;
		}
		if (active.state[INDEX_FOCUS_OP] != 0) {
			synchronized (context.engine) {
				context.engine.callOp(
						active.state[INDEX_FOCUS_OP],
						new int[] { active.state[INDEX_VM_REF], activate, 0, 0, 0, 0 });
			}
		}
	}

	public GameVm getContext() {
		return context;
	}

	public boolean isModal() {
		return modal;
	}

	public void markForUpdate() {
		this.needsUpdate = true;
	}

	/**
	 * muliplier is eventId - 1. Its three arrays are replaced with arrays of elements.size().
	 * flags is rebuilt only for event 4, and projectiles is read only then.
	 */
	public void storeChildren(int activeEvent, Vector elements, Vector options, Vector projectiles, int muliplier) {
		int size = elements.size();
		childRefs[muliplier] = new Object[size];
		childStates[muliplier] = new Object[size];
		childValues[muliplier] = new int[size];
		BeamVm engine = context.getEngine();
		if (activeEvent == 4) {
			flags = new int[size];
		}
		synchronized (engine) {
			for (int i = 0; i < size; i++){
				final Widget active = (Widget) elements.elementAt(i);
				childRefs[muliplier][i] = active;
				childStates[muliplier][i] = active.state;
				childValues[muliplier][i] = ((Integer) options.elementAt(i)).intValue();
				if (activeEvent == 4) {
					flags[i] = ((Integer) projectiles.elementAt(i)).intValue();
				}
			}
		}
	}

	public void fireEvent(int eventId, boolean longPress) {
		final Vector source = new Vector();
		final Vector children = new Vector();
		final Vector childMeta = new Vector();
		String op = null;
		int delay = 0;
		int multiplier = eventId -1;
		switch(eventId) {
			case 1:
				op = enterEvent;
				delay = state[INDEX_ENTER_ID];
				break;
			case 2:
				op = exitEvent;
				delay = state[INDEX_EXIT_ID];
				break;
			case 3:
				// This is read as (longPress && !tappable) || !active, and either case ends the
				// event.
				if (longPress && !tappable || !active) {
					return;
				}
				op = clickEvent;
				delay = state[INDEX_CLICK_ID];
				collectClickTargets(activeChild, source, children);
				storeChildren(eventId, source, children, childMeta, multiplier);
				break;
			case 4:
				if (!active) {
					return;
				}
				// A fixed panel runs prepare and leaves op null, so nothing is exported.
				if (fixed) {
					prepare();
					break;
				}
				op = dragEvent;
				delay = state[INDEX_MOVE_ID];
				break;
			default:
				break;
		}
		// Move targets are rebuilt only while needsUpdate is set. Enter and exit targets are
		// rebuilt on every call, and click targets were stored above.
		if (eventId == 4 && needsUpdate) {
			collectEvents(eventId, delay, source, children, childMeta);
			storeChildren(eventId, source, children, childMeta, multiplier);
			needsUpdate = false;
		} else if (eventId == 1 || eventId == 2) {
			collectEvents(eventId, delay, source, children, childMeta);
			storeChildren(eventId, source, children, childMeta, multiplier);
		}
		if (op == null) {
			return;
		}
		final BeamVm engine = context.engine;
		final int childCount = this.children.size();
		// Without children the export gets only this panel's reference. With children but no
		// stored targets nothing is sent.
		if (childCount == 0) {
			synchronized (engine) {
				engine.callExport(op, new int[] { state[INDEX_VM_REF] });
			}
		} else if (childRefs[multiplier] == null || childRefs[multiplier].length <= 0) {
			return;
		} else if (eventId == 4) {
			synchronized (engine) {
				engine.callExport(
						op,
						new int[] { state[INDEX_VM_REF],
								engine.storeObject(childRefs[multiplier]),
								engine.storeObject(childStates[multiplier]),
								engine.storeObject(childValues[multiplier]),
								engine.storeObject(flags),
								childRefs[multiplier].length });
			}
		} else {
			synchronized (engine) {
				engine.callExport(op, new int[] { state[INDEX_VM_REF],
								engine.storeObject(childRefs[multiplier]),
								engine.storeObject(childStates[multiplier]),
								engine.storeObject(childValues[multiplier]),
								childRefs[multiplier].length });
			}
		}
	}


	@Override
	public void translate(int x, int y) {
		state[INDEX_ABS_X] += x;
		state[INDEX_ABS_Y] += y;
		setPosition(state[INDEX_POS_X] + x, state[INDEX_POS_Y] += y);
	}

	/**
	 * null is ignored. The old child is told it lost focus before the new child is told it gained
	 * focus.
	 */
	public void adoptChild(Widget  obj) {
		if ( obj != null ) {
			Widget current = activeChild;
			activeChild = obj;
			if (current != null && activeChild != null && activeChild.parent != null) {
				activeChild.parent.scrollToChild(current, obj);
			}
			if (current != null) {
				notifyFocus(current, false);
			}
			notifyFocus(activeChild, true);
		}
	}

	/**
	 * True when active is the focused child or one of its ancestors.
	 */
	public boolean containsChild(Widget active) {
		if (activeChild != null) {
			boolean z0 = true;
			if (active == activeChild) {
				return true;
			}
			LayoutPanel layoutElement = activeChild.parent;
			while (layoutElement != null) {
				if (layoutElement == active) {
					return z0;
				}
				layoutElement = layoutElement.parent;
			}
		}
		return false;
	}

	int       flags[];
	public Widget activeChild;
	public boolean      locked;
	/**
	 * Four slots, indexed by event id 1..4 minus one.
	 */
	Object[][] childRefs = new Object[4][];
	Object[][] childStates = new Object[4][];
	int[][]   childValues = new int[4][];
	boolean    needsUpdate = true;
	public boolean modal;
	public String enterEvent;
	public String exitEvent;
	public boolean tappable;
	public boolean clipsToScreen;
	public String clickEvent;
	public String dragEvent;
	public static int maxWidth;
	public static int maxHeight;
	public static int clipLeft;
	public static int clipTop;
	public static boolean fullScreen;
	public static Widget hovered;
	public static Widget pressed;
	public static boolean dragging;
	/** Where the last drag step was, set and read by the scripts (clipLeft/clipTop hold its start). */
	public static int dragLastX;
	public static int dragLastY;
	private static final int INDEX_CLICK_ID = 19;
	private static final int INDEX_ENTER_ID = 18;
	private static final int INDEX_EXIT_ID = 21;
	private static final int INDEX_MOVE_ID = 20;
	private static final int INDEX_DOUBLE_CLICK = 35;
	private static final int INDEX_LONG_CLICK = 34;
	private static final int INDEX_ABS_X = 7;
	private static final int INDEX_ABS_Y = 8;
	private static final int INDEX_POS_X = 3;
	private static final int INDEX_POS_Y = 4;
	private static final int INDEX_FOCUS_OP = 23;
	private static final int INDEX_VM_REF = 33;

}
