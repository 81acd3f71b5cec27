/*
 * Declares an id, a kind byte and loading a named resource into a SpriteGroup.
 */
package com.tordetix.map;

import com.tordetix.sprite.SpriteGroup;

public interface Loader {

	public int getId();
	public void load(String name, SpriteGroup sprite);
	public byte getKind();

}
