package com.tordetix.map;

import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads one map package, a ResourceArchive with these entries:
 * "header" the tile sizes (four shorts: width and height for layer mode 0, then for mode 1);
 * "map0" to "map15" the maps, as MapData.load reads them;
 * "tiles" the mode 0 tile Sprite and "lookup" its 256 frame bytes then 256 flag bytes;
 * "tileset0", "tileset1"... the mode 1 WeightedSelectors and "tileflags" their flags (per set a
 * short count, then one byte per tile);
 * "scenery" the SpriteGroup of the map tables, whose sprites are entries under their own names;
 * "masks" the blocking rectangles of each scenery part (a short count, then per part a short int
 * count and the ints, two per rectangle).
 */
public class ResourceLoader {

    public int tileWidth;
    public int tileHeight;
    public int altTileWidth;
    public int altTileHeight;
    private ResourceArchive archive;

    public ResourceLoader(byte[] data) throws IOException {
        archive = new ResourceArchive(data);
        DataInputStream reader = open("header");
        tileWidth = reader.readShort();
        tileHeight = reader.readShort();
        altTileWidth = reader.readShort();
        altTileHeight = reader.readShort();
    }

    private DataInputStream open(String name) throws IOException {
        byte[] entry = archive.findEntry("/" + name);
        if (entry == null) {
            throw new IOException("missing " + name);
        }
        return new DataInputStream(new ByteArrayInputStream(entry));
    }

    public MapData loadMap(int index) throws IOException {
        MapData map = new MapData(this);
        map.load(open("map" + index));
        return map;
    }

    public Sprite loadTileSprite() throws IOException {
        return new Sprite(archive.findEntry("/tiles"));
    }

    public byte[][] loadTileLookup() throws IOException {
        byte[][] lookup = new byte[2][256];
        DataInputStream reader = open("lookup");
        reader.readFully(lookup[0]);
        reader.readFully(lookup[1]);
        return lookup;
    }

    public WeightedSelector[] loadTileSets() throws IOException {
        Vector sets = new Vector();
        byte[] entry;
        while ((entry = archive.findEntry("/tileset" + sets.size())) != null) {
            sets.addElement(new WeightedSelector(entry));
        }
        WeightedSelector[] result = new WeightedSelector[sets.size()];
        sets.copyInto(result);
        return result;
    }

    public byte[][] loadTileFlags() throws IOException {
        DataInputStream reader = open("tileflags");
        byte[][] flags = new byte[reader.readShort()][];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = new byte[reader.readShort()];
            reader.readFully(flags[i]);
        }
        return flags;
    }

    public SpriteGroup loadSharedTiles() throws IOException {
        SpriteGroup group = new SpriteGroup(null, archive.findEntry("/scenery"));
        String[] names = group.getNames();
        for (int i = 0; i < names.length; i++) {
            group.setSprite(names[i], new Sprite(archive.findEntry("/" + names[i])));
        }
        return group;
    }

    public int[][] loadTileMasks() throws IOException {
        DataInputStream reader = open("masks");
        int[][] masks = new int[reader.readShort()][];
        for (int i = 0; i < masks.length; i++) {
            masks[i] = new int[reader.readShort()];
            for (int j = 0; j < masks[i].length; j++) {
                masks[i][j] = reader.readInt();
            }
        }
        return masks;
    }
}
