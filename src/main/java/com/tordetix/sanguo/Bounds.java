/*
 * Holds a rectangle, a centre line, an id and visible/active flags.
 */
package com.tordetix.sanguo;

class Bounds {
    int height;
    int id;
    int centerY;
    int left;
    int width;
    int top;
    boolean visible;
    boolean active;
}
