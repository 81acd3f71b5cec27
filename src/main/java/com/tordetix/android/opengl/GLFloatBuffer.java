/*
 * Wraps one direct native-order buffer of capacity times four bytes, with an int view and a float
 * view over the same memory. put writes int bit patterns and keeps both view positions in step,
 * reset rewinds both, and capIndex tells GLBufferManager which pool the buffer returns to.
 */
package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GLFloatBuffer {
	protected ByteBuffer byteBuffer;
	protected FloatBuffer floatBuffer;
	protected IntBuffer intBuffer;
	protected int capIndex;
	protected int capacity;
	protected boolean recyclable;

	public GLFloatBuffer(int capacity, int capIndex) {
		this.capacity = capacity;
		this.capIndex = capIndex;
		byteBuffer = ByteBuffer.allocateDirect(capacity << 2).order(ByteOrder.nativeOrder());
		intBuffer = byteBuffer.asIntBuffer();
		floatBuffer = byteBuffer.asFloatBuffer();
		recyclable = true;
	}
	
	public int getCapacity() {
		return capacity;
	}

	public void reset() {
		((Buffer) intBuffer).position(0);
		((Buffer) floatBuffer).position(0);
	}

	public void put(int[] arr, int offset, int count) {
		intBuffer.put(arr, offset, count);
		((Buffer) floatBuffer).position(floatBuffer.position() + count);
	}

	public FloatBuffer getBuffer() {
		return floatBuffer;
	}
	
	public boolean isRecyclable() {
		return recyclable;
	}
	
	public void setRecyclable(boolean flag) {
		this.recyclable = flag;
	}
}
