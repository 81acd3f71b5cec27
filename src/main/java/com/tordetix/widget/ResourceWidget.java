package com.tordetix.widget;

import com.tordetix.vm.GameVm;

/**
 * A widget that owns a script module. LayoutPanel.clearChildren releases the module together
 * with the widget.
 */
public class ResourceWidget extends Widget {
	public GameVm resource;

	public ResourceWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
	}
}
