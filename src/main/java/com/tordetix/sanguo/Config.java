/*
 * Holds defaultLimit, a single static int that stays 0 until some code assigns it.
 */
package com.tordetix.sanguo;

public class Config {
    public static int defaultLimit;
}
