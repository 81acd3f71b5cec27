/*
 * Builds and parses binary messages in big-endian order. A buffer made from a type number writes
 * into memory, starting with the two-byte type and, if asked, a four-byte id from a shared
 * generator. finish() then copies the written bytes into data. A buffer made from received bytes
 * reads the type at once and keeps readPos as a cursor that the read methods advance.
 */
package com.tordetix.net;

import com.tordetix.android.net.HttpConnection;
import com.tordetix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.connection.Connector;
import javax.midp.app.AppContext;

public class PacketBuffer {

	private DataOutputStream dataOut = null;
	private ByteArrayOutputStream bytesOut = null;
	public short msgType;
	public boolean dirty;
	public byte[] data;
	private int readPos;
	public int msgId = -1;
	public boolean hasTag;

	public PacketBuffer(int msgType) {
		this(msgType, false);
	}

	public PacketBuffer(int msgType, boolean withOpId) {

		this.msgType = (short) msgType;
		try {
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(bytesOut);
			dataOut.writeShort(msgType);
			if (withOpId) {
				// The id sits right after the type, so a reader gets it with the first readInt.
				msgId = idGen.nextId();
				dataOut.writeInt(msgId);
			}
		} catch (IOException e) {

		}
	}

	public PacketBuffer(byte[] data) {
		this.data = data;

		// This leaves readPos just past the type. Narrowing to short makes types above 32767
		// negative in msgType.
		msgType = (short) readUnsigned(this.data, 0, 2);
		readPos = 2;

	}

	/**
	 * Builds an unsigned big-endian number from length bytes: bytes 0x01, 0x02 give 258. Up to
	 * eight bytes fit in the long.
	 */
	public static long readUnsigned(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private static final GameUtils idGen = new GameUtils();

	public static HttpConnection openConnection(String url,
			boolean useProxy) throws IOException {

	
		// The proxy address is the Proxy-Host and Proxy-Port settings joined by a colon. Without
		// useProxy it is null, and the url is opened as given.
		String proxyHost = useProxy ? AppContext.settings().getProperty("Proxy-Host") + ":" + AppContext.settings().getProperty("Proxy-Port") : null;
		String host = null;
		String newUrl = url;
		int i;
		// Treats the first seven characters as the scheme prefix. The host is the text from index
		// 7 up to the next '/', and newUrl puts the proxy address in its place. A url with no such
		// '/' keeps host null.
		if ((proxyHost != null) && ((i = url.indexOf('/', 7)) >= 0)) {
			newUrl = url.substring(0, 7) + proxyHost + url.substring(i);
			host = url.substring(7, i);
		}
		if (host != null) {
			return (HttpConnection) Connector.open("p" + url);

		}
		return (HttpConnection) Connector.open(newUrl);
	}

	/**
	 * Stores the low length bytes of number big-endian and drops any higher bytes: 0x1234 with
	 * length 2 gives 0x12, then 0x34.
	 */
	public static void putInt(int number, byte[] b, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			b[offset + i] = (byte) (number & 0xff);
			number >>= 8;
		}

	}

	/**
	 * Reads restart right after the type, so an id written by the constructor comes back as the
	 * next readInt.
	 */
	public void rewind() {
		readPos = 2;

	}

	public void writeByte(byte value) throws IOException {
		dataOut.writeByte(value);

	}

	/**
	 * Overwrites four bytes at the read cursor without moving it, so data must already exist,
	 * either from finish() or from the byte constructor.
	 */
	public void patchInt(int value) {
		putInt(value, data, readPos, 4);
	}

	public void writeString(String value) throws IOException {
		// Null goes out as the empty string, and the reader cannot tell the two apart.
		dataOut.writeUTF(value != null ? value : "");

	}

	public void writeShort(short value) throws IOException {
		dataOut.writeShort(value);
	}

	public void writeBoolean(boolean value) throws IOException {
		dataOut.writeBoolean(value);
	}

	public void writeBytes(byte[] bytes) throws IOException {
		// Unlike the other arrays, this count takes four bytes, which matches readByteArray.
		dataOut.writeInt(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			dataOut.writeByte(bytes[i]);
		}
	}

	
	public void writeIntArray(int[] values) throws IOException
	{
		// The count is a two-byte short, and readers take it back as unsigned.
		dataOut.writeShort(values.length);
		for (int i=0; i<values.length; i++) {
			dataOut.writeInt(values[i]);
		}
	}
	/**
	 * The length is written as a short, so at most 65535 elements fit.
	 */
	public void writeStringArray(String[] stringArr) throws IOException
	{
		dataOut.writeShort(stringArr.length);
		for (int i=0; i<stringArr.length; i++) {
			dataOut.writeUTF(stringArr[i]);
		}
	}
	
	public void writeShortArray(short[] data) throws IOException
	{
		dataOut.writeShort(data.length);
		for (int i=0; i<data.length; i++) {
			dataOut.writeShort(data[i]);
		}
	}


	public void writeBooleanArray(boolean[] data) throws IOException
	{
		dataOut.writeShort(data.length);
		for (int i=0; i<data.length; i++) {
			dataOut.writeBoolean(data[i]);
		}
	}
	
	public void finish() {
		// Only the first call has any effect, because the streams are nulled below. The write
		// methods need those streams, so they must come before this call.
		if (bytesOut != null) {
			try {
				dataOut.flush();
				data = bytesOut.toByteArray();
			} catch (Exception e) {

			}finally{
				try {
					dataOut.close();
				} catch (Exception e) {

				}
			}
			bytesOut = null;
			dataOut = null;
			putInt(msgType, data, 0, 2);
		}

	}

	public void writeInt(int value) throws IOException {
		dataOut.writeInt(value);

	}

	public boolean readBoolean() {
		return data[readPos++] == 1;
	}

	public byte readByte() {
		return data[readPos++];
	}

	public int readUnsignedByte() {
		return data[readPos++] & 0xFF;
	}

	public short readShort() {
		// The cursor moves first, so the value comes from the two bytes before it.
		readPos += 2;

		return (short) readUnsigned(data, readPos - 2, 2);
	}
	
	public int readUnsignedShort() {
		// Masks the sign off: bytes 0xFF 0xFF give 65535, not -1.
		return readShort() & 0xFFFF;
	}

	public int readInt() {
		readPos += 4;
		return (int) readUnsigned(data, readPos - 4, 4);
	}

	public String readString() {

		DataInputStream din = null;

		try {
			String value;
			// high bit set: 15-bit byte length followed by UTF-16 chars
			if ((data[readPos] & 0x80) != 0) {

				// Example: bytes 0x80 0x06 give a length of 6 bytes, decoded as three UTF-16
				// chars.
				int len = (int) (readUnsigned(data, readPos, 2) & 0x7FFF);
				readPos += 2;
				char[] chars = new char[len / 2];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = (char) ((data[readPos] & 0xFF) << 8 | data[readPos + 1] & 0xFF);
					readPos += 2;

				}
				value = new String(chars);
			} else {

				// The stream starts at the length prefix, and readPos moves past the prefix and
				// the counted bytes before decoding.
				din = new DataInputStream(new ByteArrayInputStream(data,
						readPos, data.length - readPos));
				readPos = (int) (readPos + readUnsigned(data, readPos, 2) + 2);
				value = GameUtils.readUtfString(din);
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();

			return "";
		} finally {
			try {
				din.close();
			} catch (Exception e) {
			}
		}
	}

	public boolean[] readBooleanArray() {
		
		// Each array reader takes a two-byte unsigned count, then reads that many elements with
		// the single-value reader.
		int length = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		
		boolean[] array = new boolean[length];
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readBoolean();
		}
		return array;
	}
	
	public byte[] readByteArray() {
		
		int length = (int) readUnsigned(data, readPos, 4);
		readPos += 4;
		
		byte[] array = new byte[length];
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readByte();
		}
		return array;
	}
	
	
	public short[] readShortArray() {
		
		int length = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		
		short[] array = new short[length];
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readShort();
		}
		return array;
	}
	
	public int[] readIntArray() {
		
		int length = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		
		int[] array = new int[length];
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readInt();
		}
		return array;
	}
	
	public String[] readStringArray() {
		
		int length = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		
		String[] array = new String[length];
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readString();
		}
		return array;
	}
}
