/*
 * Shows wrapped text over an optional bordered and cornered background, scrolling it one line or
 * one page at a time. layoutHorizontal wraps text to the inner width and derives lines per page,
 * page count and the largest start line from the inner height, font height and spacing. It runs
 * again after setBounds, setText and setFont, and resets scrolling each time. paint draws lines
 * from offset up to offset plus pageSize. The scroll methods move offset and keep an attached
 * scrollBar's index in pixels. measureWidth and measureHeight size the text without changing the
 * layout.
 */
package com.tordetix.widget;

import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import javax.midp.ui.Font;

public class TextList extends LayoutPanel implements Drawable {

	public TextList(final GameVm context, int width, int[] height, String id) {
		super(context, width, height, id);
		// lineHeight is fixed here to one line of the initial font; setFont re-wraps but leaves
		// lineHeight unchanged.
		state[INDEX_PREF_HEIGHT] = font.getHeight();
		lineHeight = state[INDEX_PREF_HEIGHT];
	}

	private void layoutHorizontal() {
		offset = 0;
		pageIndex = 0;
		lines = GameUtils.wrapText(text,  state[INDEX_WIDTH] - state[INDEX_MARGIN_LEFT] - state[INDEX_MARGIN_RIGHT], font);
		lineCount = lines.length;
		// Adding spacing once to the numerator allows for one gap fewer than lines. For example,
		// inner height 100, font height 14 and spacing 2 give (100+2)/16 = 6 lines per page.
		pageSize = (state[INDEX_HEIGHT] - state[INDEX_MARGIN_TOP] - state[INDEX_MARGIN_BOTTOM] + spacing) / (font.getHeight() + spacing);
		// Pages round up, so 13 lines at 6 per page give 3; overflowing makes
		// hasScrollableAncestor report this panel.
		if (pageSize > 0) {
			pageCount = (lineCount + pageSize - 1) / pageSize;
			overflowing = true;
		}
		else {
			pageCount = 1;
		}
		// With pageSize 6 and only 4 lines, pageSize becomes 4 and maxOffset 0.
		if (pageSize > lineCount) {
			pageSize = lineCount;
		}
		maxOffset = lineCount - pageSize;
		// The bar's range is in pixels: maxOffset lines times the font height.
		if (scrollBar != null) {
			scrollBar.reset();
			scrollBar.max = maxOffset * font.getHeight();
		}
	}

	@Override
	public Widget copy(final GameVm context) {
		// Wrapped lines and scroll position carry over, and the lines and tiles arrays are copied
		// into new arrays.
		final TextList list = new TextList(context, 0, cloneState(), label);
		copyTo(list);
		list.text = text;
		list.color = color;
		list.centered = centered;
		list.pageSize = pageSize;
		list.lineCount = lineCount;
		list.maxOffset = maxOffset;
		list.offset = offset;
		list.pageIndex = pageIndex;
		list.pageCount = pageCount;
		list.spacing = spacing;
		list.lineHeight = lineHeight;
		if (lines != null) {
			list.lines = new String[lines.length];
			System.arraycopy(lines, 0, list.lines, 0, list.lines.length);
		}
		if (tiles != null) {
			list.tiles = new int[tiles.length];
			System.arraycopy(this.tiles, 0, list.tiles, 0, list.tiles.length);
		}
		return list;
	}

	@Override
	public void setBounds(int centerX, int centerY, int width, int height) {
		super.setBounds(centerX, centerY, width, height);
		layoutHorizontal();
	}

	public void setText(String text) {
		this.text = text;
		layoutHorizontal();
	}

	/**
	 * Unlike setText, this does not re-wrap, so lines keep the old text until the next layout.
	 */
	public void setTextStyle(String text, int color, boolean centered) {
		this.text = text;
		this.color = color;
		this.centered = centered;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		layoutHorizontal();
	}

	/**
	 * A null sheet replaces only tiles and keeps the earlier tileset and tileIndex.
	 */
	public void setTiles(int[] slots, String sheet, int index) {
		tiles = slots;
		if (sheet != null) {
			tileset = (Sprite) GameUtils.getValue(sheet);
			tileIndex = index;
		}
	}

	@Override
	public void paint() {
		if (tiles != null) {
			GameUtils.drawBorderedRect(NetworkTask.graphics, state[INDEX_OFFSET_X] + state[INDEX_ABS_X],
										state[INDEX_OFFSET_Y] + state[INDEX_ABS_Y], state[INDEX_WIDTH], state[INDEX_HEIGHT], tiles);
		}
		if (tileset != null) {
			GameUtils.drawCorners(NetworkTask.graphics, state[INDEX_OFFSET_X] + state[INDEX_ABS_X],
										state[INDEX_OFFSET_Y] + state[INDEX_ABS_Y], state[INDEX_WIDTH], state[INDEX_HEIGHT], tileset, tileIndex);
		}
		// At most one page is drawn from offset, never past the last line.
		int upperLimit = offset + pageSize;
		if (upperLimit >= lineCount) {
			upperLimit = lineCount;
		}
		NetworkTask.graphics.setColor(color);
		// Lines start one pixel below the top margin and step by lineHeight plus spacing.
		int y =  state[INDEX_OFFSET_Y] + state[INDEX_ABS_Y] + state[INDEX_MARGIN_TOP] + 1;
		NetworkTask.graphics.setFont(font);
		for (int lineIndex = offset; lineIndex < upperLimit; lineIndex++) {
			GameUtils.drawRichText(NetworkTask.graphics, lines[lineIndex], state[INDEX_OFFSET_X] + state[INDEX_ABS_X] + state[INDEX_MARGIN_LEFT], y + (lineIndex - offset) * (lineHeight + spacing), 
					color,0, centered, 20, font);
		}
		// restore the default font
		NetworkTask.graphics.setFont(NetworkTask.font);
	}

	/**
	 * Moves down one line, clamped to maxOffset. The bar follows in pixels, so offset 3 with font
	 * height 14 gives 42.
	 */
	@Override
	public void scrollToNext() {
		offset += 1;
		if (offset > maxOffset) {
			offset = maxOffset;
		}
		if (scrollBar != null) {
			scrollBar.index = (offset * font.getHeight());
		}
	}

	public void setSpacing(int delta) {
		spacing = delta;
	}

	@Override
	public void scrollToPrevious() {
		// Clamped at 0, so scrolling up at the top changes nothing.
		offset -= 1;
		if (offset < 0) {
			offset = 0;
		}
		if (scrollBar != null) {
			scrollBar.index = offset * font.getHeight();
		}
	}

	/**
	 * Lines times (font height + spacing), minus the trailing gap, plus the vertical margins,
	 * capped by the max height. For example, 3 lines, font 14, spacing 2 and margins 4 and 4 give
	 * 3*16-2+8 = 54.
	 */
	public int measureHeight(int width) {
		final String[] newLines = GameUtils.wrapText(text,  width - state[INDEX_MARGIN_LEFT] - state[INDEX_MARGIN_RIGHT], font);
		final int prefHeight = newLines.length * (font.getHeight() + spacing) - spacing + state[INDEX_MARGIN_TOP] + state[INDEX_MARGIN_BOTTOM];
		return prefHeight > state[INDEX_MAX_HEIGHT] ? state[INDEX_MAX_HEIGHT]:prefHeight;
	}

	@Override
	public void onUpdate() {
		// Advances a full page and wraps to the first page once offset reaches lineCount. With 13
		// lines at 6 per page, offsets go 0, 6, 12, then back to 0.
		offset += pageSize;
		pageIndex++;
		if (offset >= lineCount) {
			offset = 0;
			pageIndex = 0;
		}
		if (scrollBar != null) {
			scrollBar.index = offset * font.getHeight();
		}
	}

	public String getText() {
		return text;
	}

	public int measureWidth() {
		// Width of the widest line when wrapped at the max width, plus the horizontal margins.
		return GameUtils.maxTextWidth(GameUtils.wrapText(text, state[INDEX_MAX_WIDTH] - state[INDEX_MARGIN_LEFT] - state[INDEX_MARGIN_RIGHT], font), true)
				+ state[INDEX_MARGIN_LEFT] + state[INDEX_MARGIN_RIGHT];
	}

	String   text;
	String[] lines;
	public int     color;
	public boolean centered;
	/**
	 * Scroll state in lines: offset is the first line drawn, pageIndex counts pages for onUpdate,
	 * and pageCount is set by layout.
	 */
	public int pageSize;
	public int lineCount;
	public int maxOffset;
	public int offset;
	public int pageIndex;
	public int pageCount;
	public int[] tiles;
	Sprite tileset;
	public int     tileIndex;
	public int spacing;
	public int lineHeight;
	private static final int INDEX_OFFSET_X = 31;
	private static final int INDEX_OFFSET_Y = 32;
	private static final int INDEX_WIDTH = 5;
	private static final int INDEX_HEIGHT = 6;
	private static final int INDEX_MARGIN_TOP = 10;
	private static final int INDEX_MARGIN_LEFT = 9;
	private static final int INDEX_MARGIN_RIGHT = 11;
	private static final int INDEX_MARGIN_BOTTOM = 12;
	private static final int INDEX_MAX_WIDTH = 13;
	private static final int INDEX_ABS_X = 7;
	private static final int INDEX_ABS_Y = 8;
	private static final int INDEX_MAX_HEIGHT = 15;
	private static final int INDEX_PREF_HEIGHT = 16;
}
