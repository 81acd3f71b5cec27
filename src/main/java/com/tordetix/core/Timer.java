package com.tordetix.core;

import java.util.Hashtable;

/**
 * Countdowns shared by the game, in milliseconds. Each id keeps its start and its length; tick()
 * moves the clock they all read once a frame, so every timer sees the same time within a frame.
 */
public class Timer {
    private static long now = System.currentTimeMillis();
    // Integer id -> long[] {start, length}
    private static Hashtable timers = new Hashtable();
    private static int lastId = 0;

    public static void tick() {
        now = System.currentTimeMillis();
    }

    public static int start(int length) {
        return start(0, length);
    }

    /**
     * A timer that has already run elapsed of its length.
     */
    public static synchronized int start(int elapsed, int length) {
        lastId++;
        update(lastId, elapsed, length);
        return lastId;
    }

    public static void update(int id, int elapsed, int length) {
        timers.put(new Integer(id), new long[] {now - elapsed, length});
    }

    /**
     * Time left, negative once the timer has run out; 0 for an unknown id.
     */
    public static int getRemaining(int id) {
        long[] timer = (long[]) timers.get(new Integer(id));
        return timer == null ? 0 : (int) (timer[1] - (now - timer[0]));
    }

    /**
     * Percent of the length that has run, or -1 once it has run out or for an unknown id.
     */
    public static int getProgress(int id) {
        long[] timer = (long[]) timers.get(new Integer(id));
        if (timer == null || timer[1] <= 0 || now - timer[0] > timer[1]) {
            return -1;
        }
        return (int) ((now - timer[0]) * 100 / timer[1]);
    }

    public static void cancel(int id) {
        timers.remove(new Integer(id));
    }

    /**
     * Time run so far; 0 for an unknown id.
     */
    public static int getElapsed(int id) {
        long[] timer = (long[]) timers.get(new Integer(id));
        return timer == null ? 0 : (int) (now - timer[0]);
    }

    public static void cancelAll() {
        timers.clear();
    }
}
