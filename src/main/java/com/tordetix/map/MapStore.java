package com.tordetix.map;

/**
 * Values kept by name for the scripts.
 */
public interface MapStore {
    public Object get(String key);
    public void put(String key, Object value);
    public void remove(String key);
}
