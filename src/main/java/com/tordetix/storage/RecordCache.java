/*
 * Keeps keyed byte payloads in a fixed set of size-limited record stores plus one index record,
 * and leaves the storage calls to subclasses. put places each payload first-fit by byte counters.
 * When no store has room, put deletes the store with the most space no longer held by live entries
 * and drops that store's entries. saveIndex writes the counters and the entry map into one record.
 * loadIndex reads them back and throws them away when the saved game version differs. get falls
 * back to a bundled resource.
 */
package com.tordetix.storage;

import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class RecordCache {
    private byte storeCount;
    /**
     * Byte budget of one store; put ignores any payload larger than this.
     */
    private int maxSize;
    /**
     * When set, a replaced record is deleted and its size leaves usedBytes; otherwise the old
     * record stays and counts as waste, which is usedBytes minus liveBytes.
     */
    private boolean trackSizes;
    /**
     * Maps each key to a CacheEntry holding its store index, record offset, version and stale
     * flag.
     */
    private Hashtable entries;
    /**
     * Set by put and cleared by saveIndex and loadIndex; saveIndex writes nothing while it is
     * clear.
     */
    private boolean dirty;
    protected String[] storeNames;
    private String indexName;
    private int[] usedBytes;
    private int[] liveBytes;

    public RecordCache(byte storeCount, int maxSize, String prefix, boolean trackSizes) {
        this.storeCount = storeCount;
        this.maxSize = maxSize;
        this.trackSizes = trackSizes;
        this.dirty = false;
        this.entries = new Hashtable();
        this.storeNames = new String[storeCount];
        this.indexName = prefix + "info";
        this.usedBytes = new int[storeCount];
        this.liveBytes = new int[storeCount];
        // Example: 12 stores with prefix "img" give the names img01 to img12, while 5 stores give
        // img1 to img5; the index is named imginfo.
        int digits = String.valueOf(storeCount).length();

        for(int i = 0; i < storeCount; ++i) {
            this.storeNames[i] = prefix;
            this.usedBytes[i] = 0;
            this.liveBytes[i] = 0;
            // Store names get a zero-padded 1-based index suffix
            String ds = "0000" + (i + 1);
            this.storeNames[i] = this.storeNames[i] + ds.substring(ds.length() - digits);
        }

    }

    /**
     * First fit: with maxSize 1000, used counts {900, 200} and a size of 150, store 1 is chosen.
     * Returns -1 when no store fits.
     */
    private byte findStoreWithRoom(int size) {
        for(byte i = 0; i < this.storeCount; ++i) {
            if(this.usedBytes[i] + size <= this.maxSize) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops the in-memory entries of one store and zeroes its counters; the caller deletes the
     * store itself before this.
     */
    private void compactStore(int target) {
        Hashtable kept = new Hashtable();
        Enumeration itr = this.entries.elements();

        while(itr.hasMoreElements()) {
            CacheEntry entry = (CacheEntry)itr.nextElement();
            if(entry.store != target) {
                kept.put(entry.key, entry);
            }
        }

        this.entries = kept;
        this.usedBytes[target] = 0;
        this.liveBytes[target] = 0;
    }

    /**
     * With used {800, 900} and live {700, 500} the waste is {100, 400}, so store 1 wins. Ties keep
     * the lower index, and store 0 is returned when no store has any waste.
     */
    private byte findMostWasted() {
        int maxWaste = 0;
        byte best = 0;

        for(byte i = 0; i < this.storeCount; ++i) {
            if(this.usedBytes[i] - this.liveBytes[i] > maxWaste) {
                maxWaste = this.usedBytes[i] - this.liveBytes[i];
                best = i;
            }
        }

        return best;
    }

    /**
     * Deletes only the persistent index and stores; the in-memory map and counters stay as they
     * are.
     */
    public synchronized void clearStores() {
        GameUtils.deleteRecordStore(this.indexName);

        for(int i = 0; i < this.storeCount; ++i) {
            GameUtils.deleteRecordStore(this.storeNames[i]);
        }

    }

    /**
     * Writes one whole record under a store name; saveIndex uses it for the index.
     */
    protected abstract void writeRecord(String storeName, byte[] data);

    /**
     * A payload longer than maxSize is ignored and nothing changes. A replaced payload may move to
     * another store, because first fit chooses the store anew.
     */
    public synchronized void put(String key, byte[] payload, int version) {
        if(payload.length <= this.maxSize) {
            CacheEntry entry = (CacheEntry)this.entries.get(key);
            if(entry != null) {
                // The counters drop by the length of the record being replaced.
                byte[] old = this.readRecord(this.storeNames[entry.store], entry.offset);
                int oldSize = old != null ? old.length : 0;
                this.liveBytes[entry.store] -= oldSize;
                if(this.trackSizes) {
                    this.usedBytes[entry.store] -= oldSize;
                    this.clearRecord(this.storeNames[entry.store], entry.offset);
                }
            } else {
                entry = new CacheEntry();
                entry.key = key;
            }

            entry.store = this.findStoreWithRoom(payload.length);
            entry.version = version;
            entry.stale = false;
            // After the chosen store is deleted and emptied its used count is 0, and the payload
            // is at most maxSize, so it fits. compactStore may drop this key's own entry here; it
            // is put back below.
            if(entry.store < 0) {
                // No store has room: drop the one with the most wasted space
                entry.store = this.findMostWasted();
                this.removeStore(this.storeNames[entry.store]);
                this.compactStore(entry.store);
            }

            this.usedBytes[entry.store] += payload.length;
            this.liveBytes[entry.store] += payload.length;
            entry.offset = this.appendRecord(this.storeNames[entry.store], payload);
            // A negative offset means the append failed: the key leaves the map, while the
            // counters keep the added length.
            if(entry.offset >= 0) {
                this.entries.put(key, entry);
            } else {
                this.entries.remove(key);
            }

            this.dirty = true;
        }
    }

    /**
     * Record layout: a 4-byte total length, the version string, a used int and a live int per
     * store, the entry count, then key, store byte, offset and version per entry. The stale flag
     * is not written. Write errors are ignored, and dirty is cleared either way.
     */
    public synchronized void saveIndex(boolean doClose) {
        if(this.dirty) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
                dos.writeUTF(SanguoCanvas.getVersion());

                for(int i = 0; i < this.storeCount; ++i) {
                    dos.writeInt(this.usedBytes[i]);
                    dos.writeInt(this.liveBytes[i]);
                }

                dos.writeInt(this.entries.size());
                Enumeration itr = this.entries.elements();

                while(itr.hasMoreElements()) {
                    CacheEntry entry = (CacheEntry)itr.nextElement();
                    dos.writeUTF(entry.key);
                    dos.writeByte(entry.store);
                    dos.writeInt(entry.offset);
                    dos.writeInt(entry.version);
                }

                // The first four bytes hold the total length of the index record
                byte[] data = bos.toByteArray();
                byte[] tagged = new byte[data.length + 4];
                System.arraycopy(data, 0, tagged, 4, data.length);
                // Example: 50 bytes of data give a 54-byte record that starts with 54; loadIndex
                // compares that value with the length it reads.
                PacketBuffer.putInt(tagged.length, tagged, 0, 4);
                this.writeRecord(this.indexName, tagged);
                // closeStores runs only after the index was written without error.
                if(doClose) {
                    this.closeStores();
                }
            } catch (Exception e) {
                ;
            } finally {
                if(dos != null) {
                    try {
                        dos.close();
                    } catch (Exception ee) {
                        ;
                    }
                }

            }

            this.dirty = false;
        }
    }

    /**
     * A missing, stale or unreadable entry falls back to the classpath (GameUtils.loadResource).
     */
    public synchronized byte[] get(String key) {
        CacheEntry entry = (CacheEntry)this.entries.get(key);
        byte[] data = entry != null && !entry.stale ? this.readRecord(this.storeNames[entry.store], entry.offset) : null;
        if(data == null) {
            data = GameUtils.loadResource(key);
        }

        return data;
    }

    /**
     * Reads the record at an offset that appendRecord returned; a null result sends get to the
     * bundled resource.
     */
    protected abstract byte[] readRecord(String storeName, int offset);

    /**
     * Returns 0 when the key is unknown.
     */
    public int getVersion(String key) {
        CacheEntry entry = (CacheEntry)this.entries.get(key);
        return entry != null ? entry.version : 0;
    }

    /**
     * Returns the new record's offset; put treats a negative value as failure.
     */
    protected abstract int appendRecord(String storeName, byte[] data);

    protected abstract void clearRecord(String storeName, int offset);

    // Returns true when the stores were wiped because of a version mismatch
    public synchronized boolean loadIndex() {
        boolean storesReset = false;
        // The in-memory state is reset first, so a failure below leaves an empty or partly filled
        // map rather than old entries.
        this.entries.clear();

        int rec;
        for(rec = 0; rec < this.storeCount; ++rec) {
            this.usedBytes[rec] = 0;
            this.liveBytes[rec] = 0;
        }

        this.openStores();
        byte[] data = this.readIndex(this.indexName);
        if(data != null) {
            // A length tag that does not match deletes everything but still returns false; only a
            // version mismatch returns true.
            if((int)PacketBuffer.readUnsigned(data, 0, 4) != data.length) {
                this.clearStores();
            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(data, 4, data.length - 4);
                DataInputStream dis = new DataInputStream(bis);

                try {
                    String storedVersion = GameUtils.readUtfString(dis);
                    if(!SanguoCanvas.getVersion().equals(storedVersion)) {
                        GameUtils.deleteRecordStore(this.indexName);

                        for(int j = 0; j < this.storeCount; ++j) {
                            GameUtils.deleteRecordStore(this.storeNames[j]);
                        }

                        storesReset = true;
                    } else {
                        for(rec = 0; rec < this.storeCount; ++rec) {
                            this.usedBytes[rec] = dis.readInt();
                            this.liveBytes[rec] = dis.readInt();
                        }

                        int entryCount = dis.readInt();

                        for(int k = 0; k < entryCount; ++k) {
                            CacheEntry entry = new CacheEntry();
                            entry.key = GameUtils.readUtfString(dis);
                            entry.store = dis.readByte();
                            entry.offset = dis.readInt();
                            entry.version = dis.readInt();
                            this.entries.put(entry.key, entry);
                        }
                    }
                } catch (Exception e) {
                    // A read error keeps whatever entries and counters were read before it.
                    ;
                } finally {
                    if(dis != null) {
                        try {
                            dis.close();
                        } catch (Exception ee) {
                            ;
                        }
                    }

                }
            }
        }

        this.dirty = false;
        return storesReset;
    }

    /**
     * Copies the keys into a new Vector, so later puts do not change the result.
     */
    public Vector keys() {
        Vector result = new Vector();
        Enumeration e = this.entries.keys();

        while(e.hasMoreElements()) {
            result.addElement(e.nextElement());
        }

        return result;
    }

    /**
     * The entry stays, but get returns the bundled resource for it until put stores the key again,
     * which clears the flag.
     */
    public void markStale(String key) {
        CacheEntry entry = (CacheEntry)this.entries.get(key);
        if(entry != null) {
            entry.stale = true;
        }

    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean contains(String key) {
        return this.entries.get(key) != null;
    }

    /**
     * Deletes the persistent data, then loadIndex resets the map and counters and reads whatever
     * index remains.
     */
    public void reload() {
        GameUtils.deleteRecordStore(this.indexName);

        for(int i = 0; i < this.storeCount; ++i) {
            GameUtils.deleteRecordStore(this.storeNames[i]);
        }

        this.loadIndex();
    }

    /**
     * Returns the whole tagged index record; null means there is no index.
     */
    protected abstract byte[] readIndex(String indexName);

    protected abstract void openStores();

    /**
     * Deletes a whole store; put follows this with compactStore.
     */
    protected abstract void removeStore(String storeName);

    protected abstract void closeStores();
}
