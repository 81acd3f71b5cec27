package com.tordetix.widget;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.sprite.Sprite;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.GameVm;

import javax.midp.ui.Font;

/**
 * Widget that renders scrolling text with optional rich text formatting and background decoration.
 */
public class ScrollingTextWidget extends Widget implements Stepper,Drawable {
	/** Text content to display. */
	String text;
	/** Whether the text is measured with the game font and drawn with a second color. */
	public boolean wrapped;
	/** Primary text color. */
	public int colorA;
	/** Second color for two-color rendering. */
	public int colorB;
	/** Text alignment position. */
	public int align;
	/** Background bitmap frame data. */
	public int[] background;
	/** Source sprite for the background decoration. */
	Sprite image;
	/** Frame index for background sprite. */
	public int imageId;
	/** Whether scrolling is currently active. */
	boolean scrolling;
	/** Whether text exceeds widget bounds and requires scrolling. */
	boolean overflowing;
	/** Computed width of the text content. */
	int textWidth;
	/** Step distance in pixels per scroll frame. */
	int scrollStep ;
	/** Whether the text is drawn as rich text. */
	boolean useImageFont;
	/** Current scroll offset in pixels. */
	int scrollOffset;
	/** Whether scrolling is paused at boundary. */
	boolean pausing;
	/** Whether text should loop continuously. */
	boolean loop;
	/** Computed height of the text content. */
	public int textHeight;
	/** Keeps the widget scrolling even when the text fits. */
	private boolean forceOverflow;

	/**
	 * Defaults: scroll 3 pixels per frame, looping.
	 */
	public ScrollingTextWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
		scrollStep = 3 ;
		loop = true ;
	}

	/**
	 * Recomputes whether the text is wider than the inner area and restarts scrolling from offset
	 * 0.
	 */
	private void updateOverflow()
	{
		// Inner width is state[5] minus state[9] and state[11]. Width 100 with 5 on each side
		// gives 90, so text 120 wide overflows.
		if ( state[5] - state[9] - state[11] < textWidth ) {
			overflowing = true ;
		} else {
			overflowing = false ;
		}
		scrollOffset = 0 ;
		pausing = false ;

		// Forced overflow wins over the measured result.
		if ( forceOverflow ) {
			overflowing = true ;
		}
	}

	/**
	 * Stores text height and width in state[16] and state[14] and mirrors them in textHeight and
	 * textWidth. Without text nothing is measured.
	 */
	private void measureText() {
		if ( text == null ) {
			return ;
		}
		if ( wrapped ) {
			// Wrapped text is measured through GameUtils; plain text uses the font's own metrics.
			state[16] = GameUtils.fontHeight(font);
			state[14] = GameUtils.measureText(text, font);
		} else {
			state[16] = font.getHeight();
			state[14] = font.stringWidth(text);
		}
		textHeight = state[16];
		textWidth = state[14];
	}

	/**
	 * Performs a scroll frame update, moving text by the configured step distance.
	 *
	 * <p>Moves the text by scrollStep pixels and manages pause and loop behavior
	 * at text boundaries.</p>
	 */
	private void advanceScroll() {
		if ( pausing ) {
			// While paused, the offset moves right by scrollStep until it is above 5, and then
			// scrolling left resumes.
			if ( scrollOffset > 5 ) {
				pausing = false ;
			} else {
				scrollOffset += scrollStep;
			}
		} else {
			// Without looping it bounces. With inner width 90 and text 120, the threshold is -35;
			// below that it pauses and moves back.
			if ( loop == false && scrollOffset < state[5] - textWidth - state[9] - state[11] - 5)
			{
				pausing = true ;
			} else {
				scrollOffset -= scrollStep;
				// With text 120 and inner width 90, once the offset goes below -120 the text
				// restarts at 90, just right of the inner area.
				if ( scrollOffset + textWidth < 0 && loop ) {
					// restart from the right edge
					scrollOffset = state[5] - state[9] - state[11] ;
				}
			}
		}
	}

	/**
	 * Creates a copy of this scrolling text widget.
	 *
	 * @param vm the VM instance
	 * @return copied ScrollingTextWidget
	 */
	@Override
	public Widget copy(GameVm vm) {
		ScrollingTextWidget copy = new ScrollingTextWidget(vm,0,cloneState(),label) ;
		copyTo(copy) ;
		copy.text = text ;
		copy.wrapped = wrapped ;
		copy.colorA = colorA ;
		copy.colorB = colorB ;
		copy.align = align ;
		copy.image = image ;
		copy.imageId = imageId ;
		// The copy keeps the current scroll state, so it continues from the same offset.
		copy.scrolling = scrolling ;
		copy.overflowing = overflowing ;
		copy.textWidth = textWidth ;
		copy.scrollStep = scrollStep ;
		copy.useImageFont = useImageFont;
		copy.scrollOffset = scrollOffset ;
		copy.pausing = pausing ;
		copy.loop = loop ;
		copy.textHeight = textHeight ;
		copy.forceOverflow = forceOverflow ;
		if (background != null) {
			copy.background = new int[background.length] ;
			System.arraycopy(background, 0, copy.background, 0, copy.background.length) ;
		}
		return copy ;
	}

	/**
	 * Gets the text content.
	 *
	 * @return current text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the scrolling step distance.
	 *
	 * @param scrollStep pixels per frame
	 */
	@Override
	public void tick(int scrollStep) {
		// Only sets the step; advance does the moving.
		this.scrollStep = scrollStep ;
	}

	/**
	 * Sets the widget bounds and recalculates overflow state.
	 *
	 * @param x X position
	 * @param y Y position
	 * @param width width dimension
	 * @param height height dimension
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height) ;
		updateOverflow() ;
	}

	/**
	 * Sets the text content and recalculates dimensions.
	 *
	 * @param text new text content
	 */
	public void setText(String text)
	{
		this.text = text ;
		if ( useImageFont ) {
			// The rich text path updates only the width; textHeight stays as it was.
			setImageFont(useImageFont) ;
		} else {
			measureText() ;
		}
		updateOverflow() ;
	}

	/**
	 * Sets the text and its styling options.
	 *
	 * @param text text content
	 * @param rich whether text is measured with the game font and drawn in two colors
	 * @param colorA primary color
	 * @param colorB second color
	 * @param align text alignment position
	 */
	public void setTextStyle(String text, boolean rich, int colorA, int colorB, int align) {
		this.text = text ;
		wrapped = rich ;
		this.colorA = colorA ;
		this.colorB = colorB ;
		this.align = align ;
		// This does not recompute overflow, so the overflow flag and offset keep their earlier
		// values until setText or setBounds.
		measureText() ;
	}

	/**
	 * Sets the font and recalculates text dimensions.
	 *
	 * @param font font to apply
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font) ;
		// Overflow is not recomputed here either.
		measureText() ;
	}

	/**
	 * Sets the background bitmap frame data.
	 *
	 * @param background background frame data array
	 * @param icon source sprite for background
	 * @param id frame index for background sprite
	 */
	public void setBackground(int[] background, String icon, int id) {
		this.background = background ;
		if ( icon != null ) {
			image = (Sprite)GameUtils.getValue(icon) ;
			imageId = id;
		}
	}

	/**
	 * Sets whether the widget scrolls even when the text fits.
	 *
	 * @param force whether to force overflow state
	 */
	public void setForceOverflow(boolean force) {
		// Turning this off does not clear overflowing until updateOverflow runs again.
		forceOverflow = force;
		if ( force ) {
			overflowing = true ;
		}
	}

	/**
	 * Sets the scroll offset as a percentage of the inner width.
	 *
	 * @param percent offset in percent
	 */
	public void setScrollPercent(int percent) {
		// Example: inner width 90 at 50 percent gives offset 45.
		scrollOffset = (state[5] - state[9] - state[11]) * percent / 100;
	}

	/**
	 * Sets whether the text is drawn as rich text and recomputes its width.
	 *
	 * @param useImageFont true to draw as rich text
	 */
	public void setImageFont(boolean useImageFont) {
		this.useImageFont = useImageFont;
		if ( text != null ) {
			// Only the width is recomputed; textHeight and state[16] keep their previous values.
			textWidth = state[14] = GameUtils.drawRichText(null, text, 0, 0, 0, 0, true, 0);
		}
	}

	/**
	 * Sets the scroll offset.
	 *
	 * @param ofs offset in pixels
	 */
	public void setScrollOffset(int ofs) {
		scrollOffset = ofs;
	}

	/**
	 * Advances the scroll state one frame if active and overflowing.
	 */
	@Override
	public void advance() {
		if ( scrolling ) {
			if ( overflowing ) {
				advanceScroll() ;
			}
		}
	}

	/**
	 * Sets the widget active state and resets scroll on disable.
	 *
	 * @param active true to activate, false to deactivate and reset scroll
	 */
	@Override
	public void setRunning(boolean active) {
		scrolling = active ;
		// Deactivating returns to offset 0; activating keeps the current offset.
		if ( !active ) {
			resetScroll() ;
		}
	}

	/**
	 * Checks if the widget is active and overflowing.
	 *
	 * @return true if active and text exceeds bounds
	 */
	@Override
	public boolean isRunning() {
		// True while the widget is actually scrolling.
		return scrolling && overflowing ;
	}

	/**
	 * Without looping, advanceScroll bounces between the ends instead of wrapping.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Resets the scroll offset to the beginning.
	 */
	public void resetScroll()
	{
		scrollOffset = 0 ;
	}

	/**
	 * Gets the current scroll offset in pixels.
	 *
	 * @return current scroll offset
	 */
	public int getScrollOffset() {
		return scrollOffset ;
	}

	/**
	 * Paints the widget to the screen including background and text.
	 */
	@Override
	public void paint() {
		if ( hasScrollableAncestor() ) {
			getRect(rect);
			NetworkTask.graphics.setClip(rect[0], rect[1], rect[2], rect[3]) ;
		} else {
			// Without a scrollable ancestor the full screen is the base, so the intersection below
			// clips to the inner area alone.
			rect[0] = 0 ;
			rect[1] = 0 ;
			rect[2] = SanguoCanvas.screenWidth ;
			rect[3] = SanguoCanvas.screenHeight ;
		}
		if (background != null) {
			GameUtils.drawBorderedRect(NetworkTask.graphics, state[7], state[8], state[5], state[6], background);
		}
		if (image != null) {
			GameUtils.drawCorners(NetworkTask.graphics, state[7], state[8], state[5], state[6], image, imageId);
		}

		if (text != null) {
			int offsetX = state[31];
			int offsetY = state[32];
			int innerWidth = state[5] - state[9] - state[11];
			int innerHeight = state[6] - state[10] - state[12];
			int drawAlign = align;
			int nativeX;
			int nativeY;
			switch (align) {
				case 3:
					// centred in both directions, drawn with anchor 17
					nativeX = offsetX + (scrollOffset + state[7] + state[9] + innerWidth / 2);
					// Example: inner height 30 with a 12-pixel font puts the text top 9 below the
					// inner top.
					nativeY = offsetY + (state[8] + state[10] + (innerHeight - font.getHeight()) / 2);
					drawAlign = 17;
					break;
				case 6:
					// Offsets state[31] and state[32] are added here just as in the centred case.
					nativeX = scrollOffset + state[7] + state[9] + offsetX;
					nativeY = state[8] + state[10] + offsetY;
					break;
				case 17:
					nativeX = scrollOffset + state[7] + state[9] + innerWidth / 2 + offsetX;
					nativeY = state[8] + state[10] + offsetY;
					break;
				default:
					nativeX = scrollOffset + state[7] + state[9] + offsetX;
					nativeY = state[8] + state[10] + offsetY;
					break;
			}
			// clip to the inner area of the widget
			GameUtils.intersectRect(rect[0], rect[1], rect[2], rect[3],
					state[31] + state[7] + state[9], state[32] + state[8] + state[10], innerWidth, innerHeight, rect) ;
			NetworkTask.graphics.setClip(rect[0], rect[1], rect[2], rect[3]) ;
			NetworkTask.graphics.setFont(font);
			// Rich text takes precedence, and the wrapped flag is passed on to it.
			if ( useImageFont ) {
				GameUtils.drawRichText(NetworkTask.graphics, text, nativeX, nativeY,
						colorA, colorB,
						wrapped, drawAlign, font);
			} else if ( wrapped ) {
				GameUtils.drawOutlinedTextShifted(NetworkTask.graphics, text, nativeX, nativeY,
						colorA, colorB,
						drawAlign);
			} else {
				NetworkTask.graphics.setColor(colorA);
				NetworkTask.graphics.drawString(text, nativeX, nativeY, drawAlign) ;
			}
			// The full-screen clip and the default font are restored for later painting.
			NetworkTask.graphics.setClip(0 , 0 , SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
			NetworkTask.graphics.setFont(NetworkTask.font);
		}
	}

}
