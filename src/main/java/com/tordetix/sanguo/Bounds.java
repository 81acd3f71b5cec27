package com.tordetix.sanguo;

/**
 * A plain holder whose fields start at zero and false.
 */
class Bounds {
    int bottom;
    int centerX;
    int centerY;
    int left;
    int right;
    int top;
    boolean visible;
    boolean active;
}
