/*
 * Derives a 24-byte triple-DES key from a master key string at construction and records the start
 * time. finishTransaction builds a newline-separated receipt of store ID, transaction ID, return
 * code and elapsed milliseconds, then encrypts it with TripleDesCipher and returns the result. The
 * key and start time are fixed once per object, so elapsed time counts from construction.
 */
package com.tordetix.crypto;

import java.io.UnsupportedEncodingException;

public class SecureTransaction
{
	protected String storeId;
	protected KeyParam key;
	protected long startTime;
	
	public SecureTransaction(final String storeId, final String masterKey) throws UnsupportedEncodingException
	{
		System.out.println("init secure transaction: " + storeId);
		this.storeId = storeId;
		
		// master key as byte array
		byte[] bKeyData = new byte[24];
		// translate master key into byte array
		byte[] bMasterKey = masterKey.getBytes("UTF-8");

		// copy key length up to max length of 24
		System.arraycopy(bMasterKey, 0, bKeyData, 0, bMasterKey.length > bKeyData.length ? bKeyData.length : bMasterKey.length);
		// set the parity bit of each key byte
		byte[] newData = applyOddParity(bKeyData);
		this.key = new KeyParam("enc", newData);
		
		this.startTime = System.currentTimeMillis();
		System.out.println("init secure transaction ok");
	}
	
    /**
     * Sets bit 0 of each byte to the XOR of bits 1–7, so every byte ends with an even count of set
     * bits. For example, 0x62 has bits 1, 5 and 6 set, so it becomes 0x63. The array is changed in
     * place and returned.
     */
    protected static byte[] applyOddParity(byte data[])
    {
        for(int i = 0; i < data.length; i++)
        {
            byte b = data[i];
            int parity = b >> 1 ^ b >> 2 ^ b >> 3 ^ b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7;
            data[i] = (byte)((b & 0xfe) | parity & 1);
        }
        return data;
    }
    
    public byte[] finishTransaction(final String trxExternId, final int fRC) throws Exception
	{
    	System.out.println("finish secure transaction: " + trxExternId + "/" + fRC);
		long stopTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();

		sb.append(this.storeId);                   // store ID
		sb.append('\n');                           // separator
		sb.append(trxExternId);                // trx id
		sb.append('\n');                           // separator
		sb.append(fRC);                   // trx rc
		sb.append('\n');                           // separator
		sb.append(stopTime - this.startTime);      // runtime

		System.out.println("finish secure transaction: receipt = " + sb);
		
	    // receipt as byte array
	    byte[] bReceipt = null;
	    try
	    {
	      bReceipt = (sb.toString()).getBytes("UTF-8");
	    } catch (Exception ex) { }

	    // encrypt receipt
	    TripleDesCipher cipher = new TripleDesCipher();
	    // Opmode 1 leaves the cipher's flag false, which selects the pad-then-chain path. A
	    // receipt of L bytes becomes L + 8 - L % 8 bytes, so 13 bytes become 16.
	    cipher.init(1, this.key);
	    byte[] tmp = cipher.doFinal(bReceipt, 0, bReceipt.length);

	    System.out.println("finish secure transaction: return length = " + tmp.length);
	    return tmp;
	}
}
