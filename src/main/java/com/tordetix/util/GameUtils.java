/*
 * Static helpers shared across the game client: rich-text layout and drawing, outlined text,
 * panels and tiled sprite strips, rectangle and trigonometry math, record-store persistence, an
 * in-memory GZIP inflater, and handlers that decode incoming unit packets or build outgoing ones.
 * Rich text flows from layoutRichText, which turns markup into positioned segments, to
 * drawRichText, which renders them or, given a null Graphics, only measures them; wrapText turns
 * the same segments back into marked-up lines. Shared static state includes the stringValues table
 * that maps markup names to sprites and other values, the pendingPackets table read by
 * sendDismiss, the colour-to-image cache behind fillAlphaRect, and the bit reader used inside the
 * synchronized gunzip. Unit handlers read fields in wire order and pass the results to GameState,
 * actor commands or exported VM functions, so each read must match the sender's field order.
 */
package com.tordetix.util;

import com.tordetix.map.FrameListener;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.NetPlayer;
import com.tordetix.sanguo.NpcSprite;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sprite.ColorUtil;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteSheet;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.midp.ui.Font;
import javax.midp.ui.Graphics;
import javax.midp.ui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Almost every member is static; an instance carries only its own id counter, so two instances
 * hand out overlapping id sequences.
 */
public class GameUtils {
    // Bit reader state used by gunzip
    private static int inflatePos;
    /**
     * Holds the byte currently being consumed bit by bit; readBits and decodeSymbol reload it from
     * buffIn[inflatePos] whenever bitCount is 0.
     */
    private static int bitBuffer;
    /**
     * Index 0..7 of the next bit in bitBuffer, least significant first; 0 means the next read
     * loads a new byte, which is why gunzip sets it to 0 to jump to a byte boundary before a
     * stored block.
     */
    private static int bitCount;
    /**
     * Seeded with the clock when the class loads and shared by randomRange and any other caller.
     */
    public static Random random = new Random(now());
    /**
     * Last image fetched or built by fillAlphaRect; it is overwritten on each translucent fill.
     */
    private static Image patternImage = null;
    /**
     * Maps an ARGB colour Integer to a one-pixel-tall, screen-wide image of that colour; entries
     * are never removed, so each distinct translucent colour keeps one image.
     */
    private static Hashtable patternCache = new Hashtable();

    /**
     * Five colours in the order drawStyledPanel uses them: fill, then four nested outlines. Styles
     * 2 and 3 tint a copy, so this shared array keeps its values.
     */
    public final static int buttonColors[] = {16373143, 12612645, 14853212, 14922598, 15254928};

    /**
     * Extra bits for each DEFLATE length code, indexed by symbol minus 257. gunzip rejects indexes
     * 29 and up, so the last two entries are never read; symbol 266 gives index 9 and one extra
     * bit.
     */
    private final static int lengthExtraBits[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};

    /**
     * Base match length for the same index; with the extra bits, index 9 yields 13 or 14 and index
     * 28 yields exactly 258.
     */
    private final static int lengthBase[] = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};

    /**
     * Extra bits per distance symbol 0..29; a decoded symbol of 30 or more is rejected before
     * indexing.
     */
    private final static int distExtraBits[] = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

    /**
     * Base distance per symbol; symbol 4 gives 5 plus one extra bit, so a distance of 5 or 6.
     */
    private final static int distBase[] = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};

    /**
     * Order in which a dynamic block lists the 3-bit lengths of the code-length alphabet; gunzip
     * stores the i-th value read at mapcl[codeLengthOrder[i]].
     */
    private final static int codeLengthOrder[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    public final static FrameListener noFrameListener = null;

    /**
     * dirDx and dirDy hold one pair per direction, read at (direction << 1) + axis, so direction
     * must be 0..3 and axis 0 or 1.
     */
    public final static int[] dirDx = { 0, -1, -1, 0, 1, 0, 0, 1 };
    public final static int[] dirDy = { 0, 1, 1, 0, -1, 0, 0, -1 };
    public final static int[] dirSignX = { 1, -1, -1, -1, 1, 1, -1, 1 };
    public final static int[] dirSignY = { -1, -1, -1, 1, 1, -1, 1, 1 };
    /**
     * Twenty-five x,y pairs on a 20-pixel grid: the first nine cover a 3 by 3 block, the next
     * seven widen it to 4 by 4 and the last nine to 5 by 5, so the first n*n pairs always fill an
     * n by n square for n of 3, 4 or 5.
     */
    public final static int[] gridOffsets = { 0, 0, 20, 0, 40, 0, 0, 20, 20,
            20, 40, 20, 0, 40, 20, 40, 40, 40, 60, 0, 60, 20, 60, 40, 0, 60,
            20, 60, 40, 60, 60, 60, 80, 0, 80, 20, 80, 40, 80, 60, 0, 80, 20,
            80, 40, 80, 60, 80, 80, 80 };

    /**
     * Four values per direction, read by neighborOffset at (direction << 2) + ((parity & 1) << 1)
     * + axis, giving two x,y offsets per direction chosen by parity.
     */
    public final static int neighborOffsets[] = {
        0, 1, 0, -1, 1, 0, -1, 0,
        -1, 0, 1, 0, 0, -1, 0, 1};

    // Sine of 0..90 degrees, scaled by 10000
    public final static int sineTable[] = {
        0, 175, 349, 523, 698, 872,
        1045, 1219, 1392, 1564, 1736,
        1908, 2079, 2250, 2419, 2588,
        2756, 2924, 3090, 3256, 3420,
        3584, 3746, 3907, 4067, 4226,
        4384, 4540, 4695, 4848, 5000,
        5150, 5299, 5446, 5592, 5736,
        5878, 6018, 6157, 6293, 6428,
        6561, 6691, 6820, 6947, 7071,
        7193, 7314, 7431, 7547, 7660,
        7771, 7880, 7986, 8090, 8192,
        8290, 8387, 8480, 8572, 8660,
        8746, 8829, 8910, 8988, 9063,
        9135, 9205, 9272, 9336, 9397,
        9455, 9511, 9563, 9613, 9659,
        9703, 9744, 9781, 9816, 9848,
        9877, 9903, 9925, 9945, 9962,
        9976, 9986, 9994, 9998, 10000
    };

    /**
     * Named values shared by putInt, putValue, getValue, getInt, getString, removeValue and
     * clearValues; layoutRichText resolves the name in {#name,frame} through this table, so a
     * sprite must be stored here under that name before such markup is laid out.
     */
    private static Hashtable stringValues = new Hashtable();

    /**
     * Outgoing packets keyed by packLong(kind, id); sendDismiss replays an entry for a matching
     * unit, and removePacketsExcept replaces this reference with a filtered copy, so a reference
     * held elsewhere can go stale.
     */
    public static Hashtable pendingPackets = new Hashtable();

    /**
     * Single-entry table mapping idKey to the last id issued; it is also the lock for nextId.
     */
    private Hashtable idTable = new Hashtable();
    private Integer idKey = new Integer(0);

    /**
     * Seeds the counter with idKey's own value 0, so the first nextId call returns 1.
     */
    public GameUtils() {
        idTable.put(idKey, idKey);
    }

    /**
     * Reads, increments and stores the counter under the idTable lock, so concurrent callers on
     * one instance never receive the same id.
     */
    public int nextId() {
        synchronized (idTable) {
            int id = ((Integer) idTable.get(idKey)).intValue() + 1;
            idTable.put(idKey, new Integer(id));
            return id;
        }
    }

    /**
     * Scales the table entry by amount; the index rule is the same as directionDx below.
     */
    public static int directionDy(byte axis, int direction, int amount) {
        return GameUtils.dirDy[(direction << 1) + axis] * amount;
    }

    /**
     * Example: directionDx(0, 2, 5) reads dirDx[4], which is 1, and returns 5.
     */
    public static int directionDx(byte axis, int direction, int amount) {
        return GameUtils.dirDx[(direction << 1) + axis] * amount;
    }

    /**
     * Example: direction 1, parity 3, axis 0 reads index 4 + 2 + 0 = 6, which holds -1; only the
     * low bit of parity matters.
     */
    public static int neighborOffset(byte axis, int direction, int parity) {
        return neighborOffsets[(direction << 2) + ((parity & 1) << 1) + axis];
    }

    /**
     * Euclidean distance rounded down through isqrt: (0,0) to (3,4) gives 5, and (0,0) to (1,1)
     * gives 1.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) GameUtils.isqrt((long) (dx * dx + dy * dy));
    }

    /**
     * Gap between facing edges, never negative: side 0 measures from the bottom of the second
     * rectangle up to the top of the first, 1 from its right edge to the first's left, 2 from the
     * first's right edge to the second's left, 3 from the first's bottom to the second's top.
     * Overlap or any other side value gives 0; for side 1 with x1 = 50, x2 = 10 and width2 = 30
     * the gap is 10.
     */
    public static int edgeGap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2, int side) {
        int gap;
        switch (side) {
        case 0:
            gap = y1 - (y2 + height2);
            break;
        case 1:
            gap = x1 - (x2 + width2);
            break;
        case 2:
            gap = x2 - (x1 + width1);
            break;
        case 3:
            gap = y2 - (y1 + height1);
            break;
        default:
            gap = 0;
            break;
        }
        if (gap < 0) {
            gap = 0;
        }
        return gap;
    }

    /**
     * Upper 32 bits of a key built by packLong; for a non-negative low half this is the first
     * argument that was given to packLong.
     */
    public static int highWord(Long value) {
        return (int) (value.longValue() >> 32);
    }

    /**
     * Adds the pixels the current outline mode spreads beyond the glyphs: modes 0 and 1 draw one
     * pixel on each side in drawOutlinedText, so 2, and mode 2 draws only a one-pixel shadow, so
     * 1; other modes add nothing.
     */
    public static int measureText(String text, Font font) {
        int width = font.stringWidth(text);
        switch (SanguoCanvas.outlineMode) {
        case 0:
        case 1:
            width += 2;
            break;
        case 2:
            width += 1;
            break;
        default:
            break;
        }
        return width;
    }

    /**
     * Opens or creates the store, appends data and returns the new record id, or -1 if opening or
     * adding throws; the store is closed in every case.
     */
    public static int addRecord(String storeName, byte[] data) {
        RecordStore store = null;
        int recordId = -1;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordId = store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return recordId;
    }

    /**
     * Same padding rule as measureText, applied to height.
     */
    public static int fontHeight(Font font) {
        int height = font.getHeight();
        switch (SanguoCanvas.outlineMode) {
        case 0:
        case 1:
            height += 2;
            break;
        case 2:
            height += 1;
            break;
        default:
            break;
        }
        return height;
    }

    /**
     * Draws a string of digits and "+-/()" using sprite frames; returns the total advance.
     */
    public static int drawGlyphs(Graphics g, Sprite glyphs, int baseFrame, String text, int x, int y, int spacing, int anchor) {
        // advance grows by glyphWidth + spacing per character even when g is null, so a null
        // Graphics just measures: "12" with 8-pixel glyphs and spacing 1 gives 18. A null sprite
        // gives 0.
        int advance = 0;
        if (glyphs != null) {
            // Every glyph is taken to be as wide and tall as baseFrame.
            int glyphWidth = glyphs.getWidth(baseFrame);
            int glyphHeight = glyphs.getHeight(baseFrame);
            int length = text.length();
            // Anchoring uses glyphWidth times the length, without spacing.
            int totalWidth = glyphWidth * length;
            int drawX = x;
            // Bit 0x1 centres horizontally and 0x8 right-aligns; bit 0x2 centres vertically and
            // 0x20 bottom-aligns; otherwise x and y are the top-left corner.
            if ((anchor & 0x1) > 0) {
                drawX = x - totalWidth / 2;
            } else if ((anchor & 0x8) > 0) {
                drawX = x - totalWidth;
            }
            if ((anchor & 0x2) > 0) {
                y -= glyphHeight / 2;
            } else if ((anchor & 0x20) > 0) {
                y -= glyphHeight;
            }
            for (int i = 0; i < length; advance += glyphWidth + spacing, ++i) {
                char ch = text.charAt(i);
                int frame = -1;
                // Digits take frames 0..9 after baseFrame and + - / ( ) take 10..14, so the sheet
                // needs fifteen consecutive glyph frames from baseFrame.
                if (ch >= '0' && ch <= '9') {
                    frame = ch - 48;
                } else if (ch == '+') {
                    frame = 10;
                } else if (ch == '-') {
                    frame = 11;
                } else if (ch == '/') {
                    frame = 12;
                } else if (ch == '(') {
                    frame = 13;
                } else if (ch == ')') {
                    frame = 14;
                }
                if (g != null) {
                    glyphs.drawFrame(g, frame + baseFrame, drawX, y);
                }
                drawX += glyphWidth + spacing;
            }
        }
        return advance;
    }

    /**
     * Draws one text run and returns the x where the next run starts. A run holding <i>digits</i>
     * is drawn with sprite glyphs instead of the font, vertically centred half a line height below
     * y, with 2 pixels added after it. With a null Graphics nothing is drawn but the end x is
     * still computed.
     */
    public static int drawTextSegment(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor,
            boolean outlined, boolean unusedFlag, Font font) {
        String iconText = extractIconText(text);
        int endX;
        if (iconText == null) {
            if (g != null) {
                if (outlined) {
                    drawOutlinedText(g, text, x, y, color, outlineColor, anchor);
                } else {
                    g.setColor(color);
                    g.drawString(text, x, y, anchor);
                }
            }
            // Plain runs advance by the font width only; the outline padding that measureText adds
            // is not included.
            endX = font.stringWidth(text) + x;
        } else {
            endX = drawGlyphs(g, SanguoCanvas.sprite, SanguoCanvas.glyphBaseFrame, iconText, x,
                    y + NetworkTask.lineHeight / 2, 0, 6) + 2 + x;
        }
        return endX;
    }

    /**
     * The 100000 width keeps layoutRichText from wrapping; drawRichText then places every segment
     * along one line.
     */
    public static int drawRichText(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
        return drawRichText(g, layoutRichText(text, 100000, NetworkTask.font, true), x, y, color, outlineColor, outlined, anchor);
    }

    public static int drawRichText(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor, Font font) {
        return drawRichText(g, layoutRichText(text, 100000, font, true), x, y, color, outlineColor, outlined, anchor);
    }

    /**
     * Uses the shared NetworkTask.font.
     */
    public static int drawRichText(Graphics g, Vector segments, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
        return drawRichText(g, segments, x, y, color, outlineColor, outlined, anchor, NetworkTask.font);
    }

    /**
     * Walks the segments left to right from x, ignoring their row and x slots, and returns the
     * final x; a null Graphics turns it into a width measurement, as maxTextWidth and
     * drawSpeechBubble use it. Colour -1 marks a sprite segment and null means the caller's
     * colour.
     */
    public static int drawRichText(Graphics g, Vector segments, int x, int y, int color, int outlineColor, boolean outlined,
            int anchor, Font font) {
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            Object[] segment = (Object[]) segments.elementAt(i);
            int segmentColor;
            if (segment[1] != null) {
                segmentColor = ((Integer) segment[1]).intValue();
                if (segmentColor == -1) {
                    // Sprite icon segment
                    if (g != null) {
                        ((Sprite) segment[2]).drawFrameAnchored(g, ((Integer) segment[4]).intValue(), x,
                                y + font.getHeight() / 2, 0, 6);
                        // Segments with eight slots and slot 5 set carry a second sprite, drawn
                        // at x + segment[6].
                        if (segment.length > 6 && segment[5] != null) {
                            ((Sprite) segment[5]).drawFrameAnchored(g, ((Integer) segment[7]).intValue(),
                                    x + ((Integer) segment[6]).intValue(), y + font.getHeight() / 2, 0, 6);
                        }
                    }
                    // Sprite segments advance by the first sprite's frame width only; the second
                    // sprite is drawn over it.
                    x = ((Sprite) segment[2]).getWidth(((Integer) segment[4]).intValue()) + x;
                    continue;
                }
            } else {
                segmentColor = color;
            }
            // Style slot 5 overrides outlining: 1 forces plain text, 2 forces an outline, and null
            // keeps the caller's choice.
            x = drawTextSegment(g, (String) segment[2], x, y, anchor, segmentColor, outlineColor,
                    segment[5] != null && ((Integer) segment[5]).intValue() == 1 ? false
                    : segment[5] != null && ((Integer) segment[5]).intValue() == 2 ? true : outlined, true, font);
        }
        return x;
    }

    /**
     * Widest line in pixels; rich lines are measured by a null-Graphics drawRichText, so markup
     * tags add no width of their own. A null array gives 0.
     */
    public static int maxTextWidth(String[] lines, boolean rich) {
        int maxWidth = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                int width = 0;
                if (rich) {
                    width = GameUtils.drawRichText(null, lines[i], 0, 0, 0, 0, true, 0);
                } else {
                    width = NetworkTask.font.stringWidth(lines[i]);
                }
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
        }
        return maxWidth;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Floor of the square root, built one result bit at a time: q walks the even powers of two
     * from 2^62 down, and each step keeps the bit when the remainder still covers t. n = 10
     * returns 3; any negative n returns 0 because it never reaches t.
     */
    public static long isqrt(long n) {
        /* integer square root */
        long xk;
        /* k'th approximation */
        long q; /* remainder */

        long t; /* temporary */

        xk = 0; /* sqrt(0) = 0 */
        for (q = 0x4000000000000000L; q > 0; q >>= 2) {
            t = xk + q;
            xk >>= 1;
            if (n >= t) {
                n -= t;
                xk += q;
            }
        }
        return xk;
    }

    /**
     * v1 goes to the upper 32 bits and v2 is ORed into the lower; v2 is sign-extended first, so a
     * negative v2 also sets every upper bit and highWord then returns -1.
     */
    public static Long packLong(int v1, int v2) {
        long packed = ((long) v1) << 32;
        packed |= v2;
        return new Long(packed);
    }

    /**
     * Reads a 1- or 2-byte length, then that many 2-byte chars. A first byte with the top bit set
     * carries the high 7 bits of a 15-bit length, so bytes 0x81 0x02 give 258; otherwise the
     * length is 0..127.
     */
    public static String readShortString(DataInputStream in) throws IOException {
        int length = in.readByte();
        if ((length & 0x80) != 0) {
            length = ((length & 0x7F) << 8) + (in.readByte() & 0xff);
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /**
     * Concatenates with no separator; every element must be a String.
     */
    public static String joinStrings(Vector parts) {
        StringBuffer buffer = new StringBuffer();
        int size = parts.size();
        for (int i = 0; i < size; i++) {
            buffer.append((String) parts.elementAt(i));
        }
        return buffer.toString();
    }

    /**
     * Splits marked-up text into segments: {row, color, text or sprite, x, marker, style[, second sprite data]}.
     * Handles {#sprite,frame[,sprite,frame]}, <i>digits</i>, <cRRGGBB>..</c>, '|' markers and line wrapping.
     */
    public static Vector layoutRichText(String text, int maxWidth, Font font, boolean resolveSprites) {
        Vector segments = new Vector();
        int length = text.length();
        // Colour set by the last <c..> tag and cleared by </c>; each flushed text run takes the
        // value current at that moment.
        Integer color = null;
        boolean plainStyle = false;
        boolean outlineStyle = false;
        int row = 0;
        int rowX = 0;
        // pending collects the characters of the current run, pendingWidth is its width and rowX
        // is the x where it will start.
        String pending = "";
        int pendingWidth = 0;
        Object[] segment = null;
        // Set by '|'; the next flushed run gets marker 1 in slot 4.
        boolean markNext = false;
        int next;
        for (int pos = 0; pos < length; pos = next) {
            char ch = text.charAt(pos);
            parse: {
                // Icon markup {#name,frame} or {#name,frame,name2,frame2}. Any pending text run is
                // flushed first so the icon starts after it.
                if (ch == '{' && text.charAt(pos + 1) == '#') {
                    next = text.indexOf('}', pos + 2);
                    if (next != -1) {
                        String[] parts = splitString(text.substring(pos + 2, next), ',');
                        if (parts.length >= 2) {
                            if (pendingWidth > 0) {
                                segment = new Object[6];
                                segment[0] = new Integer(row);
                                segment[1] = color;
                                segment[2] = pending;
                                segment[3] = new Integer(rowX);
                                if (markNext) {
                                    segment[4] = new Integer(1);
                                }
                                rowX += pendingWidth;
                                pending = "";
                                segments.addElement(segment);
                            }
                            // Four parts need eight slots: slot 5 for the second sprite, 6 for its
                            // x offset and 7 for its frame.
                            if (parts.length != 4) {
                                segment = new Object[6];
                            } else {
                                segment = new Object[8];
                            }
                            segment[0] = new Integer(row);
                            segment[1] = new Integer(-1);
                            boolean failed;
                            try {
                                segment[2] = parts[0];
                                segment[3] = new Integer(rowX);
                                segment[4] = new Integer(Integer.parseInt(parts[1]));
                                // The name is looked up in stringValues; a name with no stored
                                // value ends with segment[2] null or an exception, and the whole
                                // markup then falls through to be laid out as ordinary characters.
                                segment[2] = GameUtils.getValue((String) segment[2]);
                                // A negative second frame leaves slots 5 to 7 null, so only the
                                // first sprite is drawn.
                                if (parts.length == 4 && Integer.parseInt(parts[3]) >= 0) {
                                    segment[5] = parts[2];
                                    segment[7] = new Integer(Integer.parseInt(parts[3]));
                                    segment[5] = GameUtils.getValue((String) segment[5]);
                                    int firstWidth = ((Sprite) segment[2]).getWidth(((Integer) segment[4]).intValue());
                                    int secondWidth = ((Sprite) segment[5]).getWidth(((Integer) segment[7]).intValue());
                                    // Slot 6 is half the width difference, whichever frame is
                                    // wider: widths 20 and 12 give 4. drawRichText adds it to x
                                    // when drawing the second sprite.
                                    if (firstWidth > secondWidth) {
                                        segment[6] = new Integer((firstWidth - secondWidth) / 2);
                                    } else {
                                        segment[6] = new Integer((secondWidth - firstWidth) / 2);
                                    }
                                }
                                failed = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            if (!failed && segment[2] != null) {
                                int spriteWidth = ((Sprite) segment[2]).getWidth(((Integer) segment[4]).intValue());
                                // An icon that would cross maxWidth starts a new row at x 0.
                                if (rowX + spriteWidth > maxWidth) {
                                    rowX = 0;
                                    row++;
                                }
                                // Without resolution the segment keeps the original {#...} markup
                                // text, which lets wrapText write it back into wrapped lines.
                                if (!resolveSprites) {
                                    segment[2] = text.substring(pos, next + 1);
                                }
                                segment[0] = new Integer(row);
                                segment[3] = new Integer(rowX);
                                segments.addElement(segment);
                                rowX += spriteWidth;
                                pendingWidth = 0;
                                break parse;
                            }
                        }
                    }
                }
                // <i>digits</i> becomes one segment holding the whole tag text; drawTextSegment
                // later extracts the digits and draws them as glyphs. It applies only when the
                // next '<' after the opening tag starts </i> and the content parses as an integer;
                // otherwise the '<' is laid out as an ordinary character.
                if (ch == '<') {
                    if (text.charAt(pos + 1) == 'i') {
                        if (text.charAt(pos + 2) == '>') {
                            int nextTag = text.indexOf('<', pos + 3);
                            int closeTag = text.indexOf("</i>", pos + 3);
                            if (nextTag != -1 && nextTag == closeTag) {
                                String digits = "";
                                for (int k = 0; text.charAt(pos + 3 + k) != '<'; k++) {
                                    digits = digits + text.charAt(pos + 3 + k);
                                }
                                boolean numeric = true;
                                try {
                                    Integer.parseInt(digits);
                                } catch (Exception e) {
                                    numeric = false;
                                }
                                if (numeric) {
                                    if (pendingWidth > 0) {
                                        Object[] flushed = new Object[6];
                                        flushed[0] = new Integer(row);
                                        flushed[1] = color;
                                        flushed[2] = pending;
                                        flushed[3] = new Integer(rowX);
                                        if (markNext) {
                                            flushed[4] = new Integer(1);
                                        }
                                        rowX += pendingWidth;
                                        pending = "";
                                        segments.addElement(flushed);
                                    }
                                    // Measures the glyph run with a null Graphics and adds the
                                    // same 2 pixels drawTextSegment adds, so layout and drawing
                                    // agree.
                                    int iconWidth = drawGlyphs(null, SanguoCanvas.sprite, SanguoCanvas.glyphBaseFrame,
                                            digits, 0, 0, 0, 20) + 2;
                                    segment = new Object[6];
                                    segment[1] = null;
                                    segment[2] = text.substring(pos, closeTag + 4);
                                    if (rowX + iconWidth > maxWidth) {
                                        rowX = 0;
                                        row++;
                                    }
                                    segment[0] = new Integer(row);
                                    segment[3] = new Integer(rowX);
                                    segments.addElement(segment);
                                    // The loop's next++ then lands just past "</i>".
                                    next = closeTag + 3;
                                    rowX += iconWidth;
                                    pendingWidth = 0;
                                    break parse;
                                }
                            }
                        }
                    } else {
                        // <cRRGGBB> collects hex digits up to '>', flushes the pending run in the
                        // old colour, then switches colour. An optional {x} or {d} right after '>'
                        // sets the style that </c> will store in slot 5: {x} plain and {d}
                        // outlined.
                        if (text.charAt(pos + 1) == 'c') {
                            next = pos + 2;
                            String hex = "";
                            for (; text.charAt(next) != '>'; next++) {
                                hex = hex + text.charAt(next);
                            }
                            if (pendingWidth > 0) {
                                segment = new Object[6];
                                segment[0] = new Integer(row);
                                segment[1] = color;
                                segment[2] = pending;
                                segment[3] = new Integer(rowX);
                                if (markNext) {
                                    segment[4] = new Integer(1);
                                    markNext = false;
                                }
                                rowX += pendingWidth;
                                segments.addElement(segment);
                            }
                            // next points at '>'; skipping 3 more leaves it on the '}', so the
                            // loop's next++ moves past the style tag.
                            if ("{x}".equals(text.substring(next + 1, next + 4))) {
                                plainStyle = true;
                                next += 3;
                            } else if ("{d}".equals(text.substring(next + 1, next + 4))) {
                                next += 3;
                                plainStyle = false;
                                outlineStyle = true;
                            } else {
                                plainStyle = false;
                                outlineStyle = false;
                            }
                            // Example: <cff0000> sets the colour to the integer 0xff0000.
                            color = new Integer(Integer.parseInt(hex, 16));
                            pending = "";
                            pendingWidth = 0;
                            break parse;
                        }
                        // Any "</" is taken as a four-character closing tag: next = pos + 3 and
                        // the loop's next++ skip it. The run is flushed with the colour and style
                        // in force, then the colour returns to the default.
                        if (text.charAt(pos + 1) == '/') {
                            next = pos + 3;
                            if (pendingWidth > 0) {
                                segment = new Object[6];
                                segment[0] = new Integer(row);
                                segment[1] = color;
                                segment[2] = pending;
                                segment[3] = new Integer(rowX);
                                if (markNext) {
                                    segment[4] = new Integer(1);
                                    markNext = false;
                                }
                                if (plainStyle) {
                                    segment[5] = new Integer(1);
                                } else if (outlineStyle) {
                                    segment[5] = new Integer(2);
                                }
                                rowX += pendingWidth;
                                segments.addElement(segment);
                                pendingWidth = 0;
                                pending = "";
                            }
                            color = null;
                            break parse;
                        }
                    }
                } else if (ch == '|') {
                    // '|' only marks the next run; when the row does not overflow it is not added
                    // to the run's text.
                    markNext = true;
                }
                char current = text.charAt(pos);
                // Carriage returns are dropped: next = pos and the loop's next++ step over them.
                if (current == '\r') {
                    next = pos;
                } else {
                    // A newline ends the row even if pending is empty, emitting a possibly empty
                    // segment so every line keeps its row number.
                    if (current == '\n') {
                        segments.addElement(new Object[]{new Integer(row), color, pending, new Integer(rowX), null, null});
                        rowX = 0;
                        pending = "";
                        pendingWidth = 0;
                        row++;
                    } else {
                        int charWidth = font.charWidth(current);
                        // Overflow flushes the run so far and starts the next row with this
                        // character alone.
                        if (rowX + pendingWidth + charWidth > maxWidth) {
                            segment = new Object[6];
                            segment[0] = new Integer(row);
                            segment[1] = color;
                            segment[2] = pending;
                            segment[3] = new Integer(rowX);
                            if (markNext) {
                                segment[4] = new Integer(1);
                                markNext = false;
                            }
                            pending = "" + current;
                            segments.addElement(segment);
                            row++;
                            rowX = 0;
                            pendingWidth = charWidth;
                        } else if (current != '\n' && current != '|') {
                            pending = pending + current;
                            pendingWidth += charWidth;
                        }
                        // The last character of the text flushes whatever run remains.
                        if (current == '\n' || pos == text.length() - 1) {
                            segment = new Object[6];
                            segment[0] = new Integer(row);
                            segment[1] = color;
                            segment[2] = pending;
                            segment[3] = new Integer(rowX);
                            if (markNext) {
                                segment[4] = new Integer(1);
                                markNext = false;
                            }
                            rowX = 0;
                            pending = "";
                            pendingWidth = 0;
                            segments.addElement(segment);
                            row++;
                        }
                    }
                    next = pos;
                }
            }
            next++;
        }
        return segments;
    }

    /**
     * Adds offset to each pixel's packed ARGB value, so a carry out of one channel spills into the
     * next. Opaque white (-1) becomes 0x00FFFFFF, white with zero alpha, and pixels already equal
     * to that are kept, so those areas come out transparent.
     */
    public static Image tintImage(Image img, int offset) {
        int width = img.getWidth();
        int height = img.getHeight();
        int[] colors = new int[(width * height)];
        img.getRGB(colors, 0, width, 0, 0, width, height);
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == -1) {
                colors[i] = 16777215;
            } else if (colors[i] != 16777215) {
                colors[i] = colors[i] + offset;
            }
        }
        return Image.createRGBImage(colors, width, height, true);
    }

    /**
     * Big-endian: bytes 0x12 0x34 give 0x1234; values of 0x8000 and above come out negative.
     */
    public static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff);
    }

    /**
     * Big-endian counterpart of writeInt.
     */
    public static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8
                | bytes[offset + 3] & 0xff;
    }

    /**
     * Writes value most significant byte first: 0x01020304 becomes 01 02 03 04 at offset..offset +
     * 3.
     */
    public static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24 & 0xff);
        bytes[offset + 1] = (byte) (value >> 16 & 0xff);
        bytes[offset + 2] = (byte) (value >> 8 & 0xff);
        bytes[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Sends three ints in a packet of type 162; any write or send failure is ignored.
     */
    public static void sendPurchase(int itemId, int amount, int target) {
        PacketBuffer packet = new PacketBuffer(162);
        try {
            packet.writeInt(itemId);
            packet.writeInt(amount);
            packet.writeInt(target);
            NetworkTask.sendRequest(packet);
        } catch (Exception e) {
        }
    }

    /**
     * Writes the intersection of two rectangles into result as {x, y, width, height}.
     */
    public static void intersectRect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2,
            int[] result) {
        // Edges are computed in long so x + width cannot wrap.
        long right1 = (long) x1 + width1;
        long bottom1 = (long) height1 + y1;
        long right2 = (long) width2 + x2;
        long bottom2 = (long) y2 + height2;
        // The result origin is the larger of the two origins, stored back into x2 and y2.
        if (x1 >= x2) {
            x2 = x1;
        }
        if (y1 >= y2) {
            y2 = y1;
        }
        // Width is the nearer right edge minus that origin and may be zero or negative when the
        // rectangles do not overlap: (0,0,10,10) with (5,5,10,10) gives (5,5,5,5), while with
        // (20,0,5,5) it gives x 20 and width -10.
        long width = (right1 <= right2 ? right1 : right2) - x2;
        long height = (bottom1 <= bottom2 ? bottom1 : bottom2) - y2;
        long clampedWidth = width < -2147483648L ? -2147483648L : width;
        long clampedHeight = height < -2147483648L ? -2147483648L : height;
        result[0] = x2;
        result[1] = y2;
        result[2] = (int) clampedWidth;
        result[3] = (int) clampedHeight;
    }

    /**
     * Chooses the main and secondary facing for a move from one point to another.
     */
    public static void computeFacing(int defaultMain, int defaultSecondary, int fromX, int fromY, int toX, int toY,
            int[] result) {
        // The longer axis picks result[0]: when |dx| >= |dy| it is 1 for dx >= 0 and 2 otherwise,
        // else 0 for dy >= 0 and 3 otherwise; result[1] records the side of the shorter axis. From
        // (0,0) to (5,-2) gives 1 and 0, and no movement keeps the defaults.
        int dx = toX - fromX;
        int dy = toY - fromY;
        result[0] = defaultMain;
        result[1] = defaultSecondary;
        if (dx != 0 || dy != 0) {
            // Ties go to the horizontal branch, so (0,0) to (3,3) gives 1 and 2.
            if (Math.abs(dx) - Math.abs(dy) >= 0) {
                if (dx >= 0) {
                    result[0] = 1;
                    if (dy >= 0) {
                        result[1] = 2;
                    } else {
                        result[1] = 0;
                    }
                } else {
                    result[0] = 2;
                    if (dy >= 0) {
                        result[1] = 3;
                    } else {
                        result[1] = 1;
                    }
                }
            } else if (dy >= 0) {
                result[0] = 0;
                if (dx >= 0) {
                    result[1] = 2;
                } else {
                    result[1] = 3;
                }
            } else {
                result[0] = 3;
                if (dx >= 0) {
                    result[1] = 0;
                } else {
                    result[1] = 1;
                }
            }
        }
    }

    /**
     * Packet type 107 when primary, 108 otherwise; fields are synced time, x, y and one type byte,
     * in that order. A write failure is printed and the packet is not sent.
     */
    public static void sendCommand(int type, int x, int y, boolean primary) {
        PacketBuffer packet;
        if (primary) {
            packet = new PacketBuffer(107);
        } else {
            packet = new PacketBuffer(108);
        }
        try {
            packet.writeInt(NetworkTask.getSyncedTime());
            packet.writeInt(x);
            packet.writeInt(y);
            packet.writeByte((byte) type);
            NetworkTask.sendRequest(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one entry decoded by handleUnitUpdate or handleUnitUpdates. Kind 1 units are players
     * found through GameState.getEntity; kinds 3, 5 and 6 are NPCs found through getFighter; other
     * kinds are ignored.
     */
    private static void applyUnitUpdate(int kind, int templateId, int unitId, boolean removed, int extra) {
        switch (kind) {
        case 1: {
            NetPlayer player = GameState.getEntity(unitId);
            if (removed) {
                if (player != null) {
                    player.finished = true;
                    // Players outside a team leave the world unless imageCache still holds their
                    // getSlot() key. Team members stay and only get command 14040.
                    if (!player.isInteractive()) {
                        if (GameState.imageCache.get(new Integer(player.getSlot())) == null) {
                            GameState.removeObject(player, false, false);
                        }
                        break;
                    }
                    GameState.worldState.dispatchCommand(14040, new Integer(player.getSlot()));
                }
                break;
            }
            // A new player is added and sendDismiss(unitId) runs, which either replays a cached
            // packet or sends a type 196 request.
            if (player == null) {
                player = NetPlayer.createNetPlayer(templateId, unitId);
                GameState.addObject(player);
                GameUtils.sendDismiss(unitId);
            }
            if (player.isInteractive()) {
                GameState.worldState.dispatchCommand(14041, new Integer(player.getSlot()));
            }
            // x = -1000 parks the player off-map; handleUnitState snaps any unit with x below -500
            // to the next position it receives.
            player.body.setPosition(-1000, player.body.getY());
            player.finished = false;
            break;
        }
        case 3:
        case 5:
        case 6: {
            NpcSprite npc = (NpcSprite) GameState.getFighter(unitId);
            if (removed) {
                GameState.removeObject(npc, true, false);
                break;
            }
            if (npc == null) {
                // extra is the unsigned short that only non-removed NPC entries carry; kind 6 NPCs
                // also get command 10010 with their slot.
                NpcSprite created = NpcSprite.createNpc((byte) kind, templateId, unitId, extra);
                GameState.addObject(created);
                GameUtils.sendDismiss(unitId);
                if (kind == 6) {
                    created.dispatchCommand(10010, new Integer(created.getSlot()));
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the part of a tile map visible in a view centred on the focus point.
     */
    public static void drawTileMapViewport(Sprite tiles, Vector tileRows, Vector transformRows, int focusX, int focusY,
            int viewWidth, int viewHeight, int tileWidth, int tileHeight, Graphics g) {
        // Tile rows are byte arrays of frame indexes, all as long as the first; transformRows has
        // the same shape and gives each tile's transform.
        int rows = tileRows.size();
        int mapWidth = ((byte[]) tileRows.elementAt(0)).length * tileWidth;
        int mapHeight = rows * tileHeight;
        int left;
        // Horizontal scroll keeps the view inside the map: near the left edge left is 0, near the
        // right edge it becomes mapWidth - viewWidth, otherwise the focus is centred. With
        // mapWidth 320, viewWidth 240 and focusX 300, 20 < 120 so left = 300 - 220 = 80.
        if (focusX < viewWidth / 2) {
            left = 0;
        } else if (mapWidth - focusX < viewWidth / 2) {
            left = focusX - (viewWidth - (mapWidth - focusX));
        } else {
            left = focusX - viewWidth / 2;
        }
        int top;
        if (focusY < viewHeight / 2) {
            top = 0;
        } else if (mapHeight - focusY < viewHeight / 2) {
            top = focusY - (viewHeight - (mapHeight - focusY));
        } else {
            top = focusY - viewHeight / 2;
        }
        // The first tile is drawn offsetX pixels left of 0, which gives pixel-level scrolling.
        int offsetX = left % tileWidth;
        int offsetY = top % tileHeight;
        int startX = 0 - offsetX;
        int startY = 0 - offsetY;
        // Counts are rounded up to cover the partial tile at the far edge: tileWidth 16, viewWidth
        // 240 and offsetX 5 give 245 / 16 = 15 remainder 5, so 16 columns.
        int rowCount = (viewHeight + offsetY) % tileHeight > 0 ? (offsetY + viewHeight) / tileHeight + 1
                : (offsetY + viewHeight) / tileHeight;
        int columnCount = (viewWidth + offsetX) % tileWidth > 0 ? (viewWidth + offsetX) / tileWidth + 1
                : (viewWidth + offsetX) / tileWidth;
        int firstRow = top / tileHeight;
        int firstColumn = left / tileWidth;
        // Tile indexes are not clamped, so the map must be at least as large as the view in each
        // direction.
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                tiles.drawFrameAnchored(g, ((byte[]) tileRows.elementAt(row + firstRow))[column + firstColumn],
                        startX + column * tileWidth, startY + row * tileHeight,
                        ((byte[]) transformRows.elementAt(row + firstRow))[column + firstColumn], 0);
            }
        }
    }

    /**
     * Draws every tile at its map position from the origin, with no scrolling or clipping.
     */
    public static void drawTileMap(Sprite tiles, Vector tileRows, Vector transformRows, int tileWidth, int tileHeight,
            Graphics g) {
        int rows = tileRows.size();
        int columns = ((byte[]) tileRows.elementAt(0)).length;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                tiles.drawFrameAnchored(g, ((byte[]) tileRows.elementAt(row))[column], column * tileWidth,
                        row * tileHeight, ((byte[]) transformRows.elementAt(row))[column], 0);
            }
        }
    }

    /**
     * Wire order: a header byte whose top bit means removal and whose low 7 bits give the kind,
     * then template id and unit id as ints. Only a non-removed NPC entry (kinds 3, 5, 6) carries a
     * further unsigned short, so the reads must follow this branch exactly.
     */
    public static void handleUnitUpdate(PacketBuffer packet) {
        int header = packet.readUnsignedByte();
        boolean removed = (header & 0x80) == 128;
        int kind = header & 0x7F;
        int templateId = packet.readInt();
        int unitId = packet.readInt();
        switch (kind) {
        case 1:
            applyUnitUpdate(kind, templateId, unitId, removed, -1);
            break;
        case 3:
        case 5:
        case 6:
            if (removed) {
                applyUnitUpdate(kind, templateId, unitId, removed, -1);
                break;
            }
            applyUnitUpdate(kind, templateId, unitId, removed, packet.readUnsignedShort());
            break;
        default:
            break;
        }
        packet.hasTag = true;
    }

    /**
     * Reads the unit id and two ints and forwards them as command 10061 when alternate, else
     * 10060; an unknown unit id is ignored.
     */
    public static void handleUnitAction(PacketBuffer packet, boolean alternate) {
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            if (alternate) {
                unit.dispatchCommand(10061, new int[] { 1, unitId, first, second, 0 });
            } else {
                unit.dispatchCommand(10060, new int[] { 1, unitId, first, second, 0 });
            }
        }
    }

    /**
     * Overwrites any value under key; getInt reads it back.
     */
    public static void putInt(String key, int value) {
        stringValues.put(key, new Integer(value));
    }

    public static void putValue(String key, Object value) {
        stringValues.put(key, value);
    }

    /**
     * Style 0 panel in buttonColors, with no tint.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawStyledPanel(g, x, y, width, height, 0, 0);
    }

    /**
     * Fills a rectangle with a colour whose top byte is alpha; translucent colours use a cached one-line image.
     */
    public static void fillAlphaRect(Graphics g, int color, int x, int y, int width, int height) {
        // alpha keeps the top byte in place: 0 draws nothing, 0xFF000000 (-16777216) is a plain
        // opaque fill, and anything else goes through a translucent image.
        int alpha = color & ~0xffffff;
        if (alpha != 0) {
            if (alpha == -16777216) {
                g.setColor(0xffffff & color);
                g.fillRect(x, y, width, height);
            } else {
                // One screen-wide, one-pixel-tall image per colour is built once and reused;
                // drawing it once per row under a clip covers the rectangle.
                patternImage = (Image) patternCache.get(new Integer(color));
                if (patternImage == null) {
                    int[] pixels = new int[SanguoCanvas.screenWidth];
                    for (int i = 0; i < SanguoCanvas.screenWidth; i++) {
                        pixels[i] = color;
                    }
                    patternImage = Image.createRGBImage(pixels, SanguoCanvas.screenWidth, 1, true);
                    patternCache.put(new Integer(color), patternImage);
                }
                // After the rows are drawn the clip is the full screen, whatever it was before the
                // call.
                g.clipRect(x, y, width, height);
                for (int i = 0; i < height; i++) {
                    g.drawImage(patternImage, x, y + i, 20);
                }
                g.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
            }
        }
    }

    /**
     * Fills the rectangle with colors[0], then draws four one-pixel outlines with colors[1..4],
     * each inset one more pixel. Style picks the palette: 0 buttonColors as is, 1 a grey set mixed
     * with tint only when tint is non-zero, 2 a mixed copy of buttonColors, 3 a brightened copy, 4
     * another set mixed with tint. colors is used unconditionally, so style must be 0..4.
     */
    public static void drawStyledPanel(Graphics g, int x, int y, int width, int height, int style, int tint) {
        int[] colors = null;
        switch (style) {
        case 0:
            colors = buttonColors;
            break;
        case 1:
            colors = new int[]{13421772, 7566195, 10526880, 11119017, 12566463};
            if (tint != 0) {
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = ColorUtil.mix(colors[i], tint);
                }
            }
            break;
        case 2:
            colors = new int[buttonColors.length];
            System.arraycopy(buttonColors, 0, colors, 0, buttonColors.length);
            for (int i = 0; i < colors.length; i++) {
                colors[i] = ColorUtil.mix(colors[i], tint);
            }
            break;
        case 3:
            colors = new int[buttonColors.length];
            System.arraycopy(buttonColors, 0, colors, 0, buttonColors.length);
            for (int i = 0; i < colors.length; i++) {
                colors[i] = SpriteSheet.brighten(colors[i], tint);
            }
            break;
        case 4:
            colors = new int[]{9959840, 2408244, 6153066, 6742899, 9496729};
            for (int i = 0; i < colors.length; i++) {
                colors[i] = ColorUtil.mix(colors[i], tint);
            }
            break;
        default:
            break;
        }
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[1]);
        g.drawRect(x, y, width, height);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(colors[3]);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(colors[4]);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Draws one corner frame four times with transforms 0, 2, 1 and 3 for the top-left, top-right,
     * bottom-left and bottom-right corners, each flush with its corner.
     */
    public static void drawCorners(Graphics g, int x, int y, int width, int height, Sprite sprite, int frame) {
        int frameWidth = sprite.getWidth(frame);
        int frameHeight = sprite.getHeight(frame);
        sprite.drawFrameTransformed(g, frame, x, y, 0);
        sprite.drawFrameTransformed(g, frame, x + width - frameWidth, y, 2);
        sprite.drawFrameTransformed(g, frame, x, y + height - frameHeight, 1);
        sprite.drawFrameTransformed(g, frame, x + width - frameWidth, y + height - frameHeight, 3);
    }

    /**
     * Repeats the frame over the area, rounding column and row counts up and clipping so the last
     * tiles are cut at the edge: width 50 with 16-pixel tiles draws 4 columns, the last showing 2
     * pixels. Tile size comes from the untransformed frame, and the caller's clip is restored.
     */
    public static void drawTiledArea(Graphics g, int x, int y, int width, int height, Sprite tiler, int frameId, int transform) {
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        int tileWidth = tiler.getWidth(frameId);
        int tileHeight = tiler.getHeight(frameId);
        int columns = width / tileWidth;
        if (width % tileWidth > 0) {
            ++columns;
        }
        int rows = height / tileHeight;
        if (height % tileHeight > 0) {
            ++rows;
        }
        g.clipRect(x, y, width, height);
        for (int rowStart = 0; rowStart < rows; ++rowStart) {
            int tileX = x;
            for (int columnStart = 0; columnStart < columns; ++columnStart) {
                tiler.drawFrameTransformed(g, frameId, tileX, y, transform);
                tileX += tileWidth;
            }
            y += tileHeight;
        }
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * colors[0] fills width - 1 by height - 1; each further colour draws an outline one pixel
     * further in, the first at (x, y, width - 1, height - 1) and the second at (x + 1, y + 1,
     * width - 3, height - 3).
     */
    public static void drawBorderedRect(Graphics g, int x, int y, int width, int height, int[] colors) {
        int count = colors.length;
        g.setColor(colors[0]);
        g.fillRect(x, y, width - 1, height - 1);
        int borderX = x - 1;
        int borderY = y - 1;
        int borderWidth = width + 1;
        int borderHeight = height + 1;
        for (int i = 1; i < count; i++) {
            borderX++;
            borderY++;
            borderWidth -= 2;
            borderHeight -= 2;
            g.setColor(colors[i]);
            g.drawRect(borderX, borderY, borderWidth, borderHeight);
        }
    }

    /**
     * Repeats the frame along x for length pixels, rounding the count up and clipping the last
     * copy; the caller's clip is restored.
     */
    public static void drawHorizontalStrip(Graphics g, int x, int y, int length, Sprite sprite, int frame, int transform) {
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        int frameWidth = sprite.getWidth(frame);
        int frameHeight = sprite.getHeight(frame);
        int step;
        // Transforms 4..7 rotate the frame, swapping width and height
        if (transform != 4 && transform != 7 && transform != 6 && transform != 5) {
            step = frameWidth;
        } else {
            step = frameHeight;
            frameHeight = frameWidth;
        }
        // Example: length 50 with a 16-pixel step draws 4 copies.
        int count = length / step;
        if (length % step > 0) {
            count++;
        }
        g.clipRect(x, y, length, frameHeight);
        for (int i = 0; i < count; i++) {
            sprite.drawFrameTransformed(g, frame, x, y, transform);
            x += step;
        }
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Vertical counterpart of drawHorizontalStrip: copies step down by the displayed height and
     * the clip is frameWidth wide.
     */
    public static void drawVerticalStrip(Graphics g, int x, int y, int length, Sprite sprite, int frame, int transform) {
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        int frameWidth = sprite.getWidth(frame);
        int frameHeight = sprite.getHeight(frame);
        int step;
        // Transforms 4..7 rotate the frame, swapping width and height
        if (transform != 4 && transform != 7 && transform != 6 && transform != 5) {
            step = frameHeight;
        } else {
            step = frameWidth;
            frameWidth = frameHeight;
        }
        int count = length / step;
        if (length % step > 0) {
            count++;
        }
        g.clipRect(x, y, frameWidth, length);
        for (int i = 0; i < count; i++) {
            sprite.drawFrameTransformed(g, frame, x, y, transform);
            y += step;
        }
        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Raises the text by rise * percent / 100 pixels, so percent moves it from y at 0 to y - rise
     * at 100; rise 30 at 50 percent lifts it 15 pixels. Both paths use anchor 33.
     */
    public static void drawFloatingText(Graphics g, int x, int y, String text, int color, int rise, int percent,
            int unused, boolean outlined) {
        int drawY = y - rise * percent / 100;
        if (outlined) {
            drawOutlinedText(g, text, x, drawY, color, 0, 33);
        } else {
            g.setColor(color);
            g.drawString(text, x, drawY, 33);
        }
    }

    public static void drawFloatingDigits(Graphics g, int x, int y, int[] digits, int style, int rise, int percent,
            int unused) {
        // digits are frame offsets as produced by digitsOf (10 and 11 for the sign frames). style
        // selects a block of digitStyleFrames frames.
        int baseFrame = SanguoCanvas.digitBaseFrame + SanguoCanvas.digitStyleFrames * style;
        // The run is centred on x using baseFrame's width times the digit count, while each step
        // advances by that frame's actual width.
        int drawX = x - digits.length * SanguoCanvas.sprite.getWidth(baseFrame) / 2;
        // Same rise rule as drawFloatingText.
        int drawY = y - rise * percent / 100;
        for (int i = 0; i < digits.length; i++) {
            int frame = digits[i] + baseFrame;
            SanguoCanvas.sprite.drawFrame(g, frame, drawX, drawY);
            drawX += SanguoCanvas.sprite.getWidth(frame);
        }
    }

    /**
     * Draws a bubble whose bottom edge sits tailSize above y, with tail frame 13 placed at (x, y -
     * tailSize), corner frame 14 and the lines in black; nothing is drawn for a null array.
     */
    public static void drawSpeechBubble(Graphics g, int x, int y, String[] lines, Sprite sprite) {
        if (lines != null) {
            int cornerWidth = sprite.getWidth(14);
            int cornerHeight = sprite.getHeight(14);
            int tailSize = sprite.getWidth(13);
            int count = lines.length;
            int maxWidth = 0;
            int i = 0;
            // Lines are measured as rich text with a null Graphics, so tags cost nothing and icons
            // count at their drawn width.
            while (i < count) {
                int width = drawRichText(null, lines[i], 0, 0, 0, 0, true, 0);
                if (maxWidth >= width) {
                    width = maxWidth;
                }
                i++;
                maxWidth = width;
            }
            // Box width leaves a corner width on each side plus 2 pixels; height is one font line
            // per entry but at least two corner heights.
            int boxWidth = (cornerWidth << 1) + maxWidth + 2;
            int boxHeight = NetworkTask.font.getHeight() * count;
            if (boxHeight < cornerHeight << 1) {
                boxHeight = cornerHeight << 1;
            }
            // left = x - cornerWidth - boxWidth / 2, so the box sits one corner width to the left
            // of centred on x.
            int left = x - cornerWidth - (boxWidth >> 1);
            int top = y - tailSize - boxHeight;
            int right = left + boxWidth;
            // The translucent fill is split into a middle band plus top and bottom strips between
            // the corners, leaving the four corner squares to the corner sprite.
            fillAlphaRect(g, -1426391067, left, top + cornerHeight, boxWidth, boxHeight - (cornerHeight << 1));
            fillAlphaRect(g, -1426391067, left + cornerWidth, top, boxWidth - (cornerWidth << 1), cornerHeight);
            fillAlphaRect(g, -1426391067, left + cornerWidth, top + boxHeight - cornerHeight,
                    boxWidth - (cornerWidth << 1), cornerHeight);
            g.setColor(5179648);
            g.drawLine(left + cornerWidth, top, left + boxWidth - cornerWidth, top);
            g.drawLine(left + cornerWidth, top + boxHeight, left + boxWidth - cornerWidth, top + boxHeight);
            g.drawLine(left, top + cornerHeight, left, top + boxHeight - cornerHeight);
            g.drawLine(right, top + cornerHeight, right, top + boxHeight - cornerHeight);
            sprite.drawFrameAnchored(g, 13, x, y - tailSize, 3, 24);
            drawCorners(g, left, top, boxWidth, boxHeight, sprite, 14);
            g.setColor(0);
            for (int line = 0; line < count; line++) {
                // Null lines are skipped when drawing; a line containing {x} is drawn outlined.
                if (lines[line] != null) {
                    drawRichText(g, lines[line], left + cornerWidth, top + NetworkTask.font.getHeight() * line, 0, 0,
                            lines[line].indexOf("{x}") != -1, 20);
                }
            }
        }
    }

    public static void drawTextLine(Graphics g, String text, int x, int y, int anchor) {
        // All text drawn through here is raised by NetworkTask.scrollOffset.
        g.drawString(text, x, y - NetworkTask.scrollOffset, anchor);
    }

    /**
     * A negative outlineColor draws plain text. Otherwise the outline is drawn first in
     * outlineColor and the text on top: mode 0 at all eight neighbours, mode 1 at the four edge
     * neighbours, mode 2 as one shadow a pixel down and right, other modes with no outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (outlineColor < 0) {
            g.setColor(color);
            drawTextLine(g, text, x, y, anchor);
        } else {
            switch (SanguoCanvas.outlineMode) {
            case 0:
                g.setColor(outlineColor);
                drawTextLine(g, text, x + 1, y - 1, anchor);
                drawTextLine(g, text, x - 1, y + 1, anchor);
                drawTextLine(g, text, x - 1, y - 1, anchor);
                drawTextLine(g, text, x + 1, y + 1, anchor);
                drawTextLine(g, text, x, y - 1, anchor);
                drawTextLine(g, text, x, y + 1, anchor);
                drawTextLine(g, text, x - 1, y, anchor);
                drawTextLine(g, text, x + 1, y, anchor);
                break;
            case 1:
                g.setColor(outlineColor);
                drawTextLine(g, text, x, y - 1, anchor);
                drawTextLine(g, text, x, y + 1, anchor);
                drawTextLine(g, text, x - 1, y, anchor);
                drawTextLine(g, text, x + 1, y, anchor);
                break;
            case 2:
                g.setColor(outlineColor);
                drawTextLine(g, text, x + 1, y + 1, anchor);
                break;
            default:
                break;
            }
            g.setColor(color);
            drawTextLine(g, text, x, y, anchor);
        }
    }

    /**
     * Same outline modes, but shifted so every pixel lands at offsets 0..2 right of and below (x,
     * y), with the text at (x + 1, y + 1); in mode 2 the shadow is at (x + 1, y + 1) and the text
     * at (x, y).
     */
    public static void drawOutlinedTextShifted(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (outlineColor < 0) {
            g.setColor(color);
            drawTextLine(g, text, x, y, anchor);
        } else {
            switch (SanguoCanvas.outlineMode) {
            case 0:
                g.setColor(outlineColor);
                drawTextLine(g, text, x + 2, y, anchor);
                drawTextLine(g, text, x, y + 2, anchor);
                drawTextLine(g, text, x, y, anchor);
                drawTextLine(g, text, x + 2, y + 2, anchor);
                drawTextLine(g, text, x + 1, y, anchor);
                drawTextLine(g, text, x + 1, y + 2, anchor);
                drawTextLine(g, text, x, y + 1, anchor);
                drawTextLine(g, text, x + 2, y + 1, anchor);
                break;
            case 1:
                g.setColor(outlineColor);
                drawTextLine(g, text, x + 1, y, anchor);
                drawTextLine(g, text, x + 1, y + 2, anchor);
                drawTextLine(g, text, x, y + 1, anchor);
                drawTextLine(g, text, x + 2, y + 1, anchor);
                break;
            case 2:
                g.setColor(outlineColor);
                drawTextLine(g, text, x + 1, y + 1, anchor);
                g.setColor(color);
                drawTextLine(g, text, x, y, anchor);
                return;
            default:
                break;
            }
            g.setColor(color);
            drawTextLine(g, text, x + 1, y + 1, anchor);
        }
    }

    /**
     * Grows result, {x, y, width, height}, to cover bounds; width 0 marks an empty rectangle.
     * Empty bounds leave result unchanged and an empty result becomes a copy; (0,0,10,10) united
     * with (5,5,10,10) gives (0,0,15,15).
     */
    public static void computeRectUnion(int[] result, int[] bounds) {
        if (bounds[2] != 0) {
            if (result[2] == 0) {
                result[0] = bounds[0];
                result[1] = bounds[1];
                result[2] = bounds[2];
                result[3] = bounds[3];
            } else {
                // The old origin is saved before result[0] and result[1] change, because the old
                // right and bottom edges are computed from it.
                int newX = result[0];
                int newY = result[1];
                result[0] = (newX < bounds[0] ? newX : bounds[0]);
                result[1] = (newY < bounds[1] ? newY : bounds[1]);
                result[2] = ((result[2] + newX > bounds[0] + bounds[2] ? result[2] + newX : bounds[0] + bounds[2]) - result[0]);
                result[3] = ((result[3] + newY > bounds[1] + bounds[3] ? result[3] + newY : bounds[1] + bounds[3]) - result[1]);
            }
        }
    }

    /**
     * Edges are inclusive on both sides, so a point at x + width is inside.
     */
    public static boolean rectContains(int x, int y, int width, int height, int targetX, int targetY) {
        return x <= targetX && x + width >= targetX && y <= targetY && y + height >= targetY;
    }

    /**
     * Strict comparisons: rectangles that only share an edge do not intersect.
     */
    public static boolean rectIntersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return x1 + width1 > x2 && x1 < x2 + width2 && y1 + height1 > y2 && y1 < y2 + height2;
    }

    /**
     * Inclusive, so a rectangle contains itself.
     */
    public static boolean rectContainsRect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return (x1 <= x2 && x1 + width1 >= x2 + width2 && y1 <= y2 && y1 + height1 >= y2 + height2);
    }

    /**
     * Stores data in the record whose first byte is the tag, adding a record if none has it.
     */
    public static boolean writeTaggedRecord(String storeName, byte[] data, byte tag) {
        // Records are stored as the tag byte followed by data. The first record with that tag in
        // enumeration order is overwritten; if none matches, one is added. Any exception returns
        // false, and the store is closed either way.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (true) {
                int recordId;
                if (records.hasNextElement()) {
                    recordId = records.nextRecordId();
                    byte[] existing = store.getRecord(recordId);
                    // Empty or differently tagged records are skipped; continue re-tests
                    // hasNextElement.
                    if (existing.length <= 0 || existing[0] != tag) {
                        continue;
                    }
                } else {
                    recordId = -1;
                }
                // The enumeration is released before the store is written.
                records.destroy();
                byte[] record = new byte[data.length + 1];
                System.arraycopy(data, 0, record, 1, data.length);
                record[0] = tag;
                if (recordId == -1) {
                    store.addRecord(record, 0, record.length);
                    break;
                }
                store.setRecord(recordId, record, 0, record.length);
                break;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /**
     * Returns the data of the record whose first byte is the tag, without the tag, or null.
     */
    public static byte[] readTaggedRecord(String storeName, byte tag) {
        // The store is opened without creating it, so a missing store returns null. A record
        // holding only the tag yields an empty array, not null.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            byte[] record;
            while (true) {
                if (records.hasNextElement()) {
                    record = records.nextRecord();
                    if (record.length <= 0 || record[0] != tag) {
                        continue;
                    }
                } else {
                    record = null;
                }
                break;
            }
            records.destroy();
            byte[] result;
            if (record != null) {
                result = new byte[record.length - 1];
                System.arraycopy(record, 1, result, 0, record.length - 1);
            } else {
                result = null;
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Opens or creates the store; returns null when the id does not exist or anything else throws.
     */
    public static byte[] readRecord(String storeName, int recordId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            data = store.getRecord(recordId);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * true only when deleteRecord completed; a missing record or any other failure gives false.
     */
    public static boolean deleteRecordAt(String storeName, int recordId) {
        RecordStore store = null;
        boolean deleted = true;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            store.deleteRecord(recordId);
        } catch (Exception e) {
            deleted = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return deleted;
    }

    /**
     * Failures, including a missing store, are ignored.
     */
    public static void deleteRecordStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the named resource from one of three folders chosen by getUiModel(); any model other
     * than the two tested uses the third folder. Returns null when anything throws, and the stream
     * is closed either way.
     */
    public static byte[] loadResource(String name) {
        byte[] data = null;
        InputStream stream = null;
        try {
            if (SanguoCanvas.getUiModel().equals("AndroidSmall")) {
                stream = SanguoMIDlet.instance.getClass().getResourceAsStream("/AndroidSmall/" + name);
            } else if (SanguoCanvas.getUiModel().equals("AndroidNew")) {
                stream = SanguoMIDlet.instance.getClass().getResourceAsStream("/Android/" + name);
            } else {
                stream = SanguoMIDlet.instance.getClass().getResourceAsStream("/AndroidLarge/" + name);
            }
            data = NetworkTask.readFully(stream);
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * Decompresses a complete GZIP member held in memory.
     */
    public synchronized static byte[] gunzip(byte[] buffIn) throws java.io.IOException {
        // Resets the shared bit reader; readBits, decodeSymbol and decodeCodeLengths work only on
        // this static state, and the method is synchronized on the class because every call shares
        // it.
        bitCount = 0;
        bitBuffer = 0;
        inflatePos = 0;

        // Check GZIP magic number and compression method values
        if (readBits(buffIn, 16) != 0x8B1F || readBits(buffIn, 8) != 0x08) {
            // Reached when the first two bytes are not 1F 8B, read least significant first as
            // 0x8B1F, or the method byte is not 8.
            throw new IOException("Invalid GZIP format");
        }

        // Get flags
        int flags = readBits(buffIn, 8);

        // Skip modification time, extra flags and operating system
        inflatePos += 6;

        // Skip optional extra field
        if ((flags & 0x04) != 0) {
            // The extra field's 16-bit length is read little-endian and skipped; whole-byte reads
            // keep bitCount at 0, so inflatePos can be moved directly.
            inflatePos += readBits(buffIn, 16);
        }

        // Skip optional file name
        if ((flags & 0x08) != 0) {
            // Skips through the terminating zero byte.
            do ; while (buffIn[inflatePos++] != 0);
        }

        // Skip optional file comment
        if ((flags & 0x10) != 0) {
            do ; while (buffIn[inflatePos++] != 0);
        }

        // Skip optional CRC
        if ((flags & 0x02) != 0) {
            inflatePos += 2;
        }

        // The uncompressed size is stored in the last four bytes
        int oldIndex = inflatePos;

        // At least 8 bytes must follow the header, enough for the CRC and size trailer.
        if (buffIn.length < oldIndex + 8) {
            throw new IOException("Invalid GZIP format");
        }

        // The last four bytes hold the uncompressed size little-endian; the two 16-bit reads give
        // the low half, then the high half.
        inflatePos = buffIn.length - 4;

        int outSize = readBits(buffIn, 16) | (readBits(buffIn, 16) << 16);

        // DEFLATE cannot expand data by more than 1032:1
        if (outSize < 0 || (long) outSize > (long) buffIn.length * 1032L) {
            throw new IOException("Invalid GZIP size");
        }

        // The output is exactly the trailer size; bytes the stream never writes remain zero.
        byte[] buffOut = new byte[outSize];

        // Back to the first compressed byte; the trailer CRC is not checked.
        inflatePos = oldIndex;

        int bfinal;
        int totalOut = 0;
        int n = 0;

        do {
            // Each block begins with a final-block bit and a 2-bit type: 0 stored, 2 dynamic
            // Huffman, and any other value is decoded with the fixed tables.
            bfinal = readBits(buffIn, 1);

            int btype = readBits(buffIn, 2);

            if (btype == 0) {
                // No compression
                bitCount = 0;

                // With bitCount at 0 the unread bits of the current byte are dropped, so these
                // reads start on the next byte: a 16-bit length, then its complement, which is
                // read and ignored.
                n = readBits(buffIn, 16);

                readBits(buffIn, 16);

                // The copy must fit both the remaining input and the remaining output.
                if (n > buffIn.length - inflatePos || n > buffOut.length - totalOut) {
                    throw new IOException("Invalid GZIP data");
                }

                System.arraycopy(buffIn, inflatePos, buffOut, totalOut, n);

                inflatePos += n;
                totalOut += n;

            } else {

                int[] tableLit;
                int[] tableDist;

                if (btype == 2) {
                    // Dynamic header: 257..288 literal/length codes, 1..32 distance codes and
                    // 4..19 code-length codes.
                    int nlit = readBits(buffIn, 5) + 257;
                    int ndist = readBits(buffIn, 5) + 1;
                    int nlen = readBits(buffIn, 4) + 4;

                    byte[] mapcl = new byte[19];

                    for (int i = 0; i < nlen; i++) {
                        mapcl[codeLengthOrder[i]] = (byte) readBits(buffIn, 3);
                    }
                    // The code-length tree is built first, then used to decode the literal and
                    // distance length lists in two separate calls.
                    int[] tableCodeLen = buildHuffman(mapcl, 18);
                    byte[] tmpTable = decodeCodeLengths(buffIn, tableCodeLen, nlit);
                    tableLit = buildHuffman(tmpTable, nlit - 1);
                    tmpTable = decodeCodeLengths(buffIn, tableCodeLen, ndist);
                    tableDist = buildHuffman(tmpTable, ndist - 1);
                } else {
                    int i = 0;
                    byte[] maplit = new byte[288];

                    // Fixed literal lengths: 8 bits for 0..143, 9 for 144..255, 7 for 256..279 and
                    // 8 for 280..287; all 32 distance codes are 5 bits.
                    for (i = 0; i < 144; i++) {
                        maplit[i] = 8;
                    }
                    for (i = 144; i < 256; i++) {
                        maplit[i] = 9;
                    }
                    for (; i < 280; i++) {
                        maplit[i] = 7;
                    }
                    for (; i < 288; i++) {
                        maplit[i] = 8;
                    }
                    tableLit = buildHuffman(maplit, 287);

                    byte[] mapdist = new byte[32];

                    for (i = 0; i < mapdist.length; i++) {
                        mapdist[i] = 5;
                    }

                    tableDist = buildHuffman(mapdist, 31);
                }

                for (;;) {
                    // Symbols below 256 are literal bytes, 256 ends the block and higher values
                    // start a length/distance pair.
                    int b = decodeSymbol(buffIn, tableLit);

                    if (b == 256) {
                        break;
                    } else if (b > 256) {

                        int lengthIndex = b - 257;

                        // Indexes 29 and 30 exist in the tables but are rejected here.
                        if (lengthIndex >= 29) {
                            throw new IOException("Invalid GZIP data");
                        }

                        // calculate length
                        int length = lengthBase[lengthIndex];
                        int offset = lengthExtraBits[lengthIndex];

                        if (offset > 0) {
                            length += readBits(buffIn, offset);
                        }

                        b = decodeSymbol(buffIn, tableDist);

                        if (b >= distBase.length) {
                            throw new IOException("Invalid GZIP data");
                        }

                        int distance = distBase[b];
                        offset = distExtraBits[b];

                        if (offset > 0) {
                            distance += readBits(buffIn, offset);
                        }

                        // A back-reference may not reach before the start of the output, and the
                        // match must fit in the output.
                        if (distance > totalOut || length > buffOut.length - totalOut) {
                            throw new IOException("Invalid GZIP data");
                        }

                        // Overlapping matches are copied in growing chunks: with distance 1 and
                        // length 5 after an 'a', the copies add 1, then 2 bytes as distance
                        // doubles, then the remaining 2, giving five more 'a's. Each chunk reads
                        // only bytes already written and ends where it is written, and since the
                        // source stays at offset the repeat period is kept.
                        offset = totalOut - distance;
                        int remaining = length;
                        while (distance < remaining) {
                            System.arraycopy(buffOut, offset, buffOut, totalOut, distance);
                            totalOut += distance;
                            remaining -= distance;
                            distance <<= 1;
                        }

                        System.arraycopy(buffOut, offset, buffOut, totalOut, remaining);
                        totalOut += remaining;

                    } else {
                        // Literal bytes beyond the trailer size are rejected.
                        if (totalOut >= buffOut.length) {
                            throw new IOException("Invalid GZIP data");
                        }
                        buffOut[totalOut++] = (byte) b;
                    }
                }
            }
        } while (bfinal == 0);

        return buffOut;
    }

    /**
     * Decode code lengths.
     */
    private static byte[] decodeCodeLengths(byte[] buffIn, int[] table, int n) {
        // Reads n code lengths: symbols 0..15 are lengths, 16 repeats the previous length 3..6
        // times, 17 writes 3..10 zeros and 18 writes 11..138 zeros. last starts at 0 on each call,
        // so the literal and distance lists are decoded independently.
        byte[] lengths = new byte[n];

        int total = 0;
        int last = 0;

        // Decode
        while (total < n) {
            int b = decodeSymbol(buffIn, table);
            int len = 0;
            int remaining = 0;

            if (b < 16) {
                lengths[total++] = (byte) b;
                last = b;
            } else {
                if (b == 16) {
                    len = readBits(buffIn, 2) + 3;
                    b = last;
                } else {
                    if (b == 17) {
                        len = readBits(buffIn, 3) + 3;
                    } else {
                        len = readBits(buffIn, 7) + 11;
                    }
                    b = 0;
                }

                remaining = len;
                while (remaining-- > 0) {
                    lengths[total++] = (byte) b;
                }
                last = b;
            }
        }

        return lengths;
    }

    /**
     * Read up to 16 bits, least significant bit first.
     */
    private static int readBits(byte[] buffIn, int number) {
        // Bits come least significant first from each byte and fill value from bit 0: if the next
        // byte is 0x1F at a byte boundary, readBits(3) returns 7 and leaves bitCount at 3.
        int value = 0;
        int i = 0;

        while (i < number) {
            if (bitCount == 0) {
                bitBuffer = buffIn[inflatePos++] & 0xFF;
            }

            if ((bitBuffer & (1 << bitCount)) != 0) {
                value |= (1 << i);
            }

            bitCount = (bitCount + 1) & 7;
            i++;
        }

        return value;
    }

    /**
     * Decode symbol using the given table.
     */
    private static int decodeSymbol(byte[] buffIn, int[] table) {
        // Walks the tree from the root at table[0], one input bit per step: 0 follows the high
        // half and 1 the low half. Inner nodes are non-negative; a leaf has the top bit set, which
        // ends the loop, and its low 16 bits are the symbol.
        int r = table[0];

        while (r >= 0) {
            if (bitCount == 0) {
                bitBuffer = buffIn[inflatePos++] & 0xff;
            }

            if ((bitBuffer & (1 << bitCount)) == 0) {
                r = table[r >> 16];
            } else {
                r = table[r & 0xFFFF];
            }

            bitCount = (bitCount + 1) & 7;
        }

        return r & 0xFFFF;
    }

    /**
     * Builds a Huffman decoding tree: inner nodes hold child indices (0-branch in the high half,
     * 1-branch in the low half), leaves have the top bit set and hold the symbol.
     */
    private static int[] buildHuffman(byte[] lengths, int max) {
        // Canonical code assignment: counts holds the number of codes of each length, with length
        // 0 not counted, and nextCode the first code of each length. For lengths {2, 1, 2}, symbol
        // 1 gets code 0, symbol 0 code 10 and symbol 2 code 11.
        int[] counts = new int[17];
        for (int i = 0; i < lengths.length; i++) {
            counts[lengths[i]]++;
        }
        counts[0] = 0;
        int[] nextCode = new int[17];
        int code = 0;
        for (int bits = 1; bits <= 16; bits++) {
            code = (code + counts[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        // A tree with max + 1 leaves needs at most 2 * max + 1 nodes, and 16 more are spare. Node
        // 0 is the root and never a child, so a child index of 0 means the branch is not yet
        // allocated.
        int[] table = new int[(max << 1) + 16];
        int freeNode = 1;
        for (int symbol = 0; symbol <= max; symbol++) {
            int bit = lengths[symbol];
            if (bit != 0) {
                // The code's bits are followed from the most significant down, the order
                // decodeSymbol reads them in, creating nodes from freeNode where a branch is
                // missing.
                int value = nextCode[bit]++;
                bit--;
                int node = 0;
                while (bit >= 0) {
                    int nextFree;
                    if ((1 << bit & value) == 0) {
                        int child = table[node] >> 16;
                        if (child == 0) {
                            table[node] |= freeNode << 16;
                            nextFree = freeNode + 1;
                        } else {
                            nextFree = freeNode;
                            freeNode = child;
                        }
                    } else {
                        int child = table[node] & 0xffff;
                        if (child == 0) {
                            table[node] |= freeNode;
                            nextFree = freeNode + 1;
                        } else {
                            nextFree = freeNode;
                            freeNode = child;
                        }
                    }
                    bit--;
                    node = freeNode;
                    freeNode = nextFree;
                }
                // The last node reached becomes the leaf for this symbol.
                table[node] = 0x80000000 | symbol;
            }
        }
        return table;
    }

    /**
     * Returns frame offsets for drawFloatingDigits: a sign first, 11 for negative and 10
     * otherwise, then each decimal digit. -25 gives {11, 2, 5} and 7 gives {10, 7}.
     */
    public static int[] digitsOf(int n) {
        Vector vec = new Vector();
        if (n < 0) {
            vec.addElement(new Integer(11));
            n = -n;
        } else {
            vec.addElement(new Integer(10));
        }
        String str = "" + n;
        for (int i = 0; i < str.length(); i++) {
            vec.addElement(new Integer(str.charAt(i) - 48));
        }
        int[] ret = new int[vec.size()];
        for (int j = 0; j < ret.length; j++) {
            ret[j] = (Integer) vec.elementAt(j);
        }
        return ret;
    }

    public static String[] splitLines(String text) {
        return splitString(text, '\n');
    }

    /**
     * Always returns at least one element; consecutive or trailing separators give empty strings,
     * so "a,,b" gives {"a", "", "b"} and "" gives {""}.
     */
    public static String[] splitString(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int index = text.indexOf(separator, start);
            if (index == -1) {
                parts.addElement(text.substring(start));
                String[] result = new String[parts.size()];
                parts.copyInto(result);
                return result;
            }
            parts.addElement(text.substring(start, index));
            start = index + 1;
        }
    }

    /**
     * Lays out with unresolved sprites so icons stay as their {#...} markup, then joins the
     * segments of each row into one marked-up line. Coloured runs are rewrapped in <c hex> tags,
     * and <i> runs and icons keep their own markup, so each line can go back through drawRichText.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        new Vector();
        Vector segments = layoutRichText(text, maxWidth, font, false);
        Vector lines = new Vector();
        int size = segments.size();
        int currentRow = 0;
        String line = "";
        for (int i = 0; i < size; ++i) {
            Object[] segment = (Object[]) segments.elementAt(i);
            int row = ((Integer) segment[0]).intValue();
            String part = null;
            if (segment[1] == null) {
                part = (String) segment[2];
            } else {
                int color = ((Integer) segment[1]).intValue();
                if (color != -1) {
                    // toHexString drops leading zeros, which parseInt in layoutRichText accepts; a
                    // non-null style slot is written back as {x}.
                    part = "<c" + Integer.toHexString(color) + ">";
                    if (segment[5] != null) {
                        part += "{x}";
                    }
                    part += segment[2];
                    part += "</c>";
                } else {
                    part = (String) segment[2];
                }
            }
            // A row change closes the line built so far.
            if (row != currentRow) {
                lines.addElement(line);
                line = "";
            }
            line += part;
            currentRow = row;
        }
        // A trailing empty line is dropped, but empty input still gives one empty line.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps plain text to the width, keeping trailing punctuation on the line it ends.
     */
    public static String[] wrapPlainText(String text, int maxWidth, Font font) {
        // lineWidth is the width of the current line; a line is never broken before its first
        // character, so a character wider than maxWidth still stands alone.
        Vector lines = new Vector();
        int length = text.length();
        int pos = 0;
        int lineWidth = 0;
        int start = 0;
        while (pos < length) {
            char ch = text.charAt(pos);
            int width;
            if (ch == '\n') {
                // \r\n ends a line without its \r; a lone \n also ends it.
                if (pos > 0 && text.charAt(pos - 1) == '\r') {
                    lines.addElement(text.substring(start, pos - 1));
                } else {
                    lines.addElement(text.substring(start, pos));
                }
                start = pos + 1;
                width = 0;
            } else {
                width = font.charWidth(ch);
                if (lineWidth != 0 && lineWidth + width > maxWidth) {
                    // When the overflowing character is ASCII or full-width punctuation, the break
                    // moves back one character. The character before the mark goes down with it,
                    // so no line starts with the mark, unless that character starts the line. The
                    // new line then holds that character; the mark is measured when it comes next.
                    if (pos - 1 > start && ",.?:\"!;\uff0c\u3002\uff1f\uff1a\u201c\u201d\uff01\uff1b".indexOf(ch) >= 0) {
                        // Example with 10-pixel characters and maxWidth 30: in "abc,d" the comma
                        // overflows, so pos moves back to 'c', "ab" is emitted and the next line
                        // holds "c,d".
                        pos--;
                        width = font.charWidth(text.charAt(pos));
                    }
                    lines.addElement(text.substring(start, pos));
                    start = pos;
                } else {
                    width += lineWidth;
                }
            }
            pos++;
            lineWidth = width;
        }
        // Text ending in a newline adds no empty last line.
        if (lineWidth > 0) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Sine of an angle in degrees, scaled by 10000.
     */
    public static int sinDegrees(int value) {
        // Negative angles are lifted by enough multiples of 360 to become non-negative, so -30
        // becomes 330.
        value = (value >= 0) ? value : (value + (360 * ((-value / 360) + 1)));

        value = value % 360;
        // Each quadrant folds onto the 0..90 table: 135 reads sineTable[45] = 7071, and 330 reads
        // -sineTable[30] = -5000.
        if ((value >= 0) && (value <= 90)) {
            return sineTable[value];
        } else if ((value > 90) && (value <= 180)) {
            return sineTable[180 - value];
        } else if ((value > 180) && (value <= 270)) {
            return -sineTable[value - 180];
        } else if ((value > 270) && (value < 360)) {
            return -sineTable[360 - value];
        } else {
            return 0;
        }
    }

    /**
     * cos(v) = sin(90 - v), so cosDegrees(60) is sinDegrees(30) = 5000.
     */
    public static int cosDegrees(int value) {
        return sinDegrees(90 - value);
    }

    /**
     * Returns small..big - 1 from the shared generator, or small when big is not above it;
     * randomRange(3, 7) gives 3 to 6.
     */
    public static int randomRange(int small, int big) {
        return (big > small ? small + Math.abs(random.nextInt()) % (big - small) : small);
    }

    /**
     * Euclid's algorithm after ordering a below b; a 0 argument returns the other. gcd(12, 18): 18
     * % 12 = 6, then 12 % 6 = 0, giving 6.
     */
    public static int gcd(int a, int b) {
        if (a != 0) {
            if (b == 0) {
                b = a;
            } else {
                if (a >= b) {
                    int swap = b;
                    b = a;
                    a = swap;
                }
                int remainder;
                for (; a != 0; a = remainder) {
                    remainder = b % a;
                    b = a;
                }
            }
        }
        return b;
    }

    // Converts UTF8-encoded bytes into a string.
    public static final String readUtfString(DataInputStream in) throws IOException {
        // Reads a 2-byte length, then decodes 1-, 2- and 3-byte sequences; a lead byte of 0xF0 or
        // more, a truncated sequence or a continuation byte without the 10 prefix throws
        // UTFDataFormatException. Bytes C3 A9 give (0x03 << 6) | 0x29 = 233.
        int utflen = in.readUnsignedShort();
        byte[] bytes = new byte[utflen];
        char[] chars = new char[utflen];

        int count;
        int strlen = 0;

        in.readFully(bytes, 0, utflen);
        // Fast path for a leading ASCII run
        for (count = 0; count < utflen; count++) {
            int c = bytes[count] & 0xff;
            if (c > 127) {
                break;
            }
            chars[strlen++] = (char) c;
        }

        while (count < utflen) {
            int c = bytes[count] & 0xff;
            if (c < 128) {
                chars[strlen++] = (char) c;
                count++;
                continue;
            }
            if (c < 224) {
                count += 2;
                if (count > utflen) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte d = bytes[count - 1];
                if ((d & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("malformed input around byte " + count);
                }
                chars[strlen++] = (char) (((c & 0x1F) << 6) | (d & 0x3F));
                continue;
            }
            if (c < 240) {
                count += 3;
                if (count > utflen) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte d = bytes[count - 2];
                byte e = bytes[count - 1];
                if ((d & 0xC0) != 0x80 || (e & 0xC0) != 0x80) {
                    throw new UTFDataFormatException("malformed input around byte " + (count - 1));
                }
                chars[strlen++] = (char) (((c & 0x0F) << 12) | ((d & 0x3F) << 6) | ((e & 0x3F) << 0));
                continue;
            }
            throw new UTFDataFormatException("malformed input around byte " + count);
        }
        // The number of chars produced may be less than utflen
        return new String(chars, 0, strlen);
    }

    /**
     * Skips null and empty lines and adds a newline after each kept line unless it is at the last
     * index: {"a", "", "b"} gives "a\nb" and {"a", ""} gives "a\n".
     */
    public static String joinLines(Vector lines) {
        StringBuffer buffer = new StringBuffer();
        int size = lines.size();
        for (int i = 0; i < size; ++i) {
            String line = (String) lines.elementAt(i);
            if (line != null && !line.equals("")) {
                buffer.append(line);
                if (i < size - 1) {
                    buffer.append("\n");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Packet type 105: synced time, x and y as shorts, a type byte and extra as a short. For the
     * UI model tested here coordinates are halved before sending, the reverse of the doubling
     * applied when positions arrive in handleUnitState and handleUnitMoveTo.
     */
    public static void sendViewport(int type, int x, int y, int extra) {
        PacketBuffer packet = new PacketBuffer(105);
        try {
            packet.writeInt(NetworkTask.getSyncedTime());
            if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                x >>= 1;
                y >>= 1;
            }
            packet.writeShort((short) x);
            packet.writeShort((short) y);
            packet.writeByte((byte) type);
            packet.writeShort((short) extra);
            NetworkTask.sendRequest(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch form of handleUnitUpdate: a count byte, then that many entries in the same layout,
     * each applied in order.
     */
    public static void handleUnitUpdates(PacketBuffer packet) {
        int count = packet.readUnsignedByte();
        for (int i = 0; i < count; ++i) {
            int header = packet.readUnsignedByte();
            boolean removed;
            if ((header & 0x80) == 128) {
                removed = true;
            } else {
                removed = false;
            }
            int kind = header & 0x7F;
            int templateId = packet.readInt();
            int unitId = packet.readInt();
            switch (kind) {
            case 1:
                applyUnitUpdate(kind, templateId, unitId, removed, -1);
                break;
            case 3:
            case 5:
            case 6:
                if (removed) {
                    applyUnitUpdate(kind, templateId, unitId, removed, -1);
                    break;
                }
                applyUnitUpdate(kind, templateId, unitId, removed, packet.readUnsignedShort());
                break;
            default:
                break;
            }
        }
        packet.hasTag = true;
    }

    /**
     * Packet type 174: target id as an int, then action, slot and option as single bytes; failures
     * are ignored.
     */
    public static void sendActionRequest(int targetId, int action, int slot, int option) {
        PacketBuffer packet = new PacketBuffer(174);
        try {
            packet.writeInt(targetId);
            packet.writeByte((byte) action);
            packet.writeByte((byte) slot);
            packet.writeByte((byte) option);
            NetworkTask.sendRequest(packet);
        } catch (Exception e) {
        }
    }

    /**
     * Rewinds and parses the packet from its start. The flags byte's top five bits announce, from
     * bit 7 down, position, path, stats, move flags and an extra byte, and the low three bits give
     * the kind; the sections follow in that order.
     */
    public static void handleUnitState(PacketBuffer packet) {
        packet.rewind();
        int flags = packet.readUnsignedByte();
        boolean hasPosition = (flags >> 7 & 1) == 1;
        boolean hasPath = (flags >> 6 & 1) == 1;
        boolean hasStats = (flags >> 5 & 1) == 1;
        boolean hasMoveFlags = (flags >> 4 & 1) == 1;
        boolean hasExtra = (flags >> 3 & 1) == 1;
        int unitId = packet.readInt();
        int kind = flags & 0x07;
        int targetX = 0;
        int targetY = 0;
        int direction = 0;
        int pathTime = 0;
        int stepSize = 0;
        short moveFlags = 0;
        int npcTarget = -1;
        // changeMask records the parsed sections as decimal digits: 100000 for a player or 200000
        // for an NPC kind, plus 10000, 1000, 100, 10 and 1 for position, path, stats, move flags
        // and extra.
        int changeMask = 100000;
        Actor unit = null;
        switch (kind) {
        case 1:
            unit = GameState.getEntity(unitId);
            // A known player only gets its activity time refreshed; an unknown one is created with
            // unitId as both template and id and passed to sendDismiss. NPC kinds are looked up
            // but never created here.
            if (unit != null) {
                ((NetPlayer) unit).lastActiveTime = GameUtils.now();
                break;
            }
            unit = NetPlayer.createNetPlayer(unitId, unitId);
            GameState.addObject(unit);
            GameUtils.sendDismiss(unitId);
            break;
        case 3:
        case 5:
        case 6:
            unit = (Actor) GameState.getFighter(unitId);
            changeMask = 200000;
            break;
        default:
            break;
        }
        if (hasPosition) {
            changeMask += 10000;
            int mapId = packet.readUnsignedShort();
            int instanceId;
            // The top bit of the map id says an instance id int follows; the low 15 bits are the
            // map.
            if (mapId >> 15 == 1) {
                instanceId = packet.readInt();
                mapId &= 0x7FFF;
            } else {
                instanceId = -1;
            }
            boolean mapChanged = false;
            if (unit != null) {
                if (unit.body.getTargetIndex() != mapId) {
                    mapChanged = true;
                }
                unit.body.setTargetIndex(mapId);
                // Players take the received instance; other kinds copy the hero's current value.
                if (kind == 1) {
                    unit.body.setCurrentValue(instanceId);
                } else {
                    unit.body.setCurrentValue(GameState.hero.body.getCurrentValue());
                }
            }
            targetX = packet.readUnsignedShort();
            targetY = packet.readUnsignedShort();
            // Coordinates arrive at half scale for this UI model and are doubled.
            if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                targetX <<= 1;
                targetY <<= 1;
            }
            // Only a unit still parked off-map, x below -500 as applyUnitUpdate leaves new
            // players, or one that changed map jumps straight to the position; others may walk
            // there further down.
            if (unit != null && (unit.body.getX() < -500 || mapChanged)) {
                unit.body.setPosition(targetX, targetY);
            }
        }
        if (hasPath) {
            changeMask += 1000;
            direction = packet.readUnsignedByte();
            pathTime = packet.readInt();
            stepSize = packet.readUnsignedByte();
            if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                stepSize <<= 1;
            }
            // NPC kinds carry an extra target int in the path section.
            switch (kind) {
            case 3:
            case 5:
            case 6:
                npcTarget = packet.readInt();
                break;
            default:
                break;
            }
        }
        // Stats, move flags and the extra byte are read only when the unit exists.
        if (unit != null && hasStats) {
            changeMask += 100;
            unit.anchorX = 200;
            unit.width = packet.readUnsignedByte();
            unit.anchorY = 200;
            unit.height = packet.readUnsignedByte();
            if (kind == 1 && GameState.hero.isActiveState()) {
                // storeObject and callExport run under the engine's lock, so other code that also
                // locks the engine cannot run between them.
                BeamVm engine = GameVm.getByName("game_panel").getEngine();
                synchronized (engine) {
                    int packetRef = engine.storeObject(packet);
                    int unitRef = engine.storeObject(unit);
                    engine.callExport("RefreshTeamPanel", new int[] {
                            packetRef, unitRef, unitId, unit.anchorX,
                            unit.width, unit.anchorY, unit.height });
                }
            }
            // A stats change on the hero's current target sends command 14020.
            if (unit == GameState.hero.currentTarget) {
                GameState.worldState.dispatchCommand(14020, null);
            }
        }
        if (unit != null && hasMoveFlags) {
            changeMask += 10;
            moveFlags = packet.readShort();
            // Bit 0 is left out of the comparison; the export runs before unit.flags is updated,
            // so it receives both the new and the old flags.
            if ((unit.flags & 0xFFFE) != (0xFFFE & moveFlags)) {
                BeamVm engine = GameVm.getById(GameVm.gameWorldId).getEngine();
                synchronized (engine) {
                    int packetRef = engine.storeObject(packet);
                    int unitRef = engine.storeObject(unit);
                    engine.callExport("UnitMoveForthChanged", new int[] {
                            packetRef, unitRef, kind, unitId, moveFlags,
                            unit.flags });
                }
            }
            unit.flags = moveFlags;
        }
        // The extra byte always goes to the world VM's export.
        if (unit != null && hasExtra) {
            changeMask += 1;
            int extra = packet.readUnsignedByte();
            BeamVm engine = GameVm.getByName("game_world").getEngine();
            synchronized (engine) {
                int packetRef = engine.storeObject(packet);
                int unitRef = engine.storeObject(unit);
                engine.callExport("UnitMoveFifthChanged", new int[] { packetRef,
                        unitRef, kind, unitId, extra });
            }
        }
        // A move starts only for an idle unit with no active ids when position, path and move
        // flags all arrived and the unit shares the hero's map and instance value; bit 0 of
        // moveFlags and direction << 1 go to moveTo.
        if (unit != null && !unit.moving && unit.activeIds.size() == 0 && hasPosition && hasPath && hasMoveFlags
                && unit.body.getTargetIndex() == GameState.hero.body.getTargetIndex()
                && unit.body.getCurrentValue() == GameState.hero.body.getCurrentValue()) {
            // A unit already at the target is only placed there again.
            if (unit.body.getX() == targetX && unit.body.getY() == targetY) {
                unit.body.setPosition(targetX, targetY);
            } else {
                unit.moveTo(targetX, targetY, unit.originX, unit.originY, (moveFlags & 0x01) == 1,
                        direction << 1, pathTime, stepSize, npcTarget);
            }
        }
        // A player without text gets one type 348 request; dirty is set so later states skip it
        // while it stays set.
        if (kind == 1 && unit != null && !unit.textSet && !unit.dirty) {
            sendSimple(unitId);
            unit.dirty = true;
        }
        packet.hasTag = true;
    }

    /**
     * Tries a fixed list of system property keys in order and keeps the first value that is not
     * blank; returns it trimmed, or "" when none is set.
     */
    public static String getImei() {
        String imei = System.getProperty("phone.imei");
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.nokia.IMEI");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.nokia.mid.imei");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.sonyericsson.imei");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.siemens.imei");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.motorola.IMEI");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("phone.IMEI");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("com.samsung.imei");
        }
        if (imei == null || "".equals(imei.trim())) {
            imei = System.getProperty("IMEI");
        }
        if (imei == null) {
            imei = "";
        }
        imei = imei.trim();
        return imei;
    }

    /**
     * Keeps only entries whose key's upper word differs from kind, so every packet of that kind is
     * dropped; the filtered copy replaces pendingPackets instead of removing entries during
     * enumeration.
     */
    public static void removePacketsExcept(int kind) {
        Hashtable kept = new Hashtable();
        for (Enumeration keys = pendingPackets.keys(); keys.hasMoreElements();) {
            Long key = (Long) keys.nextElement();
            if (GameUtils.highWord(key) != kind) {
                kept.put(key, pendingPackets.get(key));
            }
        }
        pendingPackets = kept;
    }

    /**
     * Reads the unit id and removes that entity.
     */
    public static void handleRemoveUnit(PacketBuffer packet) {
        int unitId = packet.readInt();
        packet.hasTag = true;
        GameState.removeEntity(unitId);
    }

    /**
     * Only kind 1 units are removed; unknown ids and other kinds are left alone.
     */
    public static void handleUnitRemoval(PacketBuffer packet) {
        int unitId = packet.readInt();
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            switch (unit.getKind()) {
            case 1:
                GameState.removeEntity(unitId);
                break;
            default:
                break;
            }
        }
    }

    // Returns the text between <i> and </i>, or null when there is no such tag
    public static String extractIconText(String text) {
        // Uses the first <i> and the first </i>, so "<i>12</i>" gives "12".
        int start = text.indexOf("<i>");
        int end = text.indexOf("</i>");
        String inner;
        if (start != -1 && end != -1) {
            start += 3;
            inner = text.substring(start, end);
        } else {
            inner = null;
        }
        return inner;
    }

    public static void clearValues() {
        stringValues.clear();
    }

    public static void removeValue(String key) {
        stringValues.remove(key);
    }

    /**
     * 0 when the key is absent; a stored value that is not an Integer throws ClassCastException.
     */
    public static int getInt(String key) {
        return stringValues.containsKey(key) ? ((Integer) stringValues.get(key)).intValue() : 0;
    }

    /**
     * Packet type 348 carrying the unit id; write failures are printed.
     */
    public static void sendSimple(int unitId) {
        PacketBuffer packet = new PacketBuffer(348);
        try {
            packet.writeInt(unitId);
            NetworkTask.sendRequest(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty string when the key is absent.
     */
    public static String getString(String key) {
        return stringValues.containsKey(key) ? (String) stringValues.get(key) : "";
    }

    public static void sendDismiss(int unitId) {
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            // A packet cached in pendingPackets under packLong(getKind(), getId()) is reused:
            // rewound, given this unit id through patchInt and queued locally, with no request
            // sent.
            PacketBuffer cached = (PacketBuffer) pendingPackets.get(GameUtils.packLong(unit.getKind(), unit.getId()));
            if (cached != null) {
                cached.rewind();
                cached.patchInt(unitId);
                GameState.queueOutgoing(cached);
                return;
            }
        }
        // Without a cached packet, a type 196 request carrying the unit id is sent.
        PacketBuffer packet = new PacketBuffer(196);
        try {
            packet.writeInt(unitId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NetworkTask.sendRequest(packet);
    }

    /**
     * Wire order: unit id, two ints, two bytes, two ints; forwarded as command 10070 prefixed by 1
     * and the unit id.
     */
    public static void handleUnitOrder(PacketBuffer packet) {
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        byte third = packet.readByte();
        byte fourth = packet.readByte();
        int fifth = packet.readInt();
        int sixth = packet.readInt();
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            unit.dispatchCommand(10070, new int[] { 1, unitId, first, second, third, fourth, fifth, sixth });
        }
    }

    public static Object getValue(String key) {
        return stringValues.get(key);
    }

    /**
     * Event type byte first, then unit id and two ints; sent as command 10130.
     */
    public static void handleUnitEvent(PacketBuffer packet) {
        int eventType = packet.readUnsignedByte();
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            unit.dispatchCommand(10130, new int[] { 1, eventType, unitId, first, second });
        }
    }

    /**
     * Four ints passed to GameState.setSpawnInfo in read order.
     */
    public static void handleUnitPosition(PacketBuffer packet) {
        packet.hasTag = true;
        int first = packet.readInt();
        int second = packet.readInt();
        int third = packet.readInt();
        int fourth = packet.readInt();
        GameState.setSpawnInfo(first, second, third, fourth);
    }

    /**
     * Reads name, version, total size, offset and a byte array. A chunk smaller than a non-zero
     * total is added as a part at offset; otherwise the data is taken as the whole resource.
     */
    public static void handleResource(PacketBuffer packet) {
        String name = packet.readString();
        int version = packet.readInt();
        int totalSize = packet.readInt();
        int offset = packet.readInt();
        byte[] data = packet.readByteArray();
        if (totalSize != 0 && totalSize > data.length) {
            SanguoCanvas.resourceLoader.addResource(name, version, data, totalSize, offset);
        } else {
            SanguoCanvas.resourceLoader.addResource(name, version, data);
        }
    }

    /**
     * Packet type 2381 with the UI model string and regCode.
     */
    public static void sendLocaleRequest(String regCode) {
        PacketBuffer packet = new PacketBuffer(2381);
        try {
            packet.writeString(SanguoCanvas.getUiModel());
            packet.writeString(regCode);
            NetworkTask.sendRequest(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wire order is unit id, an int, x and y as signed shorts, a speed byte and a short; the
     * command array reorders them to {1, unitId, second, extra, x, y, speed}.
     */
    public static void handleUnitMoveTo(PacketBuffer packet) {
        int unitId = packet.readInt();
        int second = packet.readInt();
        int x = packet.readShort();
        int y = packet.readShort();
        if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            x <<= 1;
            y <<= 1;
        }
        int speed = packet.readUnsignedByte();
        short extra = packet.readShort();
        packet.hasTag = true;
        Actor unit = GameState.getObjectById(unitId);
        if (unit != null) {
            unit.dispatchCommand(10150, new int[] { 1, unitId, second, extra, x, y, speed });
        }
    }

    /**
     * The image stored under name in the resource store, or null when there is none.
     */
    public static Image loadImage(String name) {
        byte[] data = SanguoCanvas.resourceLoader.loadBytes(name);
        return data != null ? Image.createImage(data, 0, data.length) : null;
    }

    /**
     * Two lower-case hex digits per byte, so {1, -1} gives "01ff".
     */
    public static String bytesToHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // ORing with 0x100 forces three hex digits and substring(1) drops the first, keeping a
            // leading zero: 0x0a becomes "10a", then "0a".
            hex.append(Integer.toHexString(data[i] & 0xff | 0x100).substring(1));
        }
        return hex.toString();
    }

    /**
     * Every element must be a String, or copyInto throws ArrayStoreException.
     */
    public static String[] vectorToStrings(Vector strings) {
        String[] result = new String[strings.size()];
        strings.copyInto(result);
        return result;
    }
}
