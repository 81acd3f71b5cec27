/*
 * Growable staging arrays for triangles: each triangle takes 6 entries in textureCoords and in
 * vertex, and partCount counts the triangles in use.
 */
package com.tordetix.android.opengl;

public class GLPaintBuffer {
	public int[] textureCoords;
	public short[] vertex;
	public int partCount;

	public GLPaintBuffer(int capacity) {
		this.textureCoords = new int[capacity * 6];
		this.vertex = new short[capacity * 6];
		this.partCount = 0;
	}

	public final void slice(int count) {
		// Doubles both arrays until count more triangles fit: capacity 10 (60 entries) with 9 used
		// and slice(2) needs 66, so both grow to 120.
		while ((partCount + count) * 6 > textureCoords.length) {
			int[] temp = new int[textureCoords.length * 2];
			System.arraycopy(textureCoords, 0, temp, 0, this.textureCoords.length);
			this.textureCoords = temp;
			short[] temp2 = new short[temp.length];
			System.arraycopy(vertex, 0, temp2, 0, this.vertex.length);
			this.vertex = temp2;
		}
		this.partCount += count;
	}

	public int getPosition() {
		return this.partCount * 6;
	}

	public GLFloatBuffer getTexCoordBuffer() {
		return GLPaint.wrap(textureCoords, 0, partCount * 6);
	}

	public GLShortBuffer getVertexBuffer() {
		return GLPaint.wrap(vertex, 0, partCount * 6);
	}

	public void reset() {
		// Keeps the arrays, so later slices reuse them.
		partCount = 0;
	}
}
