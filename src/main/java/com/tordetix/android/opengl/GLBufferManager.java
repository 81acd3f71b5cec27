/*
 * Pools direct float and short buffers in eleven size classes. An allocation takes the smallest
 * class that fits and reuses a released buffer of that class if one is waiting. Requests above the
 * largest class get a buffer of the exact size, which is never pooled. release rewinds a buffer
 * and returns it to its class list unless the buffer is marked not recyclable.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.List;

public class GLBufferManager {
	/**
	 * The size classes double from 12 to 12288, at indices 0 to 10.
	 */
	protected static int[] sizes = {12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288}; 
	protected static List<GLFloatBuffer>[] floatBufferCache = new List[sizes.length];
	protected static List<GLShortBuffer>[] shortBufferCache = new List[sizes.length];
	
	static {
		for (int i = 0; i < sizes.length; i++) {
			floatBufferCache[i] = new ArrayList<GLFloatBuffer>();
			shortBufferCache[i] = new ArrayList<GLShortBuffer>();
		}
	}
	
	/**
	 * Narrows the scan to a band, then returns the first class at least as large as the request.
	 * Capacity 100 scans indices 3 to 5 and returns 4 (192). Zero or a negative value gives 0, and
	 * anything above 12288 gives -1.
	 */
	protected static int getCapIndex(int capacity) {
		int start = 0;
		int end = 11;
		if (capacity <= 384) {
			end = 6;
			if (capacity <= 48)
				end = 3;
			else
				start = 3;
		} else if (capacity > 3072)
			start = 9;
		else {
			start = 6;
			end = 9;
		}
		
		for (int i = start; i < end; i++) {
			if (sizes[i] >= capacity)
				return i;
		}
		return -1;
		
	}

	public static GLFloatBuffer allocFloatBuffer(int capacity) {
		int capIndex = getCapIndex(capacity);
		if (capIndex == -1)
			return new GLFloatBuffer(capacity, -1); // buffers > 12288 are not cached
		List<GLFloatBuffer> list = floatBufferCache[capIndex];
		// Reuses the buffer released most recently into this class. A new buffer gets the class
		// size, not the requested capacity.
		if (list.size() > 0)
			return list.remove(list.size() - 1);
		else
			return new GLFloatBuffer(sizes[capIndex], capIndex);
	}
	
	public static GLShortBuffer allocShortBuffer(int capacity) {
		int capIndex = getCapIndex(capacity);
		if (capIndex == -1)
			return new GLShortBuffer(capacity, -1); // buffers > 12288 are not cached
		List<GLShortBuffer> list = shortBufferCache[capIndex];
		if (list.size() > 0)
			return list.remove(list.size() - 1);
		else
			return new GLShortBuffer(sizes[capIndex], capIndex);
	}

	/**
	 * Buffers that are marked not recyclable, or that belong to no class, are simply dropped.
	 * Nothing checks for a second release of the same buffer, so each buffer should be released
	 * only once.
	 */
	public static void release(GLFloatBuffer buf) {
		if (!buf.isRecyclable())
			return;
		int capIndex = buf.capIndex;
		if (capIndex != -1) {
			buf.reset();
			floatBufferCache[capIndex].add(buf);
		}
	}
	
	public static void release(GLShortBuffer buf) {
		if (!buf.isRecyclable())
			return;
		int capIndex = buf.capIndex;
		if (capIndex != -1) {
			buf.reset();
			shortBufferCache[capIndex].add(buf);
		}
	}
}
