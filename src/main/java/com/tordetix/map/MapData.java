/*
 * Reads a binary map and turns its grid of per-cell layer ids into packed tile codes. load fills
 * the world size, an entry table, the grid and three sorted short tables. resolveTiles then runs
 * each layer's WeightedSelector over the grid with generators seeded from the map. Each draw picks
 * an edge or fill variant from the neighbour mask that markNeighbors builds, and each cell packs
 * up to three sprite codes into one int, main layer first.
 */
package com.tordetix.map;

import com.tordetix.util.GameUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

public class MapData {

    /**
     * 0 or 1, from the layout type byte; it says whether tileWidth/tileHeight or the alternate
     * tile size cut the world into cells.
     */
    public int layerMode;
    public int worldHeight;
    /**
     * Layer whose selector fills every cell first in resolveTiles; -1 skips that pass.
     */
    public int mainLayer;
    public ResourceLoader config;
    public short[][] firstTable;
    public short[][] thirdTable;
    public short[][] secondTable;
    public int seed;
    public String name;
    public byte[][] cells;
    public short[] entryIds;
    public String[] entryNames;
    public int[] entryOffsets;
    public int worldWidth;
    public int version;
    public short[] entryFlags;
    public short[] entryHeights;
    public short[] entryWidths;
    public short[] entryLevels;

    public MapData(ResourceLoader config) {
        this.config = config;
    }

    // Packs layer, frame and 1-based tile index into one sprite id.
    private int encode(int layer, int tile, int dir) {
        // The 1-based tile keeps every code nonzero, which pack needs to tell a used slot from a
        // free one; e.g. layer 2, tile 4, frame 1 gives 256 | 32 | 5 = 293.
        return layer << 7 | dir << 5 | tile + 1;
    }

    // Bit flags per cell: 1 = top-left, 2 = top-right, 4 = bottom-left, 8 = bottom-right corner.
    public static byte[][] buildEdgeMask(int width, int height) {
        // Border cells keep only their inner corners; a 3x3 call gives rows {1,3,2}, {5,15,10},
        // {4,12,8}. With width or height 1 the x == 0 or y == 0 branch wins.
        byte[][] mask = (byte[][]) Array.newInstance(Byte.TYPE, new int[] {
                height, width
        });
        for(int y= 0; y < height; y++) {
            for(int x= 0; x < width; x++) {
                byte value;
                if(y == 0) {
                    if(x == 0)
                        value = 1;
                    else if(x == width - 1)
                        value = 2;
                    else
                        value = 3;
                } else if(y == height - 1) {
                    if(x == 0)
                        value = 4;
                    else if(x == width - 1)
                        value = 8;
                    else
                        value = 12;
                } else if(x == 0)
                    value = 5;
                else if(x == width - 1)
                    value = 10;
                else
                    value = 15;
                mask[y][x] = value;
            }
        }
        return mask;
    }

    /**
     * Returns a grid padded by one on each side, so cell (r, c) reads its mask at [r + 1][c + 1].
     * Each layer cell ORs the 3x3 edge mask over itself and its eight neighbours, so its own slot
     * is 15. A neighbour gets only the shared corners: a layer cell directly above adds 12, one
     * diagonally above-left adds 8. cells needs at least one row.
     */
    public static byte[][] markNeighbors(byte[][] cells, int layer) {
        int height = cells.length;
        int width = cells[0].length;
        byte[][] marks = (byte[][]) Array.newInstance(Byte.TYPE, new int[] {
                height + 2, width + 2
        });
        byte[][] mask = buildEdgeMask(3, 3);
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++)
                if(cells[row][col] == layer) {
                    marks[row][col] |= mask[0][0];
                    marks[row][col + 1] |= mask[0][1];
                    marks[row][col + 2] |= mask[0][2];
                    marks[row + 1][col] |= mask[1][0];
                    marks[row + 1][col + 1] |= mask[1][1];
                    marks[row + 1][col + 2] |= mask[1][2];
                    marks[row + 2][col] |= mask[2][0];
                    marks[row + 2][col + 1] |= mask[2][1];
                    marks[row + 2][col + 2] |= mask[2][2];
                }
        }
        return marks;
    }

    // Stores the value in the first free of three slots (bits 22+, 11+, 0+).
    private int pack(int existing, int value) {
        // Only the first two slots are tested; once both are set, the value goes to the low bits
        // and replaces any third value. E.g. 0 plus 293 gives 293 << 22; adding 100 then gives 293
        // << 22 | 100 << 11.
        int firstSlot = existing >> 22 & 0x3ff;
        int secondSlot = existing >> 11 & 0x7ff;
        if(firstSlot == 0)
            return value << 22;
        else if(secondSlot == 0)
            return firstSlot << 22 | value << 11;
        else
            return firstSlot << 22 | secondSlot << 11 | value;
    }

    /**
     * The row count is a signed short. Rows are sorted by the third value, then the second, with a
     * pairwise exchange sort. They are returned as four parallel columns, the last all zero.
     */
    private short[][] readTable(DataInputStream reader) throws IOException {
        int rows = reader.readShort();
        short data[][] = new short[rows][3];
        for(int i = 0; i < rows; i++) {
            data[i][0] = reader.readShort();
            data[i][1] = reader.readShort();
            data[i][2] = reader.readShort();
        }
        for(int i = 0; i < rows - 1; i++) {
            for(int j = i + 1; j < rows; j++)
                if(data[i][2] > data[j][2] || data[i][2] == data[j][2] && data[i][1] > data[j][1]) {
                    short swap[] = data[i];
                    data[i] = data[j];
                    data[j] = swap;
                }
        }
        short table[][] = new short[4][rows];
        for(int i = 0; i < rows; i++) {
            table[0][i] = data[i][0];
            table[1][i] = data[i][1];
            table[2][i] = data[i][2];
            table[3][i] = 0;
        }
        return table;
    }

    /**
     * Fields are read in a fixed order; a kind other than 4, an unknown layout type or a table
     * format other than 2 throws IllegalArgumentException after earlier fields are already
     * overwritten.
     */
    public void load(DataInputStream reader) throws IOException {
        version = reader.readByte();
        name = GameUtils.readUtfString(reader);
        worldWidth = reader.readShort();
        worldHeight = reader.readShort();
        // Read unsigned, so 0 to 255 entries.
        int count = reader.readByte() & 0xff;
        entryIds = new short[count];
        entryFlags = new short[count];
        entryLevels = new short[count];
        entryOffsets = new int[count];
        entryNames = new String[count];
        entryWidths = new short[count];
        entryHeights = new short[count];
        for(int i = 0; i < count; i++) {
            entryIds[i] = reader.readShort();
            entryFlags[i] = reader.readShort();
            entryLevels[i] = reader.readShort();
            entryOffsets[i] = reader.readInt();
            entryNames[i] = GameUtils.readUtfString(reader);
            entryWidths[i] = reader.readShort();
            entryHeights[i] = reader.readShort();
        }
        int kind = reader.readByte();
        if(kind != 4)
            throw new IllegalArgumentException();
        int type = reader.readByte();
        if(type == 0) {
            layerMode = 0;
            // Cell counts are the world size divided by the tile size, truncated; e.g. 480 by 320
            // with 16-unit tiles gives 20 rows of 30 bytes.
            int cols = worldWidth / config.tileWidth;
            int rows = worldHeight / config.tileHeight;
            cells = (byte[][]) Array.newInstance(Byte.TYPE, new int[] {
                    rows, cols
            });
            for(int i = 0; i < rows; i++)
                reader.readFully(cells[i]);
        } else if(type == 1) {
            layerMode = 1;
            // Only this layout reads seed and mainLayer; type 0 leaves them as they were.
            seed = reader.readInt();
            mainLayer = reader.readByte();
            int cols = worldWidth / config.altTileWidth;
            int rows = worldHeight / config.altTileHeight;
            cells = (byte[][]) Array.newInstance(Byte.TYPE, new int[] {
                    rows, cols
            });
            for(int i = 0; i < rows; i++)
                reader.readFully(cells[i]);
        } else
            throw new IllegalArgumentException();
        for(int id = 0; id < 3; id++) {
            byte format = reader.readByte();
            // A single byte after each format byte is skipped.
            reader.skipBytes(1);
            if(format != 2)
                throw new IllegalArgumentException();
            short table[][] = readTable(reader);
            if(id == 0)
                firstTable = table;
            else if(id == 1)
                secondTable = table;
            else
                thirdTable = table;
        }
    }

    /**
     * Needs load to have run; set is indexed by layer id, and every index in it is treated as a
     * layer.
     */
    public int[][] resolveTiles(WeightedSelector set[]) {
        int out[][] = new int[cells.length][cells[0].length];
        if(mainLayer != -1) {
            LcgRandom rng = new LcgRandom(seed);
            WeightedSelector main = set[mainLayer];
            main.buildGroups();
            for(int row = 0; row < out.length; row++) {
                for(int col = 0; col < out[row].length; col++) {
                    // The main layer always uses the full pattern 15, and its code takes the top
                    // slot.
                    int pick[] = main.pick(rng, 15);
                    if(pick[0] != -1) {
                        int sprite = encode(mainLayer, pick[0], pick[1]);
                        out[row][col] = sprite << 22;
                    }
                }
            }
        }
        for(int layer = 0; layer < set.length; layer++) {
            if(layer == mainLayer)
                continue;
            // Each layer restarts from the same seed, so its draws do not depend on how many draws
            // earlier layers made.
            LcgRandom rng = new LcgRandom(seed);
            byte cellMask[][] = markNeighbors(cells, layer);
            WeightedSelector decor = set[layer];
            decor.buildGroups();
            for(int row = 0; row < out.length; row++) {
                for(int col = 0; col < out[row].length; col++) {
                    // Mask 0 maps to group -1, so cells the layer does not touch draw nothing and
                    // do not advance the generator.
                    int pick[] = decor.pick(rng, cellMask[row + 1][col + 1]);
                    if(pick[0] != -1)
                        if(cellMask[row + 1][col + 1] == 15) {
                            int sprite = encode(layer, pick[0], pick[1]);
                            out[row][col] = sprite << 22;
                        } else {
                            out[row][col] = pack(out[row][col], encode(layer, pick[0], pick[1]));
                        }
                }
            }
            // Groups of non-main layers are dropped after use; buildGroups rebuilds them on the
            // next call.
            decor.groups = (int[][]) null;
        }
        return out;
    }

}
