/*
 * Runs a three-stage DES transform over 8-byte blocks with block chaining, using three DesEngine
 * instances keyed from consecutive slices of one key. init sets the mode flag and keys the
 * engines, and cryptBlock applies the engines in order. doFinal sizes the output, runs
 * processFinal, then resets the chaining state and trims the output. With the flag false, the
 * input is padded to whole blocks and every block is chained and transformed. With the flag true,
 * blocks are processed and the pad count held in the last output byte is dropped from the returned
 * length.
 */
package com.tordetix.crypto;

import java.util.Arrays;

public class TripleDesCipher
{

    private final int blockSize = 8;
    private DesEngine engine1;
    private DesEngine engine2;
    private DesEngine engine3;
    private byte pendingBlock[];
    private int pendingLength;
    private boolean hasPending;
    /**
     * Gathers the current input block; on the flag-false path it also keeps the previous output
     * block, and the next input is XORed into it.
     */
    private final byte workBlock[];
    /**
     * Used only when the flag is true: it holds the previous input block, which is XORed into the
     * next transformed block.
     */
    private final byte feedback[];
    protected boolean encrypting;
    /**
     * Count of bytes already held in workBlock for a partial block, from 0 to 7; getPadLength and
     * getOutputSize count them as pending input.
     */
    protected int bufOff;

    public TripleDesCipher() {
    	this.engine1 = new DesEngine();
    	this.engine2 = new DesEngine();
    	this.engine3 = new DesEngine();
    	this.pendingBlock = new byte[blockSize];
    	this.pendingLength = blockSize;
    	this.hasPending = false;
    	this.workBlock = new byte[blockSize];
    	this.feedback = new byte[blockSize];
    }

    public int getBlockSize()
    {
        return blockSize;
    }

	protected final int getOutputSize(int inputLen) {
        // Rounds buffered bytes plus input plus padding down to whole blocks. With bufOff 0, 13
        // bytes give pad 3 and size 16, and 16 bytes give pad 8 and size 24.
        return (getPadLength(inputLen) + inputLen + bufOff) / blockSize * blockSize;
    }

    /**
     * Writes one 8-byte output block for each full block that buffered bytes plus input can fill,
     * keeps the leftover bytes in workBlock, and returns the number of output bytes written.
     */
    int processChunk(byte in[], int inOff, int inLen, byte out[], int outOff)
    {
        int n = 0;
        if(encrypting)
        {
            int processed = 0;
            do
            {
                int fill = blockSize - bufOff;
                if(inLen < fill)
                    break;
                int count = fill;
                for(int pos = inOff; count-- > 0;)
                    workBlock[bufOff++] = in[pos++];

                // Transforms the gathered block, then XORs in the previous input block, in
                // CBC-decryption form.
                cryptBlock(workBlock, 0, out, outOff);
                for(int j = 0; j < blockSize; j++)
                    out[outOff + j] ^= feedback[j];

                outOff += blockSize;
                inOff += fill;
                inLen -= blockSize;
                processed += blockSize;
                
                bufOff = 0;
                
				// Copied only after the XOR above, which still needs the previous block's value.
				for(int j = 0; j < blockSize; j++)
					feedback[j] = workBlock[j];
            } while(true);
            // Bytes short of a full block stay in workBlock for a later call.
            while(n < inLen) 
            {
                workBlock[bufOff++] = in[inOff + n];
                n++;
            }
            return processed;
        }
        // Flag false: each input byte is XORed into workBlock, which still holds the previous
        // output block, and the block is then transformed in place, in CBC-encryption form.
        int processed = 0;
        do
        {
            int fill = blockSize - bufOff;
            if(inLen < fill)
                break;
            int count = 0;
            while(count < fill) 
            {
                workBlock[bufOff++] ^= in[inOff + count];
                count++;
            }
            cryptBlock(workBlock, 0, workBlock, 0);
            System.arraycopy(workBlock, 0, out, outOff, blockSize);
            inOff += fill;
            inLen -= fill;
            outOff += blockSize;
            processed += blockSize;
            
			bufOff = 0;
        } while(true);
        while(n < inLen)
		{
            workBlock[bufOff++] ^= in[inOff + n];
            n++;
        }
        return processed;
    }

    /**
     * Opmode 2 sets the flag true and any other value sets it false; setKeys also uses this flag
     * to choose the engines' direction.
     */
    public final void init(int opmode, KeyParam key) throws Exception
    {
        encrypting = (opmode == 2);
        setKeys(key, encrypting);
    }

	/**
	 * A 24-byte key yields three 8-byte subkeys (bytes 0–7, 8–15, 16–23) and a 21-byte key yields
	 * three 7-byte ones; any other length throws. The middle engine gets the opposite direction
	 * flag from the outer two.
	 */
	public void setKeys( KeyParam key, boolean forEnc) throws Exception
    {
        byte[] keyBytes = key.getKey();

        int keyLength;
        if(keyBytes == null)
            throw new Exception("Null user key");
        if(keyBytes.length == 24)
            keyLength = 8;
        else if(keyBytes.length == 21)
            keyLength = 7;
        else
            throw new Exception("Invalid user key length");
        byte[] subKey = new byte[keyLength];
        System.arraycopy(keyBytes, 0, subKey, 0, keyLength);
        // Reusing subKey is fine because KeyParam copies the bytes it is given.
        KeyParam desKey = new KeyParam("DES", subKey);
        engine1.init(desKey, forEnc);
        System.arraycopy(keyBytes, keyLength, subKey, 0, keyLength);
        desKey = new KeyParam("DES", subKey);
        engine2.init(desKey, !forEnc);
        System.arraycopy(keyBytes, keyLength + keyLength, subKey, 0, keyLength);
        desKey = new KeyParam("DES", subKey);
        engine3.init(desKey, forEnc);
        // When forEnc is true the outer engines swap, so the third subkey is applied first and the
        // first subkey last.
        if(forEnc) {
        	DesEngine desEngine = engine1;
        	engine1 = engine3;
        	engine3 = desEngine;
        }
    }

    public void cryptBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
    	engine1.processBlock(in, inOff, out, outOff);
    	engine2.processBlock(out, outOff, out, outOff);
    	engine3.processBlock(out, outOff, out, outOff);
    }

    /**
     * Copies offset bytes starting at inOff and appends getPadLength(offset) bytes, each equal to
     * the pad count; 13 bytes gain three bytes of value 3. A null input is treated as empty.
     */
    final byte[] addPadding(byte in[], int inOff, int offset)
    {
        byte inData[] = in;
		if(inData == null)
            inData = new byte[0];
        int padBytes = getPadLength(offset);
        byte newData[] = new byte[padBytes + offset];
        System.arraycopy(inData, inOff, newData, 0, offset);
        for(int i = 0; i < padBytes; i++)
            newData[offset + i] = (byte)padBytes;

        return newData;
    }

    public final byte[] doFinal(byte[] in, int inOff, int inLen) throws Exception
    {
        // Sized before processFinal runs, while bufOff still holds any buffered count.
        byte[] data = new byte[getOutputSize(inLen)];
        int len = processFinal(in, inOff, inLen, data, 0);
        // back to the state after init: the next message starts again from a zero IV
        bufOff = 0;
        Arrays.fill(workBlock, (byte) 0);
        Arrays.fill(feedback, (byte) 0);
        // processFinal can report fewer bytes once the pad count is removed, so the result is
        // trimmed to that length.
        if(len != data.length)
        {
            byte out[] = new byte[len];
            System.arraycopy(data, 0, out, 0, len);
            data = out;
        }
        return data;
    }

    final int getBufferOffset() 
    {
    	return bufOff;
    }

	/**
	 * Returns 1 to 8, never 0: with bufOff 0, length 13 gives 8 - 5 = 3 and length 16 gives 8 - 0
	 * = 8.
	 */
	final int getPadLength(int length) 
	{
	    int blockSize = getBlockSize();
	    return blockSize - (getBufferOffset() + length) % blockSize;
	}

    /**
     * Reads the pad count from the last written byte and subtracts it, so dataOffset 16 with
     * data[15] = 3 gives 13.
     */
    final int unpadLength(byte[] data, int dataOffset)
    {
        return dataOffset - data[dataOffset - 1];
    }

    final int processFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception
    {
        if(out.length < getOutputSize(inLen))
            throw new Exception("The output buffer is too short");
        int i;
        if(encrypting)
        {
            if(in == null && !hasPending) {
                return 0;
            }
            // Rejects input shorter than the pad it would need: 3 bytes with bufOff 0 need pad 5,
            // so the call throws.
            if(in != null && inLen < getPadLength(inLen)) {
                throw new Exception("Input data not bounded by the padding size");
            }

            if(hasPending)
            {
                i = processChunk(pendingBlock, 0, pendingLength, out, outOff);
                if(in != null)
                    i += processChunk(in, inOff, inLen, out, outOff + pendingLength);
            } 
            else 
            {
            	i = processChunk(in, inOff, inLen, out, outOff);
            }
            hasPending = false;
            // Returns the written length minus the pad count stored in the final output byte.
            return unpadLength(out, i);
        }
        else
        {
            // With bufOff 0, padding makes the length a whole number of blocks, so processChunk
            // writes all of it and buffers nothing.
            byte inData[] = addPadding(in, inOff, inLen);
            i = processChunk(inData, 0, inData.length, out, outOff);
        }
        return i;
    }
}
