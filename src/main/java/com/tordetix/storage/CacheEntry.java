package com.tordetix.storage;

/**
 * Where RecordCache keeps one key: the store index, the record id in that store and the version
 * given with the payload. A stale entry is skipped by get() until the key is put again.
 */
class CacheEntry {
    public String key;
    public byte store;
    public int offset;
    public int version;
    public boolean stale;
}
