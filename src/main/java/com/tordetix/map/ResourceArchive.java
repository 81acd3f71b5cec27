/*
 * Parses one byte buffer into a named, revisioned set of byte entries. The layout is the name, an
 * int revision, a short count, all entry names, then each payload prefixed by its int length.
 * findEntry then maps a slash-prefixed name to its payload through the index built while parsing,
 * or returns null.
 */
package com.tordetix.map;

import com.tordetix.util.GameUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourceArchive {

    public String[] names;
    public String name;
    public byte[][] entries;
    public int revision;
    protected Hashtable index;

    public ResourceArchive() {
        name = "";
        names = new String[0];
        entries = new byte[0][];
        index = new Hashtable();
    }

    public ResourceArchive(byte[] data) throws IOException {
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
        name = GameUtils.readUtfString(reader);
        revision = reader.readInt();
        short count = reader.readShort();
        names = new String[count];
        index = new Hashtable();
        for(int i = 0; i < count; i++) {
            names[i] = GameUtils.readUtfString(reader);
            // Keys carry a leading "/", so lookups pass "/name"; with duplicate names the later
            // index wins.
            index.put("/" + names[i], new Integer(i));
        }

        entries = new byte[count][];
        for(int i = 0; i < count; i++) {
            byte payload[] = new byte[reader.readInt()];
            reader.readFully(payload);
            entries[i] = payload;
        }
    }

    public byte[] findEntry(String path) {
        Integer i = (Integer) index.get(path);
        if(i == null)
            return null;
        else
            return entries[i.intValue()];
    }
}
