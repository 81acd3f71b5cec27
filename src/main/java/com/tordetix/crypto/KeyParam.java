/*
 * Holds an algorithm label and a private copy of key bytes; the constructor and getKey each copy
 * the array, so the stored array is never handed out.
 */
package com.tordetix.crypto;

public class KeyParam
{
	private final String algorithm;
	private final byte[] keyBytes;

    public KeyParam(String s, byte[] key) 
    {
        algorithm = s;
        keyBytes = new byte[key.length];
        // clone the key
        System.arraycopy(key, 0, keyBytes, 0, key.length);
    }

    public byte[] getKey() 
    {
    	byte[] tmp = new byte[keyBytes.length];
        // clone the key
        System.arraycopy(keyBytes, 0, tmp, 0, keyBytes.length);
        return tmp;
    }
}
