/*
 * Wraps a Paint for measuring and drawing text. It maps size codes to pixel text sizes and derives
 * height and baseline with extra leading. getFont checks the face and applies style bits through
 * configure, which must run before a Font made with the size-only constructor can measure
 * anything.
 */
package javax.midp.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	/**
	 * Pixel sizes for the size codes. They are public and not final, so changing them alters every
	 * later pixelSize mapping.
	 */
	public static int SIZE_SMALL = 14;

	public static int SIZE_MEDIUM = 16;

	public static int SIZE_LARGE = 18;

	private int size;

	private Paint paint;

	private int baseline;

	private int height;

	// other values are taken as pixel sizes
	private static int pixelSize(int size) {
		// Code 16 maps to 18 pixels, so a 16-pixel text size is reached only through code 0.
		switch (size) {
		case 0:
			return SIZE_MEDIUM;
		case 8:
			return SIZE_SMALL;
		case 16:
			return SIZE_LARGE;
		default:
			return size;
		}
	}

	Paint.FontMetricsInt metrics;

	private static Paint createPaint(Typeface typeface) {
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		return paint;
	}

	protected Font(Paint paint, int size) {
		setPaint(paint, size);
		this.size = size;
	}

	protected Font(Typeface typeface, int size) {
		this(createPaint(typeface), size);
	}

	/**
	 * Leaves paint and metrics null until setPaint runs.
	 */
	protected Font(int size) {
		super();
		this.size = size;
	}

	public static Font getDefaultFont() {
		return new Font(Typeface.DEFAULT, 0);
	}

	public static Font getFont(int face, int style, int size) {
		return configure(new Font(size), face, style, size);
	}

	protected static Font configure(Font font, int face, int style, int size) {
		Typeface typeface = null;
		switch (face) {
		case 32:
			typeface = Typeface.MONOSPACE;
			break;
		case 64:
			typeface = Typeface.SANS_SERIF;
			break;
		case 0:
			typeface = Typeface.DEFAULT;
			break;
		default:
			throw new IllegalArgumentException("unknown face " + face);
		}
		// the face is only checked; every font is drawn monospaced
		typeface = Typeface.MONOSPACE;

		// Style bit 1 selects bold, bit 2 italic and bit 4 underline. Anti-aliasing is
		// turned on in setPaint regardless of style.
		int flags = (style & 1) != 0 ? Typeface.BOLD : 0;
		flags |= (style & 2) != 0 ? Typeface.ITALIC : 0;
		typeface = Typeface.create(typeface, flags);
		int underline = (style & 0x4) != 0 ? Paint.UNDERLINE_TEXT_FLAG : 0;
		Paint paint = new Paint(underline);
		paint.setTypeface(typeface);
		font.setPaint(paint, size);
		return font;
	}

	/**
	 * Widths are truncated to whole pixels, so 7.8 becomes 7.
	 */
	public int charWidth(char ch) {
		return (int) paint.measureText("" + ch);
	}

	public int stringWidth(String str) {
		return (int) paint.measureText(str);
	}

	/**
	 * Height is the text size plus half of it as leading, and the baseline sits half the leading
	 * below the ascent. E.g. size code 0 gives 16 px text, leading 8, height 24 and baseline at
	 * ascent plus 4.
	 */
	public void setPaint(Paint paint, int size) {
		this.paint = paint;
		this.paint.setAntiAlias(true);
		this.paint.setTextSize(pixelSize(size));
		metrics = paint.getFontMetricsInt();
		height = (int) this.paint.getTextSize();
		metrics.leading = height / 2;
		height += metrics.leading;
		baseline = -metrics.ascent + metrics.leading / 2;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getBaseline() {
		return baseline;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Android reports ascent as a negative offset, so it is negated to give a positive distance.
	 */
	public int getAscent() {
		return -metrics.ascent;
	}

	public int getDescent() {
		return metrics.descent;
	}

}
