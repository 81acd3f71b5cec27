package com.tordetix.core;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A map that keeps its keys in insertion order. Putting a key again replaces its value and keeps
 * its place; removing it and putting it again moves it to the end.
 */
public class Registry {
    private Hashtable table = new Hashtable();
    private Vector order = new Vector();

    public void put(Object key, Object value) {
        if (!table.containsKey(key)) {
            order.addElement(key);
        }
        table.put(key, value);
    }

    public Object get(Object key) {
        return table.get(key);
    }

    public void remove(Object key) {
        if (table.remove(key) != null) {
            order.removeElement(key);
        }
    }

    public void clear() {
        table.clear();
        order.removeAllElements();
    }

    public int size() {
        return order.size();
    }

    public Object[] keys() {
        Object[] keys = new Object[order.size()];
        order.copyInto(keys);
        return keys;
    }

    public Object keyAt(int index) {
        return order.elementAt(index);
    }

    public Object valueAt(int index) {
        return table.get(order.elementAt(index));
    }

    /** The values in key order. */
    public Object[] toArray() {
        Object[] values = new Object[order.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = valueAt(i);
        }
        return values;
    }

    /** The place of key, or -1. */
    public int indexOf(Object key) {
        return order.indexOf(key);
    }
}
