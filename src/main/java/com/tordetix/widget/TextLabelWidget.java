package com.tordetix.widget;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.sprite.Sprite;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.vm.GameVm;

/**
 * Widget that displays a number with sprite glyphs, optionally with a sign.
 */
public class TextLabelWidget extends Widget implements Drawable {
	/** Glyph sprite used to draw the text. */
	Sprite glyphFont;
	/** Text to display, formatted from the parsed number. */
	String text;
	/** Parsed numeric value of the text. */
	int number;
	/** Glyph frame used when the number is not negative. */
	int frame;
	/** Glyph frame used when the number is negative. */
	int negativeFrame;
	/** Spacing passed to glyph drawing. */
	int spacing;
	/** Anchor for text drawing. */
	int align;
	/** Whether to prepend sign to numeric text. */
	boolean signed;

	/**
	 * Constructs a text label widget for the UI layout.
	 *
	 * @param vm the VM instance owning this widget
	 * @param type widget type identifier
	 * @param par parameter array from VM
	 * @param name widget name identifier
	 */
	public TextLabelWidget(GameVm vm, int type, int[] par, String name) {
		super(vm, type, par, name);
	}

	/**
	 * Creates a copy of this text label widget.
	 *
	 * @param vm the VM instance
	 * @return copied TextLabelWidget
	 */
	@Override
	public Widget copy(GameVm vm) {
		TextLabelWidget copy = new TextLabelWidget(vm,0,cloneState(),label) ;
		copyTo(copy) ;
		copy.glyphFont = glyphFont ;
		copy.text = text ;
		copy.number = number;
		copy.frame = frame ;
		copy.negativeFrame = negativeFrame ;
		copy.spacing = spacing ;
		copy.align = align;
		copy.signed = signed ;
		return copy ;
	}

	/**
	 * Sets the text content and parses numeric value.
	 *
	 * @param text text content to display
	 */
	public void setText(String text) {
		this.text = text ;
		if ( text != null ) {
			// The text must be a decimal integer, or parseInt throws.
			number = Integer.parseInt(text) ;
			if ( number >= 0 ) {
				if ( signed ) {
					// Non-negative numbers with a sign get "+", so 0 becomes "+0".
					this.text = "+" + number;
				} else {
					this.text = "" + number;
				}
			} else {
				if ( signed ) {
					// -7 becomes "-7" with a sign and "7" without. Paint also picks the negative
					// glyph frame.
					this.text = "-" + (-number);
				} else {
					this.text = "" + (-number);
				}
			}
		}
	}

	/**
	 * Sets the font sprite for rendering text.
	 *
	 * @param font font sprite reference
	 * @param signed whether text should be prepended with sign
	 * @param frame glyph frame for non-negative numbers
	 * @param negativeFrame glyph frame for negative numbers
	 * @param spacing spacing passed to glyph drawing
	 * @param align anchor for text drawing
	 */
	public void setFont(String font, boolean signed, int frame, int negativeFrame, int spacing, int align) {
		// A null font leaves every font setting unchanged, including the sign flag.
		if ( font != null ) {
			glyphFont = (Sprite)GameUtils.getValue(font) ;
			this.frame = frame ;
			this.negativeFrame = negativeFrame ;
			this.spacing = spacing ;
			this.align = align;
			// The sign flag is used only by the next setText; the current text is not reformatted.
			this.signed = signed ;
		}
	}

	/**
	 * Paints the text label to the screen using font sprite glyphs.
	 */
	@Override
	public void paint() {
		if ( hasScrollableAncestor() ) {
			getRect(rect);
			NetworkTask.graphics.setClip(rect[0], rect[1], rect[2], rect[3]) ;
		}
		if ( glyphFont != null && text != null ) {
			// The glyph frame is picked by the sign of the parsed number.
			if ( number >= 0 ) {
				GameUtils.drawGlyphs(NetworkTask.graphics, glyphFont, frame, text,
						state[31] + state[7] + state[9], state[32] + state[8] + state[10],
						spacing, align) ;
			} else {
				GameUtils.drawGlyphs(NetworkTask.graphics, glyphFont, negativeFrame, text,
						state[31] + state[7] + state[9], state[32] + state[8] + state[10],
						spacing, align) ;
			}
		}
		NetworkTask.graphics.setClip(0 , 0 , SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
	}
}
