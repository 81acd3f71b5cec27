/*
 * Produces a repeatable pseudo-random sequence from a 48-bit linear congruential state. setSeed
 * scrambles the seed, next advances the state and returns its top bits, and nextInt maps them into
 * [0, bound).
 */
package com.tordetix.map;

import com.tordetix.util.GameUtils;

public class LcgRandom {

    private long seed;

    public LcgRandom() {
        this(GameUtils.now());
    }

    public LcgRandom(long seed) {
        setSeed(seed);
    }

    protected synchronized int next(int bits) {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(seed >>> 48 - bits);
    }

    public synchronized void setSeed(long newSeed) {
        seed = (newSeed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    public int nextInt(int bound) {
        if(bound <= 0)
            throw new IllegalArgumentException("n must be positive");
        if((bound & -bound) == bound)
            return (int)((long)bound * (long)next(31) >> 31);
        int bits;
        int val;
        do {
            bits = next(31);
            val = bits % bound;
        } while((bits - val) + (bound - 1) < 0);
        return val;
    }

}
