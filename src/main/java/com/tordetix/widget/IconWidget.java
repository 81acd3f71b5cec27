package com.tordetix.widget;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.sprite.Sprite;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.GameVm;

/**
 * Widget that displays an icon image with optional frames, a numeric value and a mask overlay.
 */
public class IconWidget extends Widget implements Drawable {
	/** Nested frame data array drawn as background. */
	int[] frames;
	/** Source sprite containing the icon image. */
	Sprite image;
	/** Frame index to display from the source sprite. */
	public int frameIndex;
	/** Transform for frame drawing. */
	public int transform;
	/** Anchor for frame drawing. */
	public int anchor;
	/** Font sprite for rendering numeric values. */
	Sprite digitFont;
	/** Frame index for font sprite letterforms. */
	public int fontId;
	/** Gap in pixels between numeric value glyphs. */
	public int spacing;
	/** Horizontal offset from right edge for the value. */
	public int digitOffsetX;
	/** Vertical offset from bottom edge for the value. */
	public int digitOffsetY;
	/** Numeric value to display in font sprite. */
	public int value;
	/** Color index for mask overlay. */
	int maskIndex;
	/** Whether to show the mask overlay. */
	boolean showMask;

	/**
	 * Constructs an icon widget for the UI layout.
	 *
	 * @param vm the VM instance owning this widget
	 * @param type widget type identifier
	 * @param par parameter array from VM
	 * @param name widget name identifier
	 */
	public IconWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
	}

	/**
	 * Creates a copy of this icon widget.
	 *
	 * @param vm the VM instance
	 * @return copied IconWidget
	 */
	@Override
	public Widget copy(GameVm vm) {
		IconWidget copy = new IconWidget(vm,0,cloneState(),label) ;
		copyTo(copy) ;
		if ( frames != null ) {
			copy.frames = new int[frames.length] ;
			// Frame data is copied; the image and font sprites are shared.
			System.arraycopy(frames, 0, copy.frames, 0, copy.frames.length) ;
		}
		copy.image = image ;
		copy.frameIndex = frameIndex ;
		copy.transform = transform;
		copy.anchor = anchor ;
		copy.digitFont = digitFont ;
		copy.fontId = fontId ;
		copy.spacing = spacing ;
		copy.digitOffsetX = digitOffsetX ;
		copy.digitOffsetY = digitOffsetY ;
		copy.value = value;
		copy.maskIndex = maskIndex;
		copy.showMask = showMask ;
		return copy ;
	}

	/**
	 * Sets the numeric value to display in the font sprite.
	 *
	 * @param value numeric value to display
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Sets the font sprite for rendering numeric values.
	 *
	 * @param font font sprite reference
	 * @param fontId frame index for font sprite
	 * @param spacing gap in pixels between glyphs
	 * @param offsetX horizontal offset from right edge
	 * @param offsetY vertical offset from bottom edge
	 */
	public void setFont(String font, int fontId, int spacing, int offsetX, int offsetY) {
		// The named value must be a Sprite.
		digitFont = (Sprite)GameUtils.getValue(font) ;
		this.fontId = fontId;
		this.spacing = spacing ;
		digitOffsetX = offsetX ;
		digitOffsetY = offsetY ;
	}

	/**
	 * Sets the mask overlay visibility and color index.
	 *
	 * @param show whether to show the mask
	 * @param colorIndex color palette index for mask
	 */
	public void setMask(boolean show, int colorIndex ) {
		showMask = show ;
		maskIndex = colorIndex ;
	}

	/**
	 * Sets the nested frame data.
	 *
	 * @param frames nested frame data array
	 */
	public void setFrames(int[] frames) {
		// The array is stored as given, so later changes by the caller show on the next paint.
		this.frames = frames ;
	}

	/**
	 * Sets the icon image sprite and frame.
	 *
	 * @param frames nested frame data array
	 * @param icon image sprite reference
	 * @param frame frame index to display
	 * @param transform transform for frame drawing
	 * @param anchor anchor for frame drawing
	 */
	public void setImage(int[] frames, String icon, int frame, int transform, int anchor) {
		this.frames = frames ;
		// With a null icon the frames are still replaced, but the previous image, frame,
		// transform and anchor stay.
		if ( icon != null ) {
			image = (Sprite)GameUtils.getValue(icon) ;
			// setFrame reads image, so image has to be assigned first.
			setFrame(frame);
			this.transform = transform ;
			this.anchor = anchor ;
		}
	}

	/**
	 * Paints the icon to the screen including frames, icon, value and mask.
	 */
	@Override
	public void paint() {
		// Clipping to the widget happens only inside a scrollable ancestor. The clip is reset to
		// the full screen at the end either way.
		if ( hasScrollableAncestor() ) {
			getRect(rect);
			NetworkTask.graphics.setClip(rect[0], rect[1], rect[2], rect[3]) ;
		}
		if (frames != null) {
			GameUtils.drawBorderedRect(NetworkTask.graphics, state[31] + state[7], state[32] + state[8], state[5],
					state[6], frames);
		}
		if (image != null && frameIndex>=0) {
			// The frame is drawn at the widget centre.
			image.drawFrameAnchored(NetworkTask.graphics, frameIndex, state[31] + state[7] + state[5]/2, state[32] + state[8] + state[6]/2, transform, anchor);
		}
		// Zero and negative values are not drawn. Example: x 0, width 32 and digitOffsetX 4 put
		// the digits at x 28, drawn with anchor 40.
		if ( digitFont != null && fontId >=0 && value > 0 ) {
			// value is placed near the bottom-right corner, inset by the digit offsets
			GameUtils.drawGlyphs(NetworkTask.graphics, digitFont, fontId, new Integer(value).toString(),
					state[31] + state[7] + state[5] - digitOffsetX, state[32] + state[8] + state[6] - digitOffsetY,
					spacing, 40) ;
		}
		if ( showMask ) {
			// The mask covers the whole widget rectangle, on top of the icon and digits.
			GameUtils.fillAlphaRect(NetworkTask.graphics, maskIndex, state[31] + state[7], state[32] + state[8],
					state[5], state[6]) ;
		}
		// The clip is always restored so later painting is not left clipped.
		NetworkTask.graphics.setClip(0 , 0 , SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
	}

	/**
	 * Sets the frame index and updates dimensions.
	 *
	 * @param frameIndex frame index to display
	 */
	public void setFrame(int frameIndex)
	{
		this.frameIndex = frameIndex ;
		// A negative frame leaves the sizes alone, and paint then skips the image.
		if ( this.frameIndex>=0 ) {
			state[14] = image.getWidth(this.frameIndex);
			state[16] = image.getHeight(this.frameIndex);
			// a widget without a size takes the frame's size
			if ( state[5] == 0 ) {
				state[5] = state[14] ;
				state[6] = state[16] ;
			}
		}
	}
}
