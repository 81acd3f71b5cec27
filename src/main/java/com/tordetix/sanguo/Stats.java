package com.tordetix.sanguo;

public class Stats {
    // 0 to 3, from the ping reply's delay: under 1 s, 2 s, 4 s, and longer
    public static int latencyLevel;
}
