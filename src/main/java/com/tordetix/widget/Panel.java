/*
 * Turns numbered events on a panel into calls of named script exports on the panel's BeamVm
 * engine: 1 uses enterEvent, 2 exitEvent, 3 clickEvent and 4 dragEvent. fireEvent picks the export
 * and own id, gathers target widgets and their ids into Vectors, and storeChildren freezes them
 * into per-slot arrays (slot = event - 1). Those arrays are passed to the engine as stored objects
 * after the panel's VM reference. For event 4 the lists are rebuilt only while needsUpdate is set,
 * which requestUpdate and markForUpdate do. adoptChild moves focus between children and runs each
 * widget's focus op. Engine calls are made while holding the engine's lock.
 */
package com.tordetix.widget;

import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import java.util.Vector;

public class Panel extends LayoutPanel {

	public Panel(GameVm context, int layer, int[] state, boolean modal, String label) {
		super(context, layer, state, label);
		this.modal = modal;
	}

	/**
	 * For event 4, each entry appended here gets a tag: 0 for the long-click id and for the own
	 * id, 2 for the double-click id. collectTargets receives the same three Vectors, and
	 * storeChildren reads tags by the same index as targets.
	 */
	private void collectEvents(int eventId, int ownId, Vector targets, Vector ids, Vector tags) {
		if (eventId == 4 && (state[INDEX_LONG_CLICK] > 0)) {
			targets.addElement(this);
			ids.addElement(new Integer(state[INDEX_LONG_CLICK]));
			tags.addElement(new Integer(0));
		}
		if (ownId != 0 && active) {
			targets.addElement(this);
			ids.addElement(new Integer(ownId));
			if (eventId == 4) {
				tags.addElement(new Integer(0));
			}
		}
		collectTargets(eventId, targets, ids, tags);
		if (eventId == 4 && state[INDEX_DOUBLE_CLICK] > 0) {
			targets.addElement(this);
			ids.addElement(new Integer(state[INDEX_DOUBLE_CLICK]));
			tags.addElement(new Integer(2));
		}
	}

	/**
	 * Climbs from widget through its parents, adding each one whose click id slot is positive, so
	 * the innermost comes first; a null start adds nothing.
	 */
	private void collectClickTargets(Widget widget, Vector targets, Vector ids) {
		if (widget != null) {
			if (widget.state[INDEX_CLICK_ID] > 0) { 
				targets.addElement(widget);
				ids.addElement(new Integer(widget.state[INDEX_CLICK_ID]));
			}
			if ( widget.parent != null) {
				collectClickTargets(widget.parent, targets, ids);
			}
		}
	}

	/**
	 * The focus op, when set, receives the VM reference, then 0 for focus gained or 1 for focus
	 * lost, padded with four zeros.
	 */
	private void notifyFocus(Widget widget, boolean focused) {
		widget.focused = focused;
		int activate = 0;
		if (!focused) {
			activate = 1;
		}
		if (widget.state[INDEX_FOCUS_OP] != 0) {
			synchronized (context.engine) {
				context.engine.callOp(
						widget.state[INDEX_FOCUS_OP],
						new int[] { widget.state[INDEX_VM_REF], activate, 0, 0, 0, 0 });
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
	 * slot is eventId - 1. Its three arrays are replaced with arrays of targets.size().
	 * flags is rebuilt only for event 4, and tags is read only then.
	 */
	public void storeChildren(int eventId, Vector targets, Vector ids, Vector tags, int slot) {
		int size = targets.size();
		childRefs[slot] = new Object[size];
		childStates[slot] = new Object[size];
		childValues[slot] = new int[size];
		BeamVm engine = context.getEngine();
		if (eventId == 4) {
			flags = new int[size];
		}
		synchronized (engine) {
			// ids holds Integers and needs at least as many elements as targets, and so does tags
			// for event 4, or elementAt throws. flags is one array shared by all slots, written
			// only by event 4.
			for (int i = 0; i < size; i++){
				final Widget target = (Widget) targets.elementAt(i);
				childRefs[slot][i] = target;
				childStates[slot][i] = target.state;
				childValues[slot][i] = ((Integer) ids.elementAt(i)).intValue();
				if (eventId == 4) {
					flags[i] = ((Integer) tags.elementAt(i)).intValue();
				}
			}
		}
	}

	public void fireEvent(int eventId, boolean longPress) {
		final Vector targets = new Vector();
		final Vector ids = new Vector();
		final Vector tags = new Vector();
		String op = null;
		int ownId = 0;
		// slot indexes the four-entry child arrays; an eventId outside 1..4 leaves op null and
		// returns below before any array is touched.
		int slot = eventId -1;
		switch(eventId) {
			case 1:
				op = enterEvent;
				ownId = state[INDEX_ENTER_ID];
				break;
			case 2:
				op = exitEvent;
				ownId = state[INDEX_EXIT_ID];
				break;
			case 3:
				// && binds tighter than ||, so this returns when the panel is inactive, or when
				// the press is long and the panel isn't tappable.
				if (longPress && !tappable || !active) {
					return;
				}
				op = clickEvent;
				ownId = state[INDEX_CLICK_ID];
				// Click targets are rebuilt on every click, starting from the focused child and
				// climbing its parents.
				collectClickTargets(activeChild, targets, ids);
				storeChildren(eventId, targets, ids, tags, slot);
				break;
			case 4:
				if (!active) {
					return;
				}
				// A fixed panel runs prepare and breaks with op still null, so after the update
				// step below it returns without calling the engine.
				if (fixed) {
					prepare();
					break;
				}
				op = dragEvent;
				ownId = state[INDEX_MOVE_ID];
				break;
			default:
				break;
		}
		// Event 4 reuses the lists stored last time unless needsUpdate is set, while enter and
		// exit rebuild every time. For example, two drag events with no widget change between them
		// collect targets only once.
		if (eventId == 4 && needsUpdate) {
			collectEvents(eventId, ownId, targets, ids, tags);
			storeChildren(eventId, targets, ids, tags, slot);
			needsUpdate = false;
		} else if (eventId == 1 || eventId == 2) {
			collectEvents(eventId, ownId, targets, ids, tags);
			storeChildren(eventId, targets, ids, tags, slot);
		}
		if (op == null) {
			return;
		}
		final BeamVm engine = context.engine;
		final int childCount = this.children.size();
		// A panel with no children gets the export with only its VM reference, and a panel whose
		// stored list for this slot is empty gets no call.
		if (childCount == 0) {
			synchronized (engine) {
				engine.callExport(op, new int[] { state[INDEX_VM_REF] });
			}
		} else if (childRefs[slot] == null || childRefs[slot].length <= 0) {
			return;
		} else if (eventId == 4) {
			synchronized (engine) {
				engine.callExport(
						op,
						new int[] { state[INDEX_VM_REF],
								engine.storeObject(childRefs[slot]),
								engine.storeObject(childStates[slot]),
								engine.storeObject(childValues[slot]),
								engine.storeObject(flags),
								childRefs[slot].length });
			}
		} else {
			synchronized (engine) {
				engine.callExport(op, new int[] { state[INDEX_VM_REF],
								engine.storeObject(childRefs[slot]),
								engine.storeObject(childStates[slot]),
								engine.storeObject(childValues[slot]),
								childRefs[slot].length });
			}
		}
	}


	/**
	 * The absolute slots are bumped first, then setPosition recomputes them from the parent chain.
	 * The += inside the call moves POS_Y before setPosition stores it: posY 10 with y 5 passes 15,
	 * which is what gets stored.
	 */
	@Override
	public void translate(int x, int y) {
		state[INDEX_ABS_X] += x;
		state[INDEX_ABS_Y] += y;
		setPosition(state[INDEX_POS_X] + x, state[INDEX_POS_Y] += y);
	}

	/**
	 * A null child does nothing. When a child was already focused, the new child's parent scrolls
	 * from the old child to the new one, and the old one loses focus before the new one gains it.
	 * Adopting the same child again runs both focus ops.
	 */
	public void adoptChild(Widget  child) {
		if ( child != null ) {
			Widget current = activeChild;
			activeChild = child;
			if (current != null && activeChild != null && activeChild.parent != null) {
				activeChild.parent.scrollToChild(current, child);
			}
			if (current != null) {
				notifyFocus(current, false);
			}
			notifyFocus(activeChild, true);
		}
	}

	/**
	 * True when widget is the focused child or any of its ancestor panels; false when no child is
	 * focused.
	 */
	public boolean containsChild(Widget widget) {
		if (activeChild != null) {
			if (widget == activeChild) {
				return true;
			}
			LayoutPanel ancestor = activeChild.parent;
			while (ancestor != null) {
				if (ancestor == widget) {
					return true;
				}
				ancestor = ancestor.parent;
			}
		}
		return false;
	}

	/**
	 * Tags for the last event-4 list, filled by storeChildren.
	 */
	int       flags[];
	public Widget activeChild;
	public boolean      locked;
	/**
	 * One entry per event slot 0..3, index-aligned: targets, their state arrays and their ids from
	 * the last storeChildren for that slot.
	 */
	Object[][] childRefs = new Object[4][];
	Object[][] childStates = new Object[4][];
	int[][]   childValues = new int[4][];
	/**
	 * Starts true so the first event 4 builds its lists.
	 */
	boolean    needsUpdate = true;
	public boolean modal;
	public String enterEvent;
	public String exitEvent;
	public boolean tappable;
	public boolean clipsToScreen;
	public String clickEvent;
	public String dragEvent;
	/**
	 * Statics shared by all panels; maxWidth caps widths in Widget.setBounds when nothing clips to
	 * the screen.
	 */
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
	/**
	 * Slots of the shared state array that hold script op ids and the VM reference.
	 */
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
