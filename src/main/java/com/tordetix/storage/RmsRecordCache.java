/*
 * Backs RecordCache with the GameUtils record store helpers. Records are added, read and deleted
 * by offset inside a named store, and a whole store is deleted by name. The index is written and
 * read as a tagged record with tag 0. The open and close hooks do nothing here, so loadIndex and
 * saveIndex rely only on the per-call helpers.
 */
package com.tordetix.storage;

import com.tordetix.util.GameUtils;

public class RmsRecordCache extends RecordCache {
    public RmsRecordCache(byte storeCount, int maxSize, String prefix, boolean trackSizes) {
        super(storeCount, maxSize, prefix, trackSizes);
    }

    @Override
    protected void writeRecord(String storeName, byte[] data) {
        GameUtils.writeTaggedRecord(storeName, data, (byte)0);
    }

    @Override
    protected byte[] readRecord(String storeName, int offset) {
        return GameUtils.readRecord(storeName, offset);
    }

    @Override
    protected int appendRecord(String storeName, byte[] data) {
        return GameUtils.addRecord(storeName, data);
    }

    @Override
    protected void clearRecord(String storeName, int offset) {
        GameUtils.deleteRecordAt(storeName, offset);
    }

    @Override
    protected byte[] readIndex(String indexName) {
        return GameUtils.readTaggedRecord(indexName, (byte)0);
    }

    @Override
    protected void openStores() {
    }

    @Override
    protected void removeStore(String storeName) {
        GameUtils.deleteRecordStore(storeName);
    }

    @Override
    protected void closeStores() {
    }
}
