package com.tordetix.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on one 8-byte block, for TripleDesCipher. javax.crypto's DES/ECB/NoPadding does the
 * work.
 */
public class DesEngine
{
    private Cipher cipher;

    /**
     * TripleDesCipher passes true for the engines that run DES backwards (decrypt).
     */
    public void init(KeyParam key, boolean decrypt) throws Exception
    {
        cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), "DES"));
    }

    /**
     * In and out may be the same array at the same offset.
     */
    public void processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try {
            cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
