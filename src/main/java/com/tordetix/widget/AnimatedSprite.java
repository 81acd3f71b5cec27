/*
 * Draws a widget background as a bordered rectangle built from the frames int array, then overlays
 * corner pieces from a Sprite tileset that is looked up by name. setFrames installs both. When a
 * tileset is named, it also writes a preferred size into the shared state array. paint clips
 * drawing to the widget's visible rect when some ancestor overflows, and otherwise to the whole
 * screen. It then draws at the absolute position plus offset. copy clones the state and the frames
 * array but shares the tileset reference.
 */
package com.tordetix.widget;

import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;

public class AnimatedSprite extends LayoutPanel implements Drawable {

	public AnimatedSprite(final GameVm context, int width, int[] height, String id) {
		super(context, width, height, id);
	}

	@Override
	public Widget copy(final GameVm context) {
		// The clone gets its own state array from cloneState, and frames is copied below, so later
		// edits to one widget's frames leave the other's alone; the Sprite reference itself is
		// shared.
		final AnimatedSprite sprite = new AnimatedSprite(context, 0, cloneState(), label);
		copyTo(sprite);
		sprite.tileset = this.tileset;
		sprite.frameIndex = this.frameIndex;
		if (frames != null) {
			sprite.frames = new int[frames.length];
			System.arraycopy(frames, 0, sprite.frames, 0, sprite.frames.length);
		}
		return sprite;
	}

	/**
	 * When tilesetName is null only frames is replaced; the earlier tileset, frameIndex and
	 * preferred size are kept.
	 */
	public void setFrames(final int[] frames, String tilesetName, int frameIndex) {
		this.frames = frames;
		if (tilesetName != null) {
			// The size lines below dereference the result, so the name must resolve to a Sprite.
			tileset = (Sprite) GameUtils.getValue(tilesetName);
			this.frameIndex = frameIndex;
			// the preferred size is twice the sprite frame size
			state[AnimatedSprite.INDEX_PREF_WIDTH] = tileset.getWidth(frameIndex) * 2;
			state[AnimatedSprite.INDEX_PREF_HEIGHT] = tileset.getHeight(frameIndex) * 2;
		}
	}

	@Override
	public void paint() {
		// rect is reused as the output buffer, receiving this box intersected with every
		// ancestor's rect, so content scrolled out of view is not drawn.
		if (hasScrollableAncestor()) {
			getRect(rect);
			NetworkTask.graphics.setClip(rect[0],rect[1],rect[2],rect[3]);
		} else {
			NetworkTask.graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
		}
		// Frames are drawn first so the tileset corners land on top of the border.
		if (frames != null) {
			GameUtils.drawBorderedRect(NetworkTask.graphics, state[AnimatedSprite.INDEX_OFFSET_X] + state[AnimatedSprite.INDEX_ABS_X], state[AnimatedSprite.INDEX_OFFSET_Y] + state[AnimatedSprite.INDEX_ABS_Y],
				state[AnimatedSprite.INDEX_WIDTH], state[AnimatedSprite.INDEX_HEIGHT], frames);
		}
		if (tileset != null) {
			GameUtils.drawCorners(NetworkTask.graphics, state[AnimatedSprite.INDEX_OFFSET_X] + state[AnimatedSprite.INDEX_ABS_X], state[AnimatedSprite.INDEX_OFFSET_Y] + state[AnimatedSprite.INDEX_ABS_Y],
				state[AnimatedSprite.INDEX_WIDTH], state[AnimatedSprite.INDEX_HEIGHT], tileset, frameIndex);
		}
	}

	/**
	 * frameIndex picks the tileset frame used for the corners and for sizing, and frames is the
	 * array handed to drawBorderedRect.
	 */
	int     frameIndex;
	int[]   frames;
	Sprite tileset;
	/**
	 * Slot indices into the shared state array; Widget names the same slots.
	 */
	private static final int INDEX_OFFSET_X = 31;
	private static final int INDEX_OFFSET_Y = 32;
	private static final int INDEX_WIDTH = 5;
	private static final int INDEX_HEIGHT = 6;
	private static final int INDEX_ABS_X = 7;
	private static final int INDEX_ABS_Y = 8;
	private static final int INDEX_PREF_WIDTH = 14;
	private static final int INDEX_PREF_HEIGHT = 16;
}
