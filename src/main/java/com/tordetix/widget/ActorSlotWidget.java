package com.tordetix.widget;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.AvatarIcon;
import com.tordetix.sanguo.GameState;
import com.tordetix.vm.GameVm;

/**
 * Widget that displays an actor avatar in a specific UI slot.
 */
public class ActorSlotWidget extends Widget implements Drawable {
	/** The avatar icon to display in this slot. */
	AvatarIcon actor;
	/** Whether this widget is active and should be rendered. */
	public boolean enabled;

	/**
	 * Constructs an actor slot widget for the UI layout.
	 *
	 * @param vm the VM instance owning this widget
	 * @param type widget type identifier
	 * @param par parameter array from VM
	 * @param name widget name identifier
	 */
	public ActorSlotWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
	}

	/**
	 * Creates a copy of this actor slot widget.
	 *
	 * @param vm the VM instance
	 * @return copied ActorSlotWidget
	 */
	@Override
	public Widget copy(GameVm vm) {
		ActorSlotWidget copy = new ActorSlotWidget(vm,0,cloneState(),label) ;
		copyTo(copy) ;
		// The icon is shared with the copy, not duplicated, so both point to the same cache entry.
		copy.actor = actor;
		copy.enabled = enabled ;
		return copy ;
	}

	/**
	 * Gets the current avatar icon for this slot.
	 *
	 * @return the avatar icon
	 */
	public AvatarIcon getActor() {
		return actor;
	}

	/**
	 * Loads an avatar for the actor found at a grid position.
	 *
	 * @param gridX grid X coordinate
	 * @param gridY grid Y coordinate
	 * @param level avatar variant passed to the icon factory
	 */
	public void loadActor(int gridX,int gridY,int level) {
		// The grid position is packed into one key. The object found there must be an Actor, and
		// an empty cell gives null, which setActor ignores.
		setActor((Actor)GameState.objectsByPosition.get(GameUtils.packLong(gridX, gridY)),level);
	}

	/**
	 * Sets the avatar icon from an actor object.
	 *
	 * @param source the actor to retrieve avatar from
	 * @param level avatar variant passed to the icon factory
	 */
	public void setActor(Actor source,int level) {
		// A null source leaves the current icon and size unchanged.
		if ( source != null ) {
			if ( actor != null ) {
				// unregister the old icon
				int key = actor.getId() ;
				// The old icon leaves the cache before it is replaced, so the cache holds at most
				// one icon per slot.
				GameState.avatars.remove( new Integer(key) ) ;
			}
			actor = AvatarIcon.createAvatarIcon(source, level) ;
			// If no icon can be created, the old one is already gone and the slot shows nothing.
			if ( actor != null ) {
				GameState.avatars.put( new Integer(actor.getId()) , actor) ;
				// widget takes the sprite's size
				int[] bound = actor.body.getScreenRect() ;
				// Bounds entries 2 and 3 become the slot's width and height.
				state[5] = bound[2] ;
				state[6] = bound[3] ;
			}
		}
	}

	/**
	 * Sets the widget active state.
	 *
	 * @param enabled true to enable, false to disable
	 */
	@Override
	public void setActive(boolean enabled) {
		this.enabled = enabled;
		if ( actor != null ) {
			// The sprite's active state follows the widget.
			actor.body.setActive(enabled) ;
		}
	}

	/**
	 * Paints the actor slot widget to the screen.
	 */
	@Override
	public void paint() {
		if ( enabled && actor != null) {
			// actor is anchored at the bottom centre of the slot
			actor.moveTo(state[31] + state[7] + state[5]/2, state[32] + state[8] + state[6]);
			actor.draw(NetworkTask.graphics, 0, 0);
		}
	}
}
