package com.tordetix.map;

/**
 * Named values attached to an object.
 */
public interface MapEntity {
    public Object getAttribute(String name);
    public void setAttribute(String name, Object value);
    public void removeAttribute(String name);
}
