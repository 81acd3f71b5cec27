/*
 * Draws a scrolling tile map with three tables of placed sprites, keeps a half-tile collision
 * grid, and answers movement, path and targeting queries around the hero. initialize loads the
 * tiles, builds the collision bits and the minimap, sizes the op arrays and creates the wrapping
 * map buffer. update fills and sorts renderOps, actionOps and hitOps for a view. paint,
 * clipMoveByObjects and the target searches then read the lists from the most recent update.
 * Static state is shared by every instance: sharedTiles, the animations registry, and the colour
 * data that loadColorData must supply before any instance is built. release and restore drop and
 * rebuild the per-map cell and minimap data.
 */
package com.tordetix.sanguo;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.midp.ui.Graphics;
import javax.midp.ui.Image;

import com.tordetix.core.Registry;
import com.tordetix.map.MapData;
import com.tordetix.map.Animation;
import com.tordetix.map.SpriteFrame;
import com.tordetix.map.WeightedSelector;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import com.tordetix.util.GameUtils;

public class MapRenderer {

    public MapData mapData;
    /**
     * Colours for the minimap, indexed by bits 1 to 5 of a tile's flag byte in buildMinimap.
     */
    private static int[] colorTable;
    /**
     * Minimap settings read by index. 0 is OR'd into every terrain pixel and picks how they are
     * drawn. 1 and 2 time the blink steps, 3 is the dot size, and 4 and 5 are border colours. 6, 8
     * and 10 pack size ranges, with 7, 9 and 11 as their scales. 12 and 13 place the minimap, 14
     * and 15 size the bar under it, and 16 onwards are bar colours picked by minimapStyle.
     */
    public static int[] minimapConfig;
    /**
     * When true, initialize reloads sharedTiles from the map config and clears the flag; otherwise
     * a new renderer reuses the set already loaded.
     */
    public static boolean tileCacheStale = true;
    /**
     * Sprite set for every table sprite, shared by all renderers and reloaded only when
     * tileCacheStale is set.
     */
    public static SpriteGroup sharedTiles = null;
    public static boolean showMinimap = false;
    public static int minimapStyle = 1;
    /**
     * When false, every table sprite is baked into the map buffer at frame 0 and none is animated
     * per frame.
     */
    public static boolean allowMultiFrame = true;
    /**
     * Gap sequence for sortOps, used from a chosen start index down to the final gap of 1.
     */
    public static int[] sortGaps = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349};
    /**
     * TileRenderer instances keyed by Integer ids from addAnimation; shared by all renderers and
     * drawn on each paint by notifyDraw.
     */
    public static final Registry animations = new Registry();
    private static Image minimapImage = null;
    /**
     * Set by initialize so the next drawOverlayLayers recollects the edge sprites even if the view
     * has not moved.
     */
    private static boolean needsRefresh = false;
    /**
     * Entries of {spriteId, frame, screenX, screenY} from collectBlockers, one list per sprite
     * table.
     */
    private static final Vector terrainTiles = new Vector();
    private static final Vector unitTiles = new Vector();
    private static final Vector buildingTiles = new Vector();
    public static Sprite focusTile = null;
    // x offset, y offset and step cost of the eight neighbours used by the path search
    private static final byte[][] neighborOffsets = {{-1, 0, 2}, {1, 0, 2}, {0, -1, 2}, {0, 1, 2}, {-1, -1, 3}, {1, -1, 3}, {-1, 1, 3}, {1, 1, 3}};
    /**
     * Outer minimap size in pixels; buildMinimap adds 4 to the scaled map size for the two-pixel
     * border on each side.
     */
    private int minimapWidth, minimapHeight;
    private int mapCols, mapRows;
    /**
     * Size of the collision grid, two cells per tile on each axis; findPath, hasLineOfSight and
     * clipMoveByTerrain work in these half-tile units.
     */
    private int subCols, subRows;
    private Graphics backBuffer;
    /**
     * First column and row of the tile range currently held in mapBuffer, paired with lastColEnd
     * and lastRowEnd.
     */
    private int lastCol, lastRow;
    /**
     * Buffer size in tiles, larger than the screen, so tile (col, row) always lives at buffer cell
     * (col % tilesAcross, row % tilesDown).
     */
    private int tilesAcross, tilesDown;
    private int bufferWidth, bufferHeight;
    private int lastColEnd, lastRowEnd;
    public int viewWidth, viewHeight;
    public int tileWidth, tileHeight;
    public int halfTileWidth, halfTileHeight;
    public int scrollX, scrollY;
    private Sprite tileSprite = null;
    /**
     * Layer mode 0 tables indexed by cell byte. Row 0 gives the frame and row 1 a flag byte: bit 0
     * marks the tile blocked in the collision map, bits 1 to 5 pick the minimap colour, and bits 6
     * and 7 give the transform.
     */
    private byte[][] tileLookup = null;
    private WeightedSelector[] tileSets = null;
    /**
     * Flag bytes per tile set and frame for layer mode 1, read the same way as tileLookup row 1.
     */
    private byte[][] tileFlags = null;
    /**
     * Packed layer mode 1 cells, up to three stacked tiles per int as decoded in drawCell; null
     * between release and restore.
     */
    private int[][] cellData = null;
    /**
     * True until initialize gets past its tile loading and again after release; while set, layer
     * mode 1 rows and the minimap are skipped.
     */
    private boolean notReady = true;
    /**
     * One bit per half-tile: cell (x, y) is bit x & 7 of collisionBits[y][x >> 3], and a set bit
     * means blocked.
     */
    private byte[][] collisionBits = null;
    private int[] minimapPixels = null;
    /**
     * Minimap blink state. Index 0 is the frame counter value when the next step is due, and index
     * 1 is the current step, which selects each dot's colour.
     */
    private int[] animState = null;
    /**
     * Per sprite id, pairs of ints describing collision rectangles relative to the sprite's
     * position: the first packs x and y offsets as high and low shorts, the second width and
     * height.
     */
    private int[][] tileMasks = null;
    private boolean useBuffer = true;
    private Image mapBuffer = null;
    /**
     * Setting this forces the next drawBufferedMap to clear the buffer and redraw every visible
     * tile.
     */
    public boolean bufferDirty = true;
    /**
     * Entries of four shorts: type, index, sort key, x. Types are 1 hero, 2 to 4 first to third
     * table sprite, 5 a kind 3 or 5 actor, 6 a network player, 9 an exit button, 10 a deferred
     * object and 11 a kind 6 actor.
     */
    private short[] renderOps = null;
    private int renderOpCount = 0;
    /**
     * Same layout as renderOps for objects near the hero, with a biased distance as the sort key;
     * updateActions reads actionOps, and the target searches read hitOps unless told otherwise.
     */
    private short[] actionOps = null;
    private short[] hitOps = null;
    private int actionOpCount = 0;
    private int hitOpCount = 0;
    /**
     * Overlays queued by the add methods; flushOverlays draws them on the next paint, the top list
     * after this one, then empties both.
     */
    private Vector pendingOverlays = new Vector();
    private Vector pendingTopOverlays = new Vector();
    /**
     * Padded screen rectangles covered by things drawn so far this frame; static scenery drawn
     * later is repainted inside them.
     */
    private Vector occupiedRects = new Vector();
    private GameUtils idGenerator = new GameUtils();
    /**
     * View position at the last collectBlockers run, so drawOverlayLayers only recollects when the
     * view moves.
     */
    private int lastViewX = 0;
    private int lastViewY = 0;

    public MapRenderer(MapData mapData) {
        this.mapData = mapData;
        this.initialize();
    }

    /**
     * Redraws map columns startCol..endCol and rows row..endRow into the wrapping back buffer,
     * then repaints the static sprites that overlap the redrawn area. Tile (col, row) goes to
     * buffer cell (col % tilesAcross, row % tilesDown); with tilesAcross 11 and tileWidth 24,
     * column 13 lands at buffer x 48. Cells outside the map are skipped. Layer mode 1 rows are
     * also skipped while notReady.
     */
    private void drawRegion(int startCol, int row, int endCol, int endRow) {
        Vector dirtyRects = new Vector();

        for (; row <= endRow; ++row) {
            if (row >= 0 && row < this.mapRows) {
                Object rowData; // byte[] or int[] depending on the layer mode
                if (this.mapData.layerMode == 0) {
                    rowData = this.mapData.cells[row];
                } else {
                    if (this.notReady) {
                        continue;
                    }

                    rowData = this.cellData[row];
                }

                int bufferRow = row % this.tilesDown;
                int y = bufferRow * this.tileHeight;

                for (int col = startCol; col <= endCol; ++col) {
                    if (col >= 0 && col < this.mapCols) {
                        int bufferCol = col % this.tilesAcross;
                        int x = bufferCol * this.tileWidth;
                        this.drawCell(this.backBuffer, x, y, col, row, rowData);
                        // Tiles are grouped into a few rectangles so the sprite layers are redrawn
                        // once per rectangle rather than once per tile.
                        this.addDirtyRect(dirtyRects, x, y, col, row);
                    }
                }
            }
        }

        int[] bounds = new int[4];

        for (int index = 0; index < dirtyRects.size(); ++index) {
            int[] rect = (int[]) dirtyRects.elementAt(index);
            // rect[4..7] is the area in world pixels, and rect[0] - rect[4], rect[1] - rect[5]
            // shift world positions into buffer positions. Tables go first to third so later
            // tables cover earlier ones.
            this.drawSpriteLayer(this.backBuffer, this.mapData.firstTable, rect[4], rect[5], rect[6], rect[7], rect[0] - rect[4], rect[1] - rect[5], bounds);
            this.drawSpriteLayer(this.backBuffer, this.mapData.secondTable, rect[4], rect[5], rect[6], rect[7], rect[0] - rect[4], rect[1] - rect[5], bounds);
            this.drawSpriteLayer(this.backBuffer, this.mapData.thirdTable, rect[4], rect[5], rect[6], rect[7], rect[0] - rect[4], rect[1] - rect[5], bounds);
        }
    }

    /**
     * Reads colorTable, then minimapConfig, from the packet in that order. buildMinimap,
     * drawMinimap and update read both, so this must run before a renderer is constructed.
     */
    public static void loadColorData(PacketBuffer buffer) {
        colorTable = buffer.readIntArray();
        minimapConfig = buffer.readIntArray();
    }

    /**
     * Each rectangle is {bufferX, bufferY, width, height, worldX, worldY, worldWidth,
     * worldHeight}. A tile that intersects a stored rectangle counts as covered. Otherwise the
     * first rectangle whose right edge equals x (top not below y) grows by a tile width. Failing
     * that, one whose bottom edge equals y (left not past x) grows by a tile height, buffer and
     * world sizes together. Only when neither applies is a one-tile rectangle added. A tile just
     * past the buffer's wrap has x 0, which no right edge matches, so no rectangle crosses the
     * wrap.
     */
    private void addDirtyRect(Vector rects, int x, int y, int col, int row) {
        int count = rects.size();
        boolean covered = false;

        for (int index = 0; index < count; ++index) {
            int[] rect = (int[]) rects.elementAt(index);
            if (GameUtils.rectIntersects(rect[0], rect[1], rect[2], rect[3], x, y, this.tileWidth, this.tileHeight)) {
                covered = true;
                break;
            }
        }

        if (!covered) {
            boolean merged = false;

            for (int index = 0; index < count; ++index) {
                int[] rect = (int[]) rects.elementAt(index);
                if (rect[0] + rect[2] == x && rect[1] <= y) {
                    rect[2] += this.tileWidth;
                    rect[6] += this.tileWidth;
                    merged = true;
                } else if (rect[1] + rect[3] == y && rect[0] <= x) {
                    rect[3] += this.tileHeight;
                    rect[7] += this.tileHeight;
                    merged = true;
                }

                if (merged) {
                    break;
                }
            }

            if (!merged) {
                rects.addElement(new int[] {x, y, this.tileWidth, this.tileHeight, this.tileWidth * col, this.tileHeight * row, this.tileWidth, this.tileHeight});
            }

        }
    }

    /**
     * Draws the normal queue, then the top queue, emptying each after drawing it. An overlay
     * therefore shows for one paint only and must be queued again each frame to stay visible.
     */
    private void flushOverlays(Graphics graphics) {
        int count = this.pendingOverlays.size();

        int index;
        DrawItem item;
        for (index = 0; index < count; ++index) {
            item = (DrawItem) this.pendingOverlays.elementAt(index);
            item.draw(graphics);
        }

        this.pendingOverlays.removeAllElements();
        count = this.pendingTopOverlays.size();

        for (index = 0; index < count; ++index) {
            item = (DrawItem) this.pendingTopOverlays.elementAt(index);
            item.draw(graphics);
        }

        this.pendingTopOverlays.removeAllElements();
    }

    /**
     * Draws one cell at buffer or screen position (x, y); in layer mode 0 the cell byte indexes
     * tileLookup for the frame and transform.
     */
    private void drawCell(Graphics graphics, int x, int y, int col, int row, Object rowData) {
        switch (this.mapData.layerMode) {
            case 0: {
                byte[] cells = (byte[]) rowData;
                int frame = this.tileLookup[0][cells[col] & 0xFF] & 0xFF;
                int transform = this.tileLookup[1][cells[col] & 0xFF] >> 6 & 3;
                this.tileSprite.drawFrameTransformed(graphics, frame, x, y, transform);
                break;
            }

            case 1: {
                if (!this.notReady) {
                    // up to three stacked tiles packed into one int
                    int cell = ((int[]) rowData)[col];
                    // Bits 22 to 31 hold the base tile: set in 29 to 31, transform in 27 and 28,
                    // frame plus one in 22 to 26. The second tile sits in bits 11 to 21 (set 18 to
                    // 21, transform 16 and 17, frame 11 to 15), the third in bits 0 to 10 (set 7
                    // to 10, transform 5 and 6, frame 0 to 4). A layer draws only when its bits
                    // are non-zero and every layer below it drew. For example, base set 2,
                    // transform 1 and frame field 5 draw frame 4 of tileSets[2].
                    if ((0xFFC00000 & cell) != 0) {
                        this.tileSets[cell >> 29 & 7].drawFrameTransformed(graphics, (cell >> 22 & 31) - 1, x, y, cell >> 27 & 3);
                        if ((0x3FF800 & cell) != 0) {
                            this.tileSets[cell >> 18 & 15].drawFrameTransformed(graphics, (cell >> 11 & 31) - 1, x, y, cell >> 16 & 3);
                            if ((cell & 2047) != 0) {
                                this.tileSets[cell >> 7 & 15].drawFrameTransformed(graphics, (cell & 31) - 1, x, y, cell >> 5 & 3);
                            }
                        }
                    }
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Table rows are [0] sprite id, [1] world x, [2] world y and [3] current frame, and the sprite
     * is drawn at its world position minus the view. With advance set, the stored frame steps
     * forward and wraps at the frame count from getAdvance, so a 4-frame sprite at frame 3 goes
     * back to 0.
     */
    private void drawSprite(Graphics graphics, int viewX, int viewY, short[][] table, int index, boolean advance) {
        short spriteId = table[0][index];
        int x = table[1][index] - viewX;
        int y = table[2][index] - viewY;
        short frame = table[3][index];

        sharedTiles.drawSubPart(graphics, spriteId, frame, x, y);

        if (advance) {
            int nextFrame = frame + 1;
            if (nextFrame >= sharedTiles.getAdvance(spriteId)) {
                nextFrame = 0;
            }

            table[3][index] = (short) nextFrame;
        }

    }

    /**
     * Draws the table's single-frame sprites, or every sprite when allowMultiFrame is off, at
     * frame 0. Drawing is clipped to the world rectangle (x, y, width, height) shifted by the
     * offset into the target. Multi-frame sprites are left to drawOps, which draws them live each
     * paint. bounds is scratch space and gets overwritten. The clip is reset to the whole buffer
     * or screen afterwards, not to its previous value.
     */
    private void drawSpriteLayer(Graphics graphics, short[][] table, int x, int y, int width, int height, int offsetX, int offsetY, int[] bounds) {
        graphics.setClip(x + offsetX, y + offsetY, width, height);

        for (int index = 0; index < table[0].length; ++index) {
            short spriteId = table[0][index];
            if (sharedTiles.getAdvance(spriteId) <= 1 || !allowMultiFrame) {
                bounds = sharedTiles.getBoundsInto(bounds, spriteId);
                bounds[0] += table[1][index];
                bounds[1] += table[2][index];
                if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height)) {
                    sharedTiles.drawSubPart(graphics, spriteId, 0, table[1][index] + offsetX, table[2][index] + offsetY);
                }
            }
        }

        if (this.useBuffer) {
            graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
        } else {
            graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
        }

    }

    /**
     * Subtracts the view and pads the bounds by 8 pixels on every side, changing the caller's
     * array: {100, 50, 20, 30} with view (40, 10) becomes {52, 32, 36, 46}. Each stored rectangle
     * it touches is passed to computeRectUnion with it, and a copy is then appended in every case,
     * so the list grows by one per call.
     */
    private void addOccupiedRect(int[] bounds, int viewX, int viewY) {
        bounds[0] -= viewX + 8;
        bounds[1] -= viewY + 8;
        bounds[2] += 16;
        bounds[3] += 16;
        int count = this.occupiedRects.size();

        for (int index = 0; index < count; ++index) {
            int[] rect = (int[]) this.occupiedRects.elementAt(index);
            if (GameUtils.rectIntersects(rect[0], rect[1], rect[2], rect[3], bounds[0], bounds[1], bounds[2], bounds[3])) {
                GameUtils.computeRectUnion(rect, bounds);
            }
        }

        int[] copy = new int[4];
        System.arraycopy(bounds, 0, copy, 0, 4);
        this.occupiedRects.addElement(copy);
    }

    // shell sort of four-short entries by sort key, then by x
    private void sortOps(short[] ops, int count) {
        short[] entry = new short[4];

        int gapIndex;
        // The start index begins at 7 and climbs while its gap is at most count / 9, stopping at
        // 17. Gaps not below count do no work, so with 100 entries the passes that run use 57, 23,
        // 10, 4 and 1, the last being a plain insertion sort.
        for (gapIndex = 7; gapIndex < 17 && sortGaps[gapIndex] <= count / 9; ++gapIndex) {
        }

        for (; gapIndex >= 0; --gapIndex) {
            int gap = sortGaps[gapIndex];

            for (int current = gap; current < count; ++current) {
                // Entry i occupies ops[4i..4i+3]. Each pass is an insertion sort over entries gap
                // apart, shifting larger entries up until one compares less or equal; ties on the
                // key fall back to the x slot, smaller first. other + gap << 2 parses as (other +
                // gap) << 2, the start of that entry.
                System.arraycopy(ops, current << 2, entry, 0, 4);

                int other;
                for (other = current - gap; other >= 0; other -= gap) {
                    short key = ops[(other << 2) + 2];
                    short x = ops[(other << 2) + 3];
                    int order = key - entry[2];
                    if (order == 0) {
                        order = x - entry[3];
                    }

                    if (order <= 0) {
                        break;
                    }

                    System.arraycopy(ops, other << 2, ops, other + gap << 2, 4);
                }

                System.arraycopy(entry, 0, ops, other + gap << 2, 4);
            }
        }

    }

    /**
     * Empties out, then collects the table's sprites whose bounds reach or cross an edge of the
     * world: left or top at or below 0, or right or bottom at or beyond worldWidth or worldHeight.
     * Each is stored with frame 0 and its screen position. drawOverlayLayers draws these when the
     * screen is larger than the world, so their parts outside the map show.
     */
    private void collectBlockers(short[][] table, Vector out, int viewX, int viewY) {
        out.removeAllElements();
        int width = this.mapData.worldWidth;
        int height = this.mapData.worldHeight;
        int offsetX = -viewX;
        int offsetY = -viewY;
        int[] bounds = new int[4];

        for (int index = 0; index < table[0].length; ++index) {
            short spriteId = table[0][index];
            bounds = sharedTiles.getBoundsInto(bounds, spriteId);
            bounds[0] += table[1][index];
            bounds[1] += table[2][index];
            if (bounds[0] <= 0 || bounds[0] + bounds[2] >= 0 + width || bounds[1] <= 0 || bounds[1] + bounds[3] >= 0 + height) {
                out.addElement(new int[] {spriteId, 0, table[1][index] + offsetX + 0, table[2][index] + offsetY + 0});
            }
        }

    }

    /**
     * Reduces a path of half-tile cells to corner points. The first pass keeps each point where
     * the step direction changes, plus the last point; since the direction starts as (0, 0), the
     * first point is always kept. The second pass drops in-between points wherever hasLineOfSight
     * joins two kept points. From A, B, C, D: if A sees C, B goes, and if A then sees D, C goes
     * too. A null path gives null.
     */
    private short[][] simplifyPath(short[][] path, int mode) {
        short[][] result;
        if (path == null) {
            result = (short[][]) null;
        } else {
            Vector points = new Vector();
            int lastDy = 0;
            int lastDx = 0;

            int index;
            int other;
            for (index = 0; index < path.length - 1; ++index) {
                int dx = path[index][0] - path[index + 1][0];
                other = path[index][1] - path[index + 1][1];
                if (dx != lastDx || other != lastDy) {
                    points.addElement(path[index]);
                    lastDy = other;
                    lastDx = dx;
                }
            }

            points.addElement(path[path.length - 1]);

            for (index = 0; index < points.size() - 2; ++index) {
                for (other = index + 2; other < points.size(); ++other) {
                    short[] from = (short[]) points.elementAt(index);
                    short[] to = (short[]) points.elementAt(other);
                    if (!this.hasLineOfSight(from[0], from[1], to[0], to[1], mode)) {
                        break;
                    }

                    // After a removal, other is decremented so it points at the element that slid
                    // into its place.
                    points.removeElementAt(index + 1);
                    --other;
                }
            }

            result = new short[points.size()][];
            points.copyInto(result);
        }

        return result;
    }

    private int pixelToTileX(int x) {
        return x / this.tileWidth;
    }

    /**
     * Shifts bounds into screen space without padding, changing the caller's array, and returns
     * the occupied rectangles it intersects, or null when there are none.
     */
    private Vector findOverlapping(int[] bounds, int viewX, int viewY) {
        Vector found = new Vector();
        bounds[0] -= viewX;
        bounds[1] -= viewY;
        int count = this.occupiedRects.size();

        for (int index = 0; index < count; ++index) {
            int[] rect = (int[]) this.occupiedRects.elementAt(index);
            if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], rect[0], rect[1], rect[2], rect[3])) {
                found.addElement(rect);
            }
        }

        return found.size() == 0 ? null : found;
    }

    /**
     * Tests whether the straight line between two half-tile cells crosses a blocked cell, sampling
     * along the longer axis. Mode 0 works in pixels between cell centres and samples every 2
     * pixels; any other mode samples once per half-tile cell. The far end itself is never sampled.
     * When both cells are equal the loop is empty and the result is true, so no division by zero
     * occurs.
     */
    private boolean hasLineOfSight(int x1, int y1, int x2, int y2, int mode) {
        if (mode == 0) {
            // Half-tile cell to pixel centre: with halfTileWidth 12, cell 3 has its left edge at
            // 36 and its centre at 42.
            int left1 = x1 * this.halfTileWidth;
            int centerX1 = left1 + this.halfTileWidth / 2;
            int top1 = y1 * this.halfTileHeight;
            int centerY1 = top1 + this.halfTileHeight / 2;
            int left2 = x2 * this.halfTileWidth;
            int centerX2 = left2 + this.halfTileWidth / 2;
            int top2 = y2 * this.halfTileHeight;
            int centerY2 = top2 + this.halfTileHeight / 2;
            int dy = centerY2 - centerY1;
            int dx = centerX2 - centerX1;
            int start;
            int end;
            if (Math.abs(dx) > Math.abs(dy)) {
                start = Math.min(centerX1, centerX2);
                end = Math.max(centerX1, centerX2);

                for (int x = start; x < end; x += 2) {
                    int y = (x - centerX1) * dy / dx + centerY1;
                    if ((this.collisionBits[y / this.halfTileHeight][x / this.halfTileWidth >> 3] >> (x / this.halfTileWidth & 7) & 1) != 0) {
                        return false;
                    }
                }
            } else {
                start = Math.min(centerY1, centerY2);
                end = Math.max(centerY1, centerY2);

                for (int y = start; y < end; y += 2) {
                    int x = (y - centerY1) * dx / dy + centerX1;
                    if ((this.collisionBits[y / this.halfTileHeight][x / this.halfTileWidth >> 3] >> (x / this.halfTileWidth & 7) & 1) != 0) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            int dy = y2 - y1;
            int dx = x2 - x1;
            int start;
            int end;
            if (Math.abs(dx) > Math.abs(dy)) {
                start = Math.min(x1, x2);
                end = Math.max(x1, x2);

                for (int x = start; x < end; ++x) {
                    int y = (x - x1) * dy / dx + y1;
                    if ((this.collisionBits[y][x >> 3] >> (x & 7) & 1) != 0) {
                        return false;
                    }
                }
            } else {
                start = Math.min(y1, y2);
                end = Math.max(y1, y2);

                for (int y = start; y < end; ++y) {
                    int x = (y - y1) * dx / dy + x1;
                    if ((this.collisionBits[y][x >> 3] >> (x & 7) & 1) != 0) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    private int pixelToTileY(int y) {
        return y / this.tileHeight;
    }

    /**
     * Resolves an op's type and index to its object: types 5 and 6 come from GameState.objects, 9
     * from exitButtons. An index past the end gives null instead of throwing, which covers lists
     * that shrank since the ops were built. Every other type, including the hero's 1 and type 11,
     * gives null.
     */
    private Actor getEntity(int type, int index) {
        switch (type) {
            case 5:
            case 6:
                try {
                    return (Actor) GameState.objects.elementAt(index);
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }

            case 9:
                try {
                    return (Actor) GameState.exitButtons.elementAt(index);
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }

            default: {
                return null;
            }
        }
    }

    /**
     * Draws every registered animation in registry order. Any exception ends the loop silently, so
     * renderers after a failing one are skipped for that frame.
     */
    private void notifyDraw(Graphics graphics, int viewX, int viewY) {
        try {
            int count = animations.size();

            for (int index = 0; index < count; ++index) {
                TileRenderer renderer = (TileRenderer) animations.valueAt(index);
                renderer.draw(graphics, viewX, viewY);
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Rebuilds the three op lists for the view at (viewX, viewY). renderOps takes the hero,
     * on-screen exit buttons, table sprites, actors and deferred objects, keyed mostly by world y
     * so larger y draws later and on top. Exit buttons and actors within nearRange of the hero
     * also go to actionOps and hitOps. All three lists are sorted at the end; their counts are in
     * shorts, four per entry.
     */
    private void buildRenderOps(int viewX, int viewY) {
        int heroX = GameState.hero.body.getX();
        int heroY = GameState.hero.body.getY();
        int screenWidth = SanguoCanvas.screenWidth;
        int screenHeight = SanguoCanvas.screenHeight;
        // each entry is four shorts: type, index, sort key, x
        this.renderOps[0] = 1;
        this.renderOps[1] = 0;
        this.renderOps[2] = (short) GameState.hero.body.getY();
        this.renderOps[3] = (short) GameState.hero.body.getX();
        boolean discard = false;
        int hitCount = 0;
        int actionCount = 0;
        // The hero fills the first entry, so counting starts at 4.
        int renderCount = 4;

        for (int index = 0; index < GameState.exitButtons.size(); ++index) {
            ExitButton button = (ExitButton) GameState.exitButtons.elementAt(index);
            int[] bounds = button.body.getScreenRect();
            if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, screenWidth, screenHeight)) {
                this.renderOps[renderCount++] = 9;
                this.renderOps[renderCount++] = (short) index;
                this.renderOps[renderCount++] = (short) button.body.getY();
                this.renderOps[renderCount++] = (short) button.body.getX();
                short x = this.renderOps[renderCount - 1];
                short y = this.renderOps[renderCount - 2];
                // Exit buttons enter actionOps and hitOps with their raw distance to the hero, no
                // bias, and x slot 0.
                if (GameUtils.distance(x, y, heroX, heroY) <= SanguoCanvas.nearRange) {
                    this.actionOps[actionCount++] = 9;
                    this.actionOps[actionCount++] = (short) index;
                    this.actionOps[actionCount++] = (short) GameUtils.distance(x, y, heroX, heroY);
                    this.actionOps[actionCount++] = 0;
                    this.hitOps[hitCount++] = 9;
                    this.hitOps[hitCount++] = (short) index;
                    this.hitOps[hitCount++] = (short) GameUtils.distance(x, y, heroX, heroY);
                    this.hitOps[hitCount++] = 0;
                }
            }
        }

        short[][] table = (short[][]) null;
        int opType = 3;
        int keyOffset = 0;

        for (int layer = 0; layer < 3; ++layer) {
            switch (layer) {
                case 0: {
                    table = this.mapData.firstTable;
                    // sort keys put the first table before everything and the third after
                    // everything. With worldHeight 1000 and y 300, a first-table sprite gets
                    // -1700, a second-table sprite or actor gets 300 and a third-table sprite
                    // 1300. The keys stay inside a short only while worldHeight is at most 16384
                    keyOffset = -this.mapData.worldHeight * 2;
                    opType = 2;
                    break;
                }

                case 1: {
                    table = this.mapData.secondTable;
                    keyOffset = 0;
                    opType = 3;
                    break;
                }

                case 2: {
                    table = this.mapData.thirdTable;
                    keyOffset = this.mapData.worldHeight;
                    opType = 4;
                    break;
                }

                default:
                    break;
            }

            int[] bounds = new int[4];

            for (int index = 0; index < table[0].length; ++index) {
                short spriteId = table[0][index];
                bounds = sharedTiles.getBoundsInto(bounds, spriteId);
                bounds[0] += table[1][index];
                bounds[1] += table[2][index];
                // Only sprites whose bounds meet the screen rectangle at the view are queued, so
                // drawOps, clipMoveByObjects and the target lists cover on-screen objects only.
                if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, screenWidth, screenHeight)) {
                    this.renderOps[renderCount++] = (short) opType;
                    this.renderOps[renderCount++] = (short) index;
                    this.renderOps[renderCount++] = (short) (table[2][index] + keyOffset);
                    this.renderOps[renderCount++] = table[1][index];
                }
            }
        }

        int[] bounds = new int[4];
        int shownPlayers = 0;

        for (int index = 0; index < GameState.objects.size(); ++index) {
            Actor actor = (Actor) GameState.objects.elementAt(index);
            byte kind = actor.getKind();
            switch (kind) {
                case 1:
                case 3:
                case 5:
                case 6: {
                    bounds = actor.body.computeBoundRect(bounds, false);
                    // Actors must be on screen, belong to the map version this renderer holds, and
                    // share the hero's layer.
                    if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, screenWidth, screenHeight) && actor.body.getTargetIndex() == this.mapData.version && actor.getLayer() == GameState.hero.getLayer()) {
                        if (kind == 1) {
                            // players beyond maxShownPlayers get ready set to true and no entry. This
                            // break leaves only the switch, not the loop
                            if (shownPlayers >= SanguoCanvas.maxShownPlayers) {
                                ((NetPlayer) actor).ready = true;
                                break;
                            }

                            ((NetPlayer) actor).ready = false;
                            ++shownPlayers;
                            this.renderOps[renderCount++] = 6;
                        } else if (kind == 6) {
                            this.renderOps[renderCount++] = 11;
                        } else {
                            this.renderOps[renderCount++] = 5;
                        }

                        this.renderOps[renderCount++] = (short) index;
                        this.renderOps[renderCount++] = (short) actor.body.getY();
                        this.renderOps[renderCount++] = (short) actor.body.getX();
                        short x = this.renderOps[renderCount - 1];
                        short y = this.renderOps[renderCount - 2];
                        // entries near the hero also go to the action and hit lists. Their third
                        // slot is the distance minus a bias chosen by kind, the interactive flag
                        // and whether imageCache holds the actor's slot, so sorting favours the
                        // lowest biased value rather than the nearest actor. The fourth slot is 0,
                        // leaving ties unordered
                        if (GameUtils.distance(x, y, heroX, heroY) <= SanguoCanvas.nearRange) {
                            int distance;
                            if (kind == 1) {
                                this.actionOps[actionCount++] = 6;
                                this.hitOps[hitCount++] = 6;
                            } else if (kind == 6) {
                                this.actionOps[actionCount++] = 11;
                                this.hitOps[hitCount++] = 11;
                            } else {
                                this.actionOps[actionCount++] = 5;
                                this.hitOps[hitCount++] = 5;
                            }

                            this.actionOps[actionCount++] = (short) index;
                            this.hitOps[hitCount++] = (short) index;
                            distance = GameUtils.distance(x, y, heroX, heroY);
                            if (kind != 3 && kind != 5) {
                                if (actor.interactive) {
                                    this.actionOps[actionCount++] = (short) (distance - PlayerRole.interactiveActionBias);
                                    this.hitOps[hitCount++] = (short) (distance - PlayerRole.interactiveHitBias);
                                } else if (GameState.imageCache.get(new Integer(actor.getSlot())) == null) {
                                    this.actionOps[actionCount++] = (short) (distance - PlayerRole.uncachedActionBias);
                                    this.hitOps[hitCount++] = (short) (distance - PlayerRole.uncachedHitBias);
                                } else {
                                    this.actionOps[actionCount++] = (short) (distance - PlayerRole.cachedActionBias);
                                    this.hitOps[hitCount++] = (short) (distance - PlayerRole.cachedHitBias);
                                }
                            } else if (actor.interactive) {
                                this.actionOps[actionCount++] = (short) (distance - PlayerRole.interactiveNpcActionBias);
                                this.hitOps[hitCount++] = (short) (distance - PlayerRole.interactiveNpcHitBias);
                            } else {
                                this.actionOps[actionCount++] = (short) (distance - PlayerRole.npcActionBias);
                                this.hitOps[hitCount++] = (short) (distance - PlayerRole.npcHitBias);
                            }

                            this.actionOps[actionCount++] = 0;
                            this.hitOps[hitCount++] = 0;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Deferred objects are queued with their y as key but without the version and layer tests
        // used for other actors.
        for (int index = 0; index < GameState.deferredObjects.size(); ++index) {
            Actor actor = (Actor) GameState.deferredObjects.elementAt(index);
            bounds = actor.body.computeBoundRect(bounds, false);
            if (GameUtils.rectIntersects(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, screenWidth, screenHeight)) {
                this.renderOps[renderCount++] = 10;
                this.renderOps[renderCount++] = (short) index;
                this.renderOps[renderCount++] = (short) actor.body.getY();
                this.renderOps[renderCount++] = (short) actor.body.getX();
            }
        }

        if (discard) {
            this.renderOpCount = 0;
            this.actionOpCount = 0;
        } else {
            this.renderOpCount = renderCount;
            // sortOps takes an entry count, hence the shift by two.
            this.sortOps(this.renderOps, this.renderOpCount >> 2);
            this.actionOpCount = actionCount;
            this.sortOps(this.actionOps, this.actionOpCount >> 2);
            this.hitOpCount = hitCount;
            this.sortOps(this.hitOps, this.hitOpCount >> 2);
        }
    }

    /**
     * Replays renderOps in sorted order. Actors, buttons and animated sprites are drawn live, and
     * their padded screen rectangles are recorded. Static scenery already baked into the buffer is
     * only repainted inside recorded rectangles it overlaps, so a sprite with a higher key covers
     * an actor drawn before it. First-table sprites are never repainted this way, since their keys
     * sort them before every actor.
     */
    private void drawOps(Graphics graphics, int viewX, int viewY) {
        short[][] table = (short[][]) null;
        if (this.renderOps != null) {
            this.occupiedRects.removeAllElements();
            int[] bounds = new int[4];

            for (int op = 0; op < this.renderOpCount; op += 4) {
                short type = this.renderOps[op];
                short index = this.renderOps[op + 1];
                switch (type) {
                    case 1:
                        GameState.hero.draw(graphics, viewX, viewY);
                        this.addOccupiedRect(GameState.hero.body.getScreenRect(), viewX, viewY);
                        break;

                    case 2:
                    case 3:
                    case 4: {
                        switch (type) {
                            case 2:
                                table = this.mapData.firstTable;
                                break;

                            case 3:
                                table = this.mapData.secondTable;
                                break;

                            case 4:
                                table = this.mapData.thirdTable;
                                break;

                            default:
                                break;
                        }

                        short spriteId = table[0][index];
                        bounds = sharedTiles.getBoundsInto(bounds, spriteId);
                        bounds[0] += table[1][index];
                        bounds[1] += table[2][index];
                        // With allowMultiFrame on, sprites with more than one frame are drawn live
                        // and animated, and so is every sprite when there is no buffer.
                        if (allowMultiFrame && (sharedTiles.getAdvance(spriteId) > 1 || !this.useBuffer)) {
                            this.addOccupiedRect(bounds, viewX, viewY);
                            this.drawSprite(graphics, viewX, viewY, table, index, true);
                        } else if (type != 2) {
                            // redraw static scenery over anything drawn beneath it
                            Vector overlapping = this.findOverlapping(bounds, viewX, viewY);
                            if (overlapping != null) {
                                int last = overlapping.size() - 1;

                                // Each overlapping rectangle gets its own clipped draw. The frame
                                // is never advanced on the last part, and the earlier parts
                                // advance it only when allowMultiFrame is off.
                                for (int part = 0; part <= last; ++part) {
                                    int[] rect = (int[]) overlapping.elementAt(part);
                                    graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                                    if (part == last) {
                                        this.drawSprite(graphics, viewX, viewY, table, index, false);
                                    } else {
                                        this.drawSprite(graphics, viewX, viewY, table, index, !allowMultiFrame);
                                    }
                                }

                                graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
                            }
                        }
                        break;
                    }

                    case 5:
                    case 6:
                    case 11: {
                        Actor actor = (Actor) GameState.objects.elementAt(index);
                        actor.draw(graphics, viewX, viewY);
                        this.addOccupiedRect(actor.body.getScreenRect(), viewX, viewY);
                        break;
                    }

                    case 9: {
                        ExitButton button = (ExitButton) GameState.exitButtons.elementAt(index);
                        button.draw(graphics, viewX, viewY);
                        this.addOccupiedRect(button.body.getScreenRect(), viewX, viewY);
                        break;
                    }

                    case 10: {
                        // Deferred objects may have been removed since update built the list, so
                        // the index is checked first.
                        if (index < GameState.deferredObjects.size()) {
                            Actor actor = (Actor) GameState.deferredObjects.elementAt(index);
                            actor.draw(graphics, viewX, viewY);
                            this.addOccupiedRect(actor.body.getScreenRect(), viewX, viewY);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Keeps mapBuffer holding the tiles of the visible range and copies it to the screen. The
     * range is tilesAcross by tilesDown tiles from the tile under the view's corner. A dirty
     * buffer is cleared to black and fully redrawn; otherwise only columns, then rows, that came
     * into view since the last call are drawn, overwriting those that left. Without a buffer the
     * tiles are drawn straight to the screen.
     */
    private void drawBufferedMap(Graphics graphics, int viewX, int viewY) {
        if (this.useBuffer && this.mapBuffer != null) {
            int startCol = viewX / this.tileWidth;
            int endCol = this.tilesAcross + startCol - 1;
            int startRow = viewY / this.tileHeight;
            int endRow = this.tilesDown + startRow - 1;
            if (this.bufferDirty) {
                this.bufferDirty = false;
                this.backBuffer.setColor(0);
                this.backBuffer.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
                this.drawRegion(startCol, startRow, endCol, endRow);
                this.lastCol = startCol;
                this.lastColEnd = endCol;
                this.lastRow = startRow;
                this.lastRowEnd = endRow;
            }

            // New columns: moving right from 5..15 to 7..17 draws 16..17, and moving left draws
            // from startCol to lastCol - 1. A jump larger than the buffer clamps the range to the
            // whole new span. Rows use the previous range here; the row step below then uses the
            // updated columns.
            if (this.lastCol != startCol) {
                int to;
                int from;
                if (startCol < this.lastCol) {
                    to = this.lastCol - 1;
                    if (to > endCol) {
                        to = endCol;
                        from = startCol;
                    } else {
                        from = startCol;
                    }
                } else {
                    from = this.lastColEnd + 1;
                    if (from < startCol) {
                        to = endCol;
                        from = startCol;
                    } else {
                        to = endCol;
                    }
                }

                this.drawRegion(from, this.lastRow, to, this.lastRowEnd);
                this.lastCol = startCol;
                this.lastColEnd = endCol;
            }

            if (this.lastRow != startRow) {
                int to;
                int from;
                if (startRow < this.lastRow) {
                    to = this.lastRow - 1;
                    if (to > endRow) {
                        to = endRow;
                        from = startRow;
                    } else {
                        from = startRow;
                    }
                } else {
                    from = this.lastRowEnd + 1;
                    if (from < startRow) {
                        to = endRow;
                        from = startRow;
                    } else {
                        to = endRow;
                    }
                }

                this.drawRegion(this.lastCol, from, this.lastColEnd, to);
                this.lastRow = startRow;
                this.lastRowEnd = endRow;
            }

            // the buffer wraps around, so the screen may show up to four pieces of it
            int left = viewX % this.bufferWidth;
            int right = (SanguoCanvas.screenWidth + viewX) % this.bufferWidth;
            int top = viewY % this.bufferHeight;
            int bottom = (SanguoCanvas.screenHeight + viewY) % this.bufferHeight;
            // The incoming clip is saved so each piece can be clipped separately and the clip
            // restored between and after them.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // left and top are where the screen's corner falls in the buffer, right and bottom
            // where its far edge falls. When right > left the screen does not cross the buffer's
            // seam on that axis and one piece is enough; otherwise it splits there. With
            // bufferWidth 264, screen width 240 and viewX 100, left is 100 and right 76: buffer
            // columns 100 to 263 fill the first 164 screen pixels and columns 0 to 75 the rest.
            if (right > left) {
                if (bottom > top) {
                    graphics.drawImage(this.mapBuffer, -left + this.scrollX, -top + this.scrollY, 0);
                } else {
                    graphics.clipRect(this.scrollX, this.scrollY, SanguoCanvas.screenWidth, this.bufferHeight - top);
                    graphics.drawImage(this.mapBuffer, -left + this.scrollX, -top + this.scrollY, 0);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.clipRect(this.scrollX, this.bufferHeight - top + this.scrollY, SanguoCanvas.screenWidth, bottom);
                    graphics.drawImage(this.mapBuffer, -left + this.scrollX, this.bufferHeight - top + this.scrollY, 0);
                }
            } else if (bottom > top) {
                graphics.clipRect(this.scrollX, this.scrollY, this.bufferWidth - left, SanguoCanvas.screenHeight);
                graphics.drawImage(this.mapBuffer, -left + this.scrollX, -top + this.scrollY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(this.bufferWidth - left + this.scrollX, this.scrollY, right, SanguoCanvas.screenHeight);
                graphics.drawImage(this.mapBuffer, this.bufferWidth - left + this.scrollX, -top + this.scrollY, 0);
            } else {
                graphics.clipRect(this.scrollX, this.scrollY, this.bufferWidth - left, this.bufferHeight - top);
                graphics.drawImage(this.mapBuffer, -left + this.scrollX, -top + this.scrollY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(this.bufferWidth - left + this.scrollX, this.scrollY, right, this.bufferHeight - top);
                graphics.drawImage(this.mapBuffer, this.bufferWidth - left + this.scrollX, -top + this.scrollY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(this.scrollX, this.bufferHeight - top + this.scrollY, this.bufferWidth - left, bottom);
                graphics.drawImage(this.mapBuffer, -left + this.scrollX, this.bufferHeight - top + this.scrollY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(this.bufferWidth - left + this.scrollX, this.bufferHeight - top + this.scrollY, right, bottom);
                graphics.drawImage(this.mapBuffer, this.bufferWidth - left + this.scrollX, this.bufferHeight - top + this.scrollY, 0);
            }

            // When the screen is wider or taller than the world, sprites reaching past the map's
            // edges are drawn again over the whole screen so their outer parts show.
            if (SanguoCanvas.screenWidth > this.mapData.worldWidth || SanguoCanvas.screenHeight > this.mapData.worldHeight) {
                graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
                this.drawOverlayLayers(graphics, viewX, viewY);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            this.drawTiles(graphics, viewX, viewY);
        }

    }

    /**
     * Draws the sprites collected by collectBlockers from the three tables, in table order. The
     * lists hold screen positions, so they are rebuilt after initialize and whenever the view
     * moves, and reused otherwise.
     */
    private void drawOverlayLayers(Graphics graphics, int viewX, int viewY) {
        if (needsRefresh) {
            needsRefresh = false;
            this.collectBlockers(this.mapData.firstTable, terrainTiles, viewX, viewY);
            this.collectBlockers(this.mapData.secondTable, unitTiles, viewX, viewY);
            this.collectBlockers(this.mapData.thirdTable, buildingTiles, viewX, viewY);
        } else if (this.lastViewX != viewX || this.lastViewY != viewY) {
            this.lastViewX = viewX;
            this.lastViewY = viewY;
            this.collectBlockers(this.mapData.firstTable, terrainTiles, viewX, viewY);
            this.collectBlockers(this.mapData.secondTable, unitTiles, viewX, viewY);
            this.collectBlockers(this.mapData.thirdTable, buildingTiles, viewX, viewY);
        }

        int[] part;
        int index;
        for (index = 0; index < terrainTiles.size(); ++index) {
            part = (int[]) terrainTiles.elementAt(index);
            sharedTiles.drawSubPart(graphics, part[0], part[1], part[2], part[3]);
        }

        for (index = 0; index < unitTiles.size(); ++index) {
            part = (int[]) unitTiles.elementAt(index);
            sharedTiles.drawSubPart(graphics, part[0], part[1], part[2], part[3]);
        }

        for (index = 0; index < buildingTiles.size(); ++index) {
            part = (int[]) buildingTiles.elementAt(index);
            sharedTiles.drawSubPart(graphics, part[0], part[1], part[2], part[3]);
        }

    }

    /**
     * Draws the visible tiles straight to the target at world position minus view, for when no map
     * buffer exists. The range runs from the tile under the view's corner to one past the tile
     * under its far corner, clamped to the map.
     */
    private void drawTiles(Graphics graphics, int viewX, int viewY) {
        int firstRow = 0;
        int startCol = this.pixelToTileX(viewX);
        int startRow = this.pixelToTileY(viewY);
        if (startCol < 0) {
            startCol = 0;
        }

        int endCol = Math.min(this.mapCols, this.pixelToTileX(SanguoCanvas.screenWidth + viewX) + 1);
        int endRow = Math.min(this.mapRows, this.pixelToTileY(SanguoCanvas.screenHeight + viewY) + 1);
        if (startRow >= 0) {
            firstRow = startRow;
        }

        for (int row = firstRow; row < endRow; ++row) {
            if (row >= 0 && row < this.mapRows) {
                Object rowData; // byte[] or int[] depending on the layer mode
                if (this.mapData.layerMode == 0) {
                    rowData = this.mapData.cells[row];
                } else {
                    if (this.notReady) {
                        continue;
                    }

                    rowData = this.cellData[row];
                }

                for (int col = startCol; col < endCol; ++col) {
                    if (col >= 0 && col < this.mapCols) {
                        this.drawCell(graphics, this.tileWidth * col - viewX, this.tileHeight * row - viewY, col, row, rowData);
                    }
                }
            }
        }

    }

    /**
     * Updates highlight and trigger state from actionOps, which are sorted by biased distance.
     * Among type 5 and 6 entries that pass filterTarget while the game is ready, only the first
     * with a key within hitRange is mirrored and the rest are cleared; the hero's current target
     * is left as it is. Exit buttons are mirrored within activeRange and send command 10140 once
     * when the hero's bounds first meet their padded bounds. Type 11 actors are always mirrored.
     */
    private void updateActions() {
        int[] heroBounds = new int[4];
        int[] buttonBounds = new int[4];
        int[] actorBounds = new int[4];
        heroBounds = GameState.hero.body.computeBoundRect(heroBounds, false);
        boolean highlighted = false;

        for (int op = 0; op < this.actionOpCount; op += 4) {
            short type = this.actionOps[op];
            short index = this.actionOps[op + 1];
            switch (type) {
                case 5:
                case 6: {
                    Actor actor = (Actor) GameState.objects.elementAt(index);
                    if (actor != null && GameState.instance.isReady() && this.filterTarget(actor) != null) {
                        actorBounds = actor.body.computeBoundRect(actorBounds, false);
                        actorBounds[3] *= 2;
                        if (!highlighted && this.actionOps[op + 2] <= SanguoCanvas.hitRange) {
                            if (actor != GameState.hero.currentTarget) {
                                actor.setMirrored(true);
                            }

                            highlighted = true;
                        } else if (actor != GameState.hero.currentTarget) {
                            actor.setMirrored(false);
                        }
                    }
                    break;
                }

                case 9: {
                    ExitButton button = (ExitButton) GameState.exitButtons.elementAt(index);
                    if (button != null) {
                        buttonBounds = button.body.computeBoundRect(buttonBounds, false);
                        // On that UI model button hit areas grow 16 pixels on each side and 24 at
                        // the bottom, otherwise 8 and 12.
                        if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                            buttonBounds[0] -= 16;
                            buttonBounds[2] += 32;
                            buttonBounds[3] += 24;
                        } else {
                            buttonBounds[0] -= 8;
                            buttonBounds[2] += 16;
                            buttonBounds[3] += 12;
                        }

                        if (this.actionOps[op + 2] <= SanguoCanvas.activeRange) {
                            button.setMirrored(true);
                        } else {
                            button.setMirrored(false);
                        }

                        if (GameUtils.rectIntersects(heroBounds[0], heroBounds[1], heroBounds[2], heroBounds[3], buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3])) {
                            // selected stays set while the hero overlaps the button, so the
                            // command fires again only after the hero has left and returned.
                            if (!button.selected) {
                                button.dispatchCommand(10140, null);
                                button.selected = true;
                            }
                        } else {
                            button.selected = false;
                        }
                    }
                    break;
                }

                case 11:
                    ((Actor) GameState.objects.elementAt(index)).setMirrored(true);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Needs tileSets loaded first, since resolveTiles is given them to build the packed cells.
     */
    private void loadCellData() {
        this.cellData = this.mapData.resolveTiles(this.tileSets);
    }

    /**
     * Loads everything the renderer needs for mapData, in an order the steps depend on. Tile size
     * and tile data for the layer mode come first, then the shared sprites, masks and map size.
     * The minimap, op arrays, exit buttons, half-tile sizes, collision map and buffer follow. Any
     * exception is printed and the remaining steps are skipped, leaving the renderer partly set
     * up.
     */
    private void initialize() {
        try {
            int index = 0;
            switch (this.mapData.layerMode) {
                case 0:
                    this.tileWidth = this.mapData.config.tileWidth;
                    this.tileHeight = this.mapData.config.tileHeight;
                    this.tileSprite = this.mapData.config.loadTileSprite();
                    this.tileLookup = this.mapData.config.loadTileLookup();
                    break;

                case 1:
                    this.tileWidth = this.mapData.config.altTileWidth;
                    this.tileHeight = this.mapData.config.altTileHeight;
                    this.tileSets = this.mapData.config.loadTileSets();
                    this.tileFlags = this.mapData.config.loadTileFlags();
                    this.loadCellData();
                    break;

                default:
                    break;
            }

            this.notReady = false;
            // The old shared set is dropped and garbage collection requested before loading, so
            // the old set can be freed before the new one is created.
            if (tileCacheStale) {
                sharedTiles = null;
                System.gc();
                sharedTiles = this.mapData.config.loadSharedTiles();
                tileCacheStale = false;
            }

            this.tileMasks = this.mapData.config.loadTileMasks();
            this.mapCols = this.mapData.cells[0].length;
            this.mapRows = this.mapData.cells.length;
            this.buildMinimap();
            // Capacity, in shorts, for every exit button and table sprite plus 100 spare entries.
            // The counts hold these capacities until the first update replaces them.
            this.renderOpCount = (this.mapData.entryIds.length + this.mapData.firstTable[0].length + this.mapData.secondTable[0].length + this.mapData.thirdTable[0].length + 100) * 4;
            this.renderOps = new short[this.renderOpCount];
            this.actionOpCount = (this.mapData.entryIds.length + 100) * 4;
            this.actionOps = new short[this.actionOpCount];
            // hitOps gets the same capacity as actionOps since buildRenderOps writes both
            // together.
            this.hitOpCount = this.actionOpCount;
            this.hitOps = new short[this.hitOpCount];
            GameState.exitButtons.removeAllElements();

            // The list is cleared first, so each button's position in exitButtons equals its entry
            // index, which type 9 ops rely on.
            for (; index < this.mapData.entryIds.length; ++index) {
                ExitButton button = ExitButton.createExitButton(this.mapData.entryNames[index], this.mapData.entryFlags[index], this.mapData.entryLevels[index], index);
                GameState.exitButtons.addElement(button);
            }

            // Half-tile sizes must be set before buildCollisionMap and any path or line-of-sight
            // query.
            this.halfTileWidth = this.tileWidth >> 1;
            this.halfTileHeight = this.tileHeight >> 1;
            this.subCols = this.mapCols << 1;
            this.subRows = this.mapRows << 1;
            this.buildCollisionMap();
            this.initBuffer();
            needsRefresh = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // one bit per half tile; set bits are blocked
    private void buildCollisionMap() {
        // Each row has subCols / 8 + 1 bytes, so every half-tile column has a bit even when
        // subCols is a multiple of 8.
        int[] dimensions = {this.subRows, (this.subCols >> 3) + 1};
        this.collisionBits = (byte[][]) Array.newInstance(byte.class, dimensions);

        for (int row = 0; row < this.mapRows; ++row) {
            int[] rowCells = null;
            // In layer mode 1 the blocking flag comes from the topmost tile present in the cell:
            // the third, else the second, else the base.
            if (this.mapData.layerMode == 1) {
                rowCells = this.cellData[row];
            }

            for (int col = 0; col < this.mapCols; ++col) {
                int subX = col << 1;
                int subY = row << 1;
                boolean blocked;
                if (this.mapData.layerMode == 1) {
                    int cell = rowCells[col];
                    int set;
                    int tile;
                    if ((cell & 0x7ff) != 0) {
                        set = cell >> 7 & 0xf;
                        tile = (cell & 0x1f) - 1;
                    } else if ((0x3ff800 & cell) != 0) {
                        set = cell >> 18 & 0xf;
                        tile = (cell >> 11 & 0x1f) - 1;
                    } else {
                        set = cell >> 29 & 7;
                        tile = (cell >> 22 & 0x1f) - 1;
                    }

                    blocked = (this.tileFlags[set][tile] & 1) == 1;
                } else {
                    blocked = (this.tileLookup[1][this.mapData.cells[row][col] & 0xff] & 1) == 1;
                }

                // A blocked tile sets all four of its half-tile bits.
                if (blocked) {
                    for (int dy = 0; dy < 2; ++dy) {
                        for (int dx = 0; dx < 2; ++dx) {
                            int bitX = subX + dx;
                            int bit = bitX & 7;
                            int byteIndex = bitX >> 3;
                            int bitY = subY + dy;
                            this.collisionBits[bitY][byteIndex] &= ~(1 << bit);
                            this.collisionBits[bitY][byteIndex] |= 1 << bit;
                        }
                    }
                }
            }
        }

        int[] rect = new int[4];

        // Collision masks of first and second table sprites add more blocked half tiles; third
        // table sprites never block.
        for (int layer = 0; layer < 2; ++layer) {
            short[][] table;
            if (layer == 0) {
                table = this.mapData.firstTable;
            } else {
                table = this.mapData.secondTable;
            }

            for (int index = 0; index < table[0].length; ++index) {
                short spriteId = table[0][index];
                int maskCount = this.tileMasks[spriteId].length >> 1;
                int maxX = this.subCols - 1;
                int maxY = this.subRows - 1;

                for (int mask = 0; mask < maskCount; ++mask) {
                    // Both offsets are sign-extended shorts added to the sprite's world position;
                    // width comes from the high half and height from the low half of the second
                    // int.
                    rect[0] = (short) (this.tileMasks[spriteId][mask << 1] >> 16) + table[1][index];
                    rect[1] = (short) (this.tileMasks[spriteId][mask << 1] & 0xffff) + table[2][index];
                    rect[2] = this.tileMasks[spriteId][(mask << 1) + 1] >> 16;
                    rect[3] = this.tileMasks[spriteId][(mask << 1) + 1] & 0xffff;
                    // Pixel edges become an inclusive half-tile range clamped to the grid: with
                    // halfTileWidth 12, x 30 and width 20 cover columns 2 to 4.
                    int left = rect[0] / this.halfTileWidth;
                    int top = rect[1] / this.halfTileHeight;
                    int right = (rect[0] + rect[2]) / this.halfTileWidth;
                    int bottom = (rect[1] + rect[3]) / this.halfTileHeight;
                    int clampedLeft = Math.max(0, left);
                    int clampedTop = Math.max(0, top);
                    int clampedRight = Math.max(0, right);
                    int clampedBottom = Math.max(0, bottom);
                    int startX = Math.min(maxX, clampedLeft);
                    int y = Math.min(maxY, clampedTop);
                    int endX = Math.min(maxX, clampedRight);
                    int endY = Math.min(maxY, clampedBottom);

                    for (; y <= endY; ++y) {
                        for (int x = startX; x <= endX; ++x) {
                            int bit = x & 7;
                            int byteIndex = x >> 3;
                            if ((this.collisionBits[y][byteIndex] >> bit & 1) != 1) {
                                this.collisionBits[y][byteIndex] &= ~(1 << bit);
                                this.collisionBits[y][byteIndex] |= 1 << bit;
                            }
                        }
                    }
                }
            }
        }
    }

    // minimap scale in percent, chosen by the larger map dimension
    private int getMinimapScale() {
        int scale = minimapConfig[7];
        int size;
        if (this.mapData.worldWidth > this.mapData.worldHeight) {
            size = this.mapData.worldWidth;
        } else {
            size = this.mapData.worldHeight;
        }

        // Configs 6, 8 and 10 each pack a size range as low << 16 | high, matched as low <= size <
        // high, with the scale in the next index; later ranges override earlier ones, and config 7
        // is the default. With config 8 = 500 << 16 | 1000 and config 9 = 20, a larger dimension
        // of 800 gives 20, unless config 10's range also holds 800.
        int first = size >= minimapConfig[6] >> 16 && size < (minimapConfig[6] & 0xffff) ? minimapConfig[7] : scale;
        int second = size >= minimapConfig[8] >> 16 && size < (minimapConfig[8] & 0xffff) ? minimapConfig[9] : first;
        return size >= minimapConfig[10] >> 16 && size < (minimapConfig[10] & 0xffff) ? minimapConfig[11] : second;
    }

    /**
     * Returns the smallest of limit and edgeGap over each blocked half-tile in the strip a box
     * sweeps while moving, so a caller can cut its step short. The box is now at (x, y) with size
     * (width, height) and was at (fromX, fromY). Direction 0 scans from the old bottom edge to the
     * new one, 1 from the old right edge to the new, 2 from the new left edge to the old, 3 from
     * the new top edge to the old. Any other value scans only cell (0, 0).
     */
    public int clipMoveByTerrain(int x, int y, int width, int height, int direction, int speed, int fromX, int fromY, int limit) {
        int endX = 0;
        int endY = 0;
        switch (direction) {
            case 0:
                endX = x + width;
                endY = y + height;
                y = fromY + height;
                break;

            case 1:
                endX = x + width;
                endY = y + height;
                x = fromX + width;
                break;

            case 2:
                endY = y + height;
                endX = fromX;
                break;

            case 3:
                endX = x + width;
                endY = fromY;
                break;

            default:
                y = 0;
                x = 0;
                break;
        }

        // With halfTileHeight 12, direction 0, fromY 100, y 106 and height 20, the rows run from
        // 120 / 12 to 126 / 12, so only row 10 is scanned. The start is clamped at 0 and the end
        // at the grid's last cell.
        int startCol = x / this.halfTileWidth;
        int startRow = y / this.halfTileHeight;
        int endCol = endX / this.halfTileWidth;
        int endRow = endY / this.halfTileHeight;
        if (startCol < 0) {
            startCol = 0;
        }

        int lastCol = endCol >= this.subCols ? this.subCols - 1 : endCol;
        int lastRow = endRow >= this.subRows ? this.subRows - 1 : endRow;

        for (int row = startRow < 0 ? 0 : startRow; row <= lastRow; ++row) {
            for (int col = startCol; col <= lastCol; ++col) {
                int cellX = this.halfTileWidth * col;
                int cellY = this.halfTileHeight * row;
                // A blocked cell may lower limit to the gap edgeGap reports for it; free cells
                // leave limit unchanged.
                limit = Math.min((this.collisionBits[row][col >> 3] >> (col & 7) & 1) == 1
                        ? GameUtils.edgeGap(cellX, cellY, this.halfTileWidth, this.halfTileHeight, fromX, fromY, width, height, direction) : limit, limit);
            }
        }

        return limit;
    }

    /**
     * Registers a TileRenderer under a fresh id from idGenerator and returns that id, which
     * removeAnimation needs later. The registry is static, so the animation is drawn by whichever
     * renderer paints.
     */
    public int addAnimation(SpriteGroup group, Sprite sprite, int action, int x, int y, int transform, int anchor) {
        int id = this.idGenerator.nextId();
        TileRenderer renderer = new TileRenderer(group, sprite, action, x, y, transform, anchor);
        animations.put(new Integer(id), renderer);
        return id;
    }

    /**
     * Cycles targeting through hitOps. It finds the entry that resolves to current, then returns
     * the next later entry that passes filterTarget and is accepted, wrapping round to earlier
     * entries. An entry is accepted when select mode is on or isAttackable returns false. With no
     * current target, or one not in the list, the search starts at the first entry. Returns null
     * when nothing else qualifies, including when current is the only candidate.
     */
    public Actor nextTarget(Actor current) {
        if (this.hitOps != null) {
            boolean allowAll = PlayerRole.isSelectMode();
            int start;
            if (current != null) {
                start = 0;
                while (true) {
                    if (start >= this.hitOpCount) {
                        start = -4;
                        break;
                    }

                    if (this.filterTarget(this.getEntity(this.hitOps[start], this.hitOps[start + 1])) == current) {
                        break;
                    }

                    start += 4;
                }
            } else {
                start = -4;
            }

            int op = start + 4;
            Actor next;
            while (true) {
                if (op >= this.hitOpCount) {
                    next = null;
                    break;
                }

                next = this.filterTarget(this.getEntity(this.hitOps[op], this.hitOps[op + 1]));
                if (next != null) {
                    if (allowAll) {
                        break;
                    }

                    if (!PlayerRole.isAttackable(next)) {
                        break;
                    }
                }

                op += 4;
            }

            if (next == null) {
                // wrap around to the entries before the current target
                for (int earlier = 0; earlier < start; earlier += 4) {
                    Actor candidate = this.filterTarget(this.getEntity(this.hitOps[earlier], this.hitOps[earlier + 1]));
                    if (candidate != null) {
                        if (allowAll) {
                            return candidate;
                        }

                        if (!PlayerRole.isAttackable(candidate)) {
                            return candidate;
                        }
                    }
                }
            }

            return next;
        }

        return null;
    }

    /**
     * Returns the first entry in sorted order whose key is within activeRange and that passes
     * filterTarget and the acceptance rule of nextTarget. Reads hitOps unless useActionOps selects
     * actionOps; null when nothing qualifies or the list is not allocated.
     */
    public Actor findTarget(boolean useActionOps) {
        Actor target = null;
        short[] ops = this.hitOps;
        int count = this.hitOpCount;
        if (useActionOps) {
            ops = this.actionOps;
            count = this.actionOpCount;
        }

        if (ops != null) {
            boolean allowAll = PlayerRole.isSelectMode();

            for (int op = 0; op < count; op += 4) {
                short type = ops[op];
                short index = ops[op + 1];
                if (ops[op + 2] <= SanguoCanvas.activeRange) {
                    target = this.filterTarget(this.getEntity(type, index));
                    if (target != null && (allowAll || !PlayerRole.isAttackable(target))) {
                        return target;
                    }
                }
            }

            return null;
        }

        return target;
    }

    /**
     * Empties the shared registry, removing animations added through any renderer.
     */
    public void clearAnimations() {
        animations.clear();
    }

    public void removeAnimation(int id) {
        animations.remove(new Integer(id));
    }

    /**
     * Queues an Animation drawn at (x, y) on the next paint only; onTop puts it in the list drawn
     * last.
     */
    public void addMarker(Animation marker, int x, int y, boolean onTop) {
        DrawItem item = new DrawItem(this);
        item.type = 2;
        item.data = marker;
        item.x = x;
        item.y = y;
        if (onTop) {
            this.pendingTopOverlays.addElement(item);
        } else {
            this.pendingOverlays.addElement(item);
        }
    }

    /**
     * Same as addMarker for a SpriteFrame, using DrawItem type 1.
     */
    public void addEffect(SpriteFrame effect, int x, int y, boolean onTop) {
        DrawItem item = new DrawItem(this);
        item.type = 1;
        item.data = effect;
        item.x = x;
        item.y = y;
        if (onTop) {
            this.pendingTopOverlays.addElement(item);
        } else {
            this.pendingOverlays.addElement(item);
        }
    }

    /**
     * Queues a sprite with DrawItem type 3; primary is stored in param and anchor in alpha.
     */
    public void addSpriteOverlay(Sprite sprite, int primary, int x, int y, int anchor, boolean onTop) {
        DrawItem item = new DrawItem(this);
        item.type = 3;
        item.data = sprite;
        item.x = x;
        item.y = y;
        item.param = primary;
        item.alpha = anchor;
        if (onTop) {
            this.pendingTopOverlays.addElement(item);
        } else {
            this.pendingOverlays.addElement(item);
        }
    }

    /**
     * Queues text with DrawItem type 0: primary goes in param, secondary in extra, anchor in alpha
     * and outlined in useAlt.
     */
    public void addTextOverlay(String text, int x, int y, int primary, int secondary, int anchor, boolean outlined, boolean onTop) {
        DrawItem item = new DrawItem(this);
        item.type = 0;
        item.data = text;
        item.x = x;
        item.y = y;
        item.param = primary;
        item.extra = secondary;
        item.alpha = anchor;
        item.useAlt = outlined;
        if (onTop) {
            this.pendingTopOverlays.addElement(item);
        } else {
            this.pendingOverlays.addElement(item);
        }
    }

    /**
     * Draws the minimap with its top-left at (x, y): a two-colour, two-pixel border, the terrain
     * pixels inside it, a bar below, then a dot for each visible actor and exit button. World
     * positions scale to the inner area, so on a 960-pixel-wide map with inner width 96, an actor
     * at x 480 gets a dot at 48. Dot colours come from each actor's savedPosition entry for the
     * current blink step, so dots change colour as update advances animState.
     */
    public void drawMinimap(Graphics graphics, int x, int y) {
        if (!this.notReady) {
            int dotSize = minimapConfig[3];
            graphics.setColor(minimapConfig[4]);
            int visibleWidth = Math.max(this.viewWidth, this.minimapWidth);
            int visibleHeight = Math.max(this.viewHeight, this.minimapHeight);
            if (!SanguoCanvas.getUiModel().equals("AndroidSmall")) {
                visibleWidth = Math.max(this.viewWidth, this.minimapWidth);
                visibleHeight = Math.max(this.viewHeight, this.minimapHeight);
                if (visibleWidth < this.minimapWidth) {
                    x += this.minimapWidth - visibleWidth;
                }

                graphics.drawRect(x, y, this.minimapWidth - 1, this.minimapHeight - 1);
                graphics.setColor(minimapConfig[5]);
                graphics.drawRect(x + 1, y + 1, this.minimapWidth - 3, this.minimapHeight - 3);
            } else {
                graphics.drawRect(x, y, this.minimapWidth - 1, this.minimapHeight - 1);
                graphics.setColor(minimapConfig[5]);
                graphics.drawRect(x + 1, y + 1, this.minimapWidth - 3, this.minimapHeight - 3);
            }

            int left = x + 2;
            int top = y + 2;
            int innerWidth = this.minimapWidth - 4;
            int innerHeight = this.minimapHeight - 4;
            int mapWidth = this.mapCols * this.tileWidth;
            int mapHeight = this.mapRows * this.tileHeight;
            int halfDot = dotSize / 2;
            if (!SanguoCanvas.getUiModel().equals("AndroidSmall") && (visibleWidth < this.minimapWidth || visibleHeight < this.minimapHeight)) {
                int heroX = GameState.hero.body.getX() * innerWidth / mapWidth - halfDot;
                int heroY = GameState.hero.body.getY() * innerHeight / mapHeight - halfDot;
                int offsetX = heroX - visibleWidth / 2;
                int offsetY = heroY - visibleHeight / 2;
                if (offsetX < 0) {
                    offsetX = 0;
                }

                if (offsetY < 0) {
                    offsetY = 0;
                }

                int shiftX = offsetX + visibleWidth > this.minimapWidth ? this.minimapWidth - visibleWidth : offsetX;
                int shiftY = offsetY + visibleHeight > this.minimapHeight ? this.minimapHeight - visibleHeight : offsetY;
                left -= shiftX;
                top -= shiftY;
            }

            // One reserved value of config 0 draws the pixel array directly, without alpha, every
            // time. Any other non-zero value builds an image with alpha once and reuses it until
            // buildMinimap clears it. Zero draws no terrain.
            if (minimapConfig[0] == -16777216) {
                graphics.drawRGB(this.minimapPixels, 0, innerWidth, left, top, innerWidth, innerHeight, false);
            } else if (minimapConfig[0] != 0) {
                if (minimapImage == null) {
                    minimapImage = Image.createRGBImage(this.minimapPixels, innerWidth, innerHeight, true);
                }

                graphics.drawImage(minimapImage, left, top, 20);
            }

            // The bar sits under the map area; it is config 14 wide (or the inner width plus 2
            // when that is 0), config 15 tall, and coloured by minimapStyle.
            graphics.setColor(minimapConfig[minimapStyle + 16]);
            graphics.fillRect(left - 1, top + innerHeight + 2, minimapConfig[14] == 0 ? this.minimapWidth - 2 : minimapConfig[14], minimapConfig[15]);
            int objectCount = GameState.objects.size();

            for (int index = 0; index < objectCount; ++index) {
                Actor actor = (Actor) GameState.objects.elementAt(index);
                int dotX = actor.body.getX() * innerWidth / mapWidth;
                int dotY = actor.body.getY() * innerHeight / mapHeight;
                if (actor.visible && actor.body.getTargetIndex() == this.mapData.version && actor.pendingCommand == null) {
                    graphics.setColor(actor.savedPosition[this.animState[1]]);
                    graphics.fillRect(dotX + left - halfDot, dotY + top - halfDot, dotSize, dotSize);
                }

                // Actors with a pending command get a sprite frame instead of a dot: element 0
                // names the sprite, looked up through GameUtils.getValue, and element 1 is the
                // frame.
                if (actor.body.getTargetIndex() == this.mapData.version && actor.pendingCommand != null) {
                    ((Sprite) GameUtils.getValue((String) actor.pendingCommand[0]))
                            .drawFrameAnchored(graphics, ((Integer) actor.pendingCommand[1]).intValue(), dotX + left - halfDot, dotY + top - halfDot, 0, 3);
                }
            }

            int buttonCount = GameState.exitButtons.size();

            for (int index = 0; index < buttonCount; ++index) {
                Actor actor = (Actor) GameState.exitButtons.elementAt(index);
                if (actor.visible) {
                    int dotX = actor.body.getX() * innerWidth / mapWidth;
                    int dotY = actor.body.getY() * innerHeight / mapHeight;
                    graphics.setColor(actor.savedPosition[this.animState[1]]);
                    graphics.fillRect(dotX + left - halfDot, dotY + top - halfDot, dotSize, dotSize);
                }
            }

            if (!SanguoCanvas.getUiModel().equals("AndroidSmall")) {
                graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
            }
        }
    }

    /**
     * Queues a VarUIItem holding the lines, shown on the next paint only.
     */
    public void addTextBlock(String[] lines, int x, int y, boolean onTop) {
        VarUIItem item = new VarUIItem(this, lines, x, y);
        if (onTop) {
            this.pendingTopOverlays.addElement(item);
        } else {
            this.pendingOverlays.addElement(item);
        }
    }

    /**
     * Tests the half-tile at the top-left of the tile containing pixel (x, y); positions outside
     * the grid are not walkable. With tileWidth 24, x 50 is tile 2, half-tile column 4, bit 4 of
     * byte 0. Integer division truncates toward zero, so x from -23 to -1 also reads tile 0.
     */
    public boolean isWalkable(int x, int y) {
        int subX = this.pixelToTileX(x) << 1;
        int byteIndex = subX >> 3;
        int subY = this.pixelToTileY(y) << 1;
        return byteIndex >= 0 && byteIndex < this.collisionBits[0].length && subY >= 0 && subY < this.collisionBits.length && (this.collisionBits[subY][byteIndex] >> (subX & 7) & 1) == 0;
    }

    /**
     * Searches the half-tile grid from start to end and returns the steps after the start, reduced
     * by simplifyPath in the given mode. Returns null when either point is outside the grid, the
     * two are equal, the end is blocked, or no route is found. Orthogonal steps cost 2 and
     * diagonal ones 3. Packing positions as x << 8 | y limits both axes to 256 half tiles.
     */
    public short[][] findPath(int startX, int startY, int endX, int endY, int mode) {
        short[][] result;
        if (startX >= 0 && startX < this.subCols && startY >= 0 && startY < this.subRows && endX >= 0 && endX < this.subCols && endY >= 0 && endY < this.subRows) {
            if (startX == endX && startY == endY) {
                result = (short[][]) null;
            } else {
                if ((this.collisionBits[endY][endX >> 3] >> (endX & 7) & 1) == 0) {
                    int[] dimensions = {this.subRows, this.subCols};
                    // cost holds 0 for unvisited, -1 for blocked, and otherwise 1 plus the cost of
                    // the route found so far, so the start is 1.
                    short[][] cost = (short[][]) Array.newInstance(short.class, dimensions);
                    // subRows + subCols << 4 parses as (subRows + subCols) << 4; head and tail
                    // wrap at that size.
                    int queueSize = this.subRows + this.subCols << 4;
                    // circular queue of packed (x << 8 | y) cells
                    short[] queue = new short[queueSize];
                    int head = 0;
                    int tail = 1;
                    cost[startY][startX] = 1;
                    queue[0] = (short) (startX << 8 | startY);
                    boolean found;
                    while (true) {
                        if (head == tail) {
                            found = false;
                            break;
                        }

                        int cellX = queue[head] >> 8 & 0xff;
                        int cellY = queue[head] & 0xff;
                        short current = cost[cellY][cellX];
                        if (++head >= queueSize) {
                            head = 0;
                        }

                        if (cellX == endX && cellY == endY) {
                            found = true;
                            break;
                        }

                        for (int dir = 0; dir < 8; ++dir) {
                            byte[] offset = neighborOffsets[dir];
                            int nextX = offset[0] + cellX;
                            int nextY = offset[1] + cellY;
                            byte stepCost = offset[2];
                            if (nextX >= 0 && nextX < this.subCols && nextY >= 0 && nextY < this.subRows) {
                                short known = cost[nextY][nextX];
                                // A cell is queued again whenever a cheaper route reaches it.
                                // Blocked cells are tested only on first sight and marked -1,
                                // which the cost comparison never lets through again.
                                if (known == 0 || known > current + stepCost) {
                                    if (known == 0 && (this.collisionBits[nextY][nextX >> 3] >> (nextX & 7) & 1) != 0) {
                                        cost[nextY][nextX] = -1;
                                    } else {
                                        cost[nextY][nextX] = (short) (stepCost + current);
                                        // steps towards the goal go to the front of the queue
                                        if ((nextY - cellY) * (endY - cellY) >= 0 && (nextX - cellX) * (endX - cellX) >= 0) {
                                            // A zero move on an axis also counts as toward the
                                            // goal. The search stops when the goal is dequeued,
                                            // not when it is first reached.
                                            head--;
                                            if (head < 0) {
                                                head = queueSize - 1;
                                            }

                                            queue[head] = (short) (nextX << 8 | nextY);
                                        } else {
                                            queue[tail] = (short) (nextX << 8 | nextY);
                                            tail++;
                                            if (tail >= queueSize) {
                                                tail = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (found) {
                        int[] stepDimensions = new int[2];
                        // The end cost bounds the step count, since every step costs at least 2.
                        // Start (0, 0) at cost 1 and end (2, 0) through (1, 0) give costs 3 and 5.
                        // steps has 5 rows: (2, 0) goes in row 4 and (1, 0) in row 3. The walk
                        // then reaches the start, and the path returned is [(1, 0), (2, 0)].
                        short total = cost[endY][endX];
                        stepDimensions[0] = total;
                        stepDimensions[1] = 2;
                        short[][] steps = (short[][]) Array.newInstance(short.class, stepDimensions);
                        int remaining = total;
                        int index = total - 1;
                        // walk back from the goal along decreasing cost
                        while (endX != startX || endY != startY) {
                            steps[index][0] = (short) endX;
                            steps[index][1] = (short) endY;
                            index--;
                            int dir = 0;
                            while (true) {
                                int nextY;
                                if (dir < 8) {
                                    byte[] offset = neighborOffsets[dir];
                                    int nextX = endX + offset[0];
                                    nextY = offset[1] + endY;
                                    byte stepCost = offset[2];
                                    // A neighbour is the previous step when its cost equals the
                                    // remaining cost minus that move's cost.
                                    if (nextX < 0 || nextX >= this.subCols || nextY < 0 || nextY >= this.subRows || cost[nextY][nextX] != remaining - stepCost) {
                                        dir++;
                                        continue;
                                    }

                                    remaining -= stepCost;
                                    endX = nextX;
                                } else {
                                    nextY = endY;
                                }

                                endY = nextY;
                                break;
                            }
                        }

                        // The filled rows run from index + 1 to the end; the start is never
                        // written, and arraycopy copies the row references.
                        int[] pathDimensions = {steps.length - index - 1, 2};
                        short[][] path = (short[][]) Array.newInstance(short.class, pathDimensions);
                        System.arraycopy(steps, index + 1, path, 0, path.length);
                        return this.simplifyPath(path, mode);
                    }

                    return (short[][]) null;
                }

                result = (short[][]) null;
            }
        } else {
            result = (short[][]) null;
        }

        return result;
    }

    /**
     * Like clipMoveByTerrain, but against objects queued by the last buildRenderOps, so only
     * on-screen ones count. These are the collision masks of first and second table sprites, and
     * type 5 entries whose hidden flag is set. Each rectangle that intersects the box (x, y,
     * width, height) may lower limit to its edgeGap.
     */
    public int clipMoveByObjects(int x, int y, int width, int height, int direction, int speed, int fromX, int fromY, int limit) {
        int[] rect = new int[4];

        for (int op = 0; op < this.renderOpCount; op += 4) {
            short index = this.renderOps[op + 1];
            switch (this.renderOps[op]) {
                case 2:
                case 3: {
                    short[][] table;
                    if (this.renderOps[op] == 2) {
                        table = this.mapData.firstTable;
                    } else {
                        table = this.mapData.secondTable;
                    }

                    short spriteId = table[0][index];
                    int maskCount = this.tileMasks[spriteId].length >> 1;

                    for (int mask = 0; mask < maskCount; ++mask) {
                        rect[0] = (short) (this.tileMasks[spriteId][mask << 1] >> 16) + table[1][index];
                        rect[1] = (short) (this.tileMasks[spriteId][mask << 1] & 0xffff) + table[2][index];
                        rect[2] = this.tileMasks[spriteId][(mask << 1) + 1] >> 16;
                        rect[3] = this.tileMasks[spriteId][(mask << 1) + 1] & 0xffff;
                        limit = Math.min(GameUtils.rectIntersects(rect[0], rect[1], rect[2], rect[3], x, y, width, height)
                                ? GameUtils.edgeGap(rect[0], rect[1], rect[2], rect[3], fromX, fromY, width, height, direction) : limit, limit);
                    }
                    break;
                }

                case 5: {
                    NpcSprite npc = (NpcSprite) GameState.objects.elementAt(index);
                    if (npc.hidden) {
                        rect = npc.body.computeBoundRect(rect, true);
                        limit = Math.min(GameUtils.rectIntersects(rect[0], rect[1], rect[2], rect[3], x, y, width, height)
                                ? GameUtils.edgeGap(rect[0], rect[1], rect[2], rect[3], fromX, fromY, width, height, direction) : limit, limit);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        return limit;
    }

    /**
     * Refreshes the hero's target, then returns the first type 5 entry within activeRange that is
     * not interactive and passes filterTarget and the acceptance rule of findTarget.
     */
    public Actor findNpcTarget() {
        Actor target = null;
        GameState.hero.updateTarget();
        short[] ops = this.hitOps;
        int count = this.hitOpCount;
        if (ops != null) {
            boolean allowAll = PlayerRole.isSelectMode();

            for (int op = 0; op < count; op += 4) {
                short type = ops[op];
                short index = ops[op + 1];
                if (type == 5 && ops[op + 2] <= SanguoCanvas.activeRange) {
                    Actor entity = this.getEntity(type, index);
                    if (entity == null || !entity.interactive) {
                        target = this.filterTarget(entity);
                        if (target != null && (allowAll || !PlayerRole.isAttackable(target))) {
                            return target;
                        }
                    }
                }
            }

            return null;
        }

        return target;
    }

    /**
     * Returns the actor if it may be targeted, else null; null and disabled actors are rejected.
     * Kinds 1 and 3 are rejected when both paused and interactive. For kind 5, npcId -2 is
     * rejected and -1 accepted. Any other id is accepted only when Quest.get returns a quest whose
     * state is neither 0 nor 2. Kind 6 is always rejected, and other kinds pass.
     */
    public Actor filterTarget(Actor actor) {
        if (actor != null && actor.enabled) {
            switch (actor.getKind()) {
                case 1:
                case 3:
                    if (actor.paused && actor.interactive) {
                        actor = null;
                    }
                    break;

                case 5: {
                    int questId = ((NpcSprite) actor).npcId;
                    switch (questId) {
                        case -2:
                            actor = null;
                            break;

                        case -1:
                            break;

                        default: {
                            Quest quest = Quest.get(questId, false);
                            if (quest != null && quest.state != 2 && quest.state != 0) {
                                break;
                            }

                            actor = null;
                            break;
                        }
                    }
                    break;
                }

                case 6:
                    actor = null;
                    break;

                default:
                    break;
            }
        } else {
            actor = null;
        }

        return actor;
    }

    /**
     * Rebuilds the lists that paint, clipMoveByObjects and the target searches read, so they
     * reflect the view passed here. While the minimap is shown, the blink step advances every
     * config 1 frames and wraps at config 2: with 10 and 2, dot colours alternate every 10 frames.
     */
    public void update(int viewX, int viewY) {
        this.buildRenderOps(viewX, viewY);
        this.updateActions();
        if (showMinimap && !this.notReady && SanguoCanvas.frameCounter >= this.animState[0]) {
            this.animState[0] = SanguoCanvas.frameCounter + minimapConfig[1];
            this.animState[1]++;
            if (this.animState[1] >= minimapConfig[2]) {
                this.animState[1] = 0;
            }
        }
    }

    /**
     * Draws the frame in layers: buffered map, registered animations, sorted ops, queued overlays,
     * then the minimap, right edge at config 12 and top at config 13. When the world is narrower
     * or shorter than the screen, the clip first limits drawing to where the world shows, starting
     * at -viewX or -viewY. The clip is reset to the full screen at the end.
     */
    public void paint(Graphics graphics, int viewX, int viewY) {
        int clipWidth = SanguoCanvas.screenWidth;
        int clipHeight = SanguoCanvas.screenHeight;
        int clipX;
        if (SanguoCanvas.screenWidth > this.mapData.worldWidth) {
            clipX = -viewX;
            clipWidth = this.mapData.worldWidth;
        } else {
            clipX = 0;
        }

        int clipY;
        if (SanguoCanvas.screenHeight > this.mapData.worldHeight) {
            clipY = -viewY;
            clipHeight = this.mapData.worldHeight;
        } else {
            clipY = 0;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.drawBufferedMap(graphics, viewX, viewY);
        this.notifyDraw(graphics, viewX, viewY);
        this.drawOps(graphics, viewX, viewY);
        this.flushOverlays(graphics);
        if (showMinimap) {
            this.drawMinimap(graphics, minimapConfig[12] - this.minimapWidth, minimapConfig[13]);
        }

        graphics.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
    }

    /**
     * Refreshes the hero's target, then scans type 5 entries within activeRange for one whose
     * object is interactive and not paused, without applying filterTarget.
     */
    public Actor findInteractiveNpc() {
        Actor target = null;
        GameState.hero.updateTarget();
        short[] ops = this.hitOps;
        int count = this.hitOpCount;
        if (ops != null) {
            for (int op = 0; op < count; op += 4) {
                short type = ops[op];
                short index = ops[op + 1];
                if (type == 5 && ops[op + 2] <= SanguoCanvas.activeRange && type == 5) {
                    target = (Actor) GameState.objects.elementAt(index);
                    if (target != null && !target.paused && target.interactive) {
                        return target;
                    }
                }
            }
        }

        return target;
    }

    /**
     * Drops the packed cells, minimap pixels and blink state and marks the renderer not ready,
     * which stops layer mode 1 tiles and the minimap from drawing. A second call does nothing.
     */
    public void release() {
        if (!this.notReady) {
            this.notReady = true;
            this.cellData = (int[][]) null;
            this.minimapPixels = null;
            this.animState = null;
            System.gc();
        }
    }

    /**
     * Undoes release: rebuilds the packed cells in layer mode 1 before the minimap, which reads
     * them, then marks the buffer dirty so every tile is redrawn.
     */
    public void restore() {
        if (this.notReady) {
            System.gc();
            switch (this.mapData.layerMode) {
                case 1:
                    this.loadCellData();
                    break;

                default:
                    break;
            }

            this.buildMinimap();
            this.notReady = false;
            this.bufferDirty = true;
        }
    }

    /**
     * Sizes the wrapping buffer one tile beyond the screen, or two when the screen is not a whole
     * number of tiles, so any view offset fits. A 240-pixel screen with 24-pixel tiles gives 11
     * tiles (264 pixels); a 250-pixel screen gives 12. The old image is dropped before the new one
     * is made, and the buffer is marked dirty.
     */
    public void initBuffer() {
        if (this.useBuffer) {
            this.tilesAcross = SanguoCanvas.screenWidth / this.tileWidth + 1;
            this.tilesDown = SanguoCanvas.screenHeight / this.tileHeight + 1;
            if (SanguoCanvas.screenWidth % this.tileWidth != 0) {
                this.tilesAcross++;
            }

            if (SanguoCanvas.screenHeight % this.tileHeight != 0) {
                this.tilesDown++;
            }

            this.bufferWidth = this.tilesAcross * this.tileWidth;
            this.bufferHeight = this.tilesDown * this.tileHeight;
            this.mapBuffer = null;
            this.mapBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.backBuffer = this.mapBuffer.getGraphics();
            this.bufferDirty = true;
        }
    }

    /**
     * The size includes the 4-pixel border.
     */
    public int[] getMinimapSize() {
        return new int[] {this.minimapWidth, this.minimapHeight};
    }

    /**
     * Builds the minimap pixels by sampling one tile per pixel. The size is tiles times scale /
     * 100, so 80 columns at scale 125 give 100 pixels, and pixel 50 reads column 50 * 100 / 125 =
     * 40. Each pixel is the colorTable entry at bits 1 to 5 of the tile's flags, OR'd with config
     * 0; when config 0 is zero no pixels are built. The border is then added to the size and the
     * blink state reset to zeros. In layer mode 1, cellData must already be loaded.
     */
    public void buildMinimap() {
        int scale = this.getMinimapScale();
        int baseColor = minimapConfig[0];
        this.minimapWidth = this.mapCols * scale / 100;
        this.minimapHeight = this.mapRows * scale / 100;
        this.animState = new int[2];
        if (baseColor != 0) {
            this.minimapPixels = new int[this.minimapWidth * this.minimapHeight];
            // Clearing the cached image makes drawMinimap rebuild it from the new pixels.
            minimapImage = null;

            for (int py = 0; py < this.minimapHeight; ++py) {
                int row = Math.min(py * 100 / scale, this.mapRows - 1);
                int[] rowCells = this.mapData.layerMode == 1 && this.cellData[row] instanceof int[] ? this.cellData[row] : null;

                for (int px = 0; px < this.minimapWidth; ++px) {
                    int col = Math.min(px * 100 / scale, this.mapCols - 1);
                    byte flags;
                    // The topmost tile present in the cell chooses the flags, as in
                    // buildCollisionMap.
                    if (this.mapData.layerMode == 1) {
                        int cell = rowCells[col];
                        int set;
                        int tile;
                        if ((cell & 0x7ff) != 0) {
                            set = cell >> 7 & 0xf;
                            tile = (cell & 0x1f) - 1;
                        } else if ((0x3ff800 & cell) != 0) {
                            set = cell >> 18 & 0xf;
                            tile = (cell >> 11 & 0x1f) - 1;
                        } else {
                            set = cell >> 29 & 7;
                            tile = (cell >> 22 & 0x1f) - 1;
                        }

                        flags = this.tileFlags[set][tile];
                    } else {
                        flags = this.tileLookup[1][this.mapData.cells[row][col] & 0xff];
                    }

                    this.minimapPixels[this.minimapWidth * py + px] = colorTable[flags >> 1 & 0x1f] | baseColor;
                }
            }
        }

        this.minimapWidth += 4;
        this.minimapHeight += 4;
        this.animState = new int[4];
    }
}
