package com.tordetix.map;

/**
 * Told when an animation reaches its trigger frame.
 */
public interface FrameListener {
    public void sendEvent(int frame, int id);
}
