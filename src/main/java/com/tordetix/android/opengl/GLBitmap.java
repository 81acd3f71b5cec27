/*
 * Holds one image in one of three forms, for upload into a sub-region of the bound GL texture: a
 * decoded Bitmap with its encoded bytes, an int pixel array, or a direct byte buffer. Bitmaps
 * turned into int arrays have their red and blue swapped. addBorder pads int-array images with
 * copies of their edge pixels. load and save use a one-byte type tag to pick between encoded bytes
 * and raw pixels.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLBitmap {
	/**
	 * loadToHardware checks bitmap first, then pixels, then buffer, and uploads from the first one
	 * that is set.
	 */
	protected int[] pixels;
	protected Bitmap bitmap;
	/**
	 * The encoded image bytes, kept so that save can write them back unchanged.
	 */
	protected byte[] rawData;
	protected int width, height;
	protected ByteBuffer buffer;
	protected boolean autoRelease;

	public GLBitmap(Bitmap bitmap) {
		// Copies the pixels out and keeps no reference to the Bitmap, so this instance uploads
		// from the int array.
		int[] pix = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pix, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		this.pixels = pix;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		convertARGB2ABGR();
	}
	
	/**
	 * Swaps the red and blue bytes and keeps alpha and green, so 0xFF112233 becomes 0xFF332211. A
	 * second call restores the original.
	 */
	public void convertARGB2ABGR() {
		int pix;
		for (int i = pixels.length - 1; i >= 0; i--) {
			pix = pixels[i];
			pixels[i] = (pix & 0xff00ff00) | ((pix & 0xff) << 16) | ((pix & 0xff0000) >> 16);
		}
	}

	public GLBitmap(Bitmap bitmap, byte[] data) {
		this(bitmap, data, false);
	}

	public GLBitmap(Bitmap bitmap, byte[] data, boolean autoRelease) {
		this.bitmap = bitmap;
		this.rawData = data;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.autoRelease = autoRelease;
	}

	public GLBitmap(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public GLBitmap(byte[] pixels, int width, int height) {
		// Copies the bytes into direct memory and rewinds to position 0, so GL reads from the
		// start.
		buffer = ByteBuffer.allocateDirect(pixels.length);
		buffer.put(pixels);
		buffer.position(0);
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Buffer getBuffer() {
		if (buffer != null)
			return buffer;
		else
			return IntBuffer.wrap(pixels);

	}

	public void loadToHardware(GL10 gl, int x, int y) {
		if (bitmap != null) {
			// The GL format and type follow the Bitmap config. Any other config uses the overload
			// that takes them from the Bitmap itself.
			if (bitmap.getConfig() == Bitmap.Config.ARGB_8888)
				GLUtils.texSubImage2D( gl.GL_TEXTURE_2D,  0,  x,  y,  bitmap,gl.GL_RGBA,gl.GL_UNSIGNED_BYTE);
			else if (bitmap.getConfig() == Bitmap.Config.ARGB_4444)
				GLUtils.texSubImage2D( gl.GL_TEXTURE_2D,  0,  x,  y,  bitmap,gl.GL_RGBA,gl.GL_UNSIGNED_SHORT_4_4_4_4);
			else if (bitmap.getConfig() == Bitmap.Config.RGB_565)
				GLUtils.texSubImage2D( gl.GL_TEXTURE_2D,  0,  x,  y,  bitmap,gl.GL_RGB,gl.GL_UNSIGNED_SHORT_5_6_5);
			else
				GLUtils.texSubImage2D( gl.GL_TEXTURE_2D,  0,  x,  y, bitmap);
			// After any upload the Bitmap reference is dropped, and it is recycled only when
			// autoRelease is set. pixels is also cleared at the end, so save and addBorder have to
			// run before this.
			if (autoRelease)
				bitmap.recycle();
			bitmap = null;
		} else if (pixels != null) {
			gl.glTexSubImage2D(gl.GL_TEXTURE_2D, 0,
					x, y, width, height, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE,
					IntBuffer.wrap(pixels));
		} else
			gl.glTexSubImage2D(gl.GL_TEXTURE_2D, 0,
					x, y, width, height, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, buffer);
		pixels = null;
	}

	public void addBorder() {
		if (pixels == null)
			throw new IllegalArgumentException();
		// Pads by one pixel on every side, so a 2x2 image becomes 4x4, with source row i copied
		// into row i+1 starting at column 1.
		int[] copy = new int[(width + 2) * (height + 2)];
		for (int i = 0; i < height; i++) {
			System.arraycopy(pixels, width * i, copy, (width + 2) * (i + 1) + 1, width);
		}
		
		// The left and right columns are filled first, so the top and bottom row copies below
		// carry the corners along with them.
		for (int i = 1; i < height + 1; i++) {
			copy[(width + 2) * i] = copy[(width + 2) * i + 1]; // left
			copy[(width + 2) * i + width + 1] = copy[(width + 2) * i + width]; // right
		}
		System.arraycopy(copy, width + 2, copy, 0, width + 2); // top
		System.arraycopy(copy, height * (width + 2), copy, (height + 1) * (width + 2), width + 2); // bottom
		pixels = copy;
		width += 2;
		height += 2;
		// Runs after width has grown, because its neighbour offsets use the padded row length.
		fixEdgeColor();
	}
	
	protected void fixEdgeColor() {
		int offset, pix, neighbor;
		// Offsets to the left, right, above and below, then the four diagonals. The first
		// neighbour with nonzero alpha wins.
		int[] neighbors = {-1, 1, -width, width, -width - 1, -width + 1, width - 1, width + 1};
		// Skipping the outer ring keeps every neighbour index inside the array.
		for (int y = 1; y < height - 1; y++) {
			offset = y * width;
			for (int x = 1; x < width - 1; x++) {
				pix = offset + x;
				// only fix pixel with alpha = 0
				if ((pixels[pix] & 0xff000000) == 0) {
					for (int j = 0; j < 8; j++) {
						neighbor = pixels[pix + neighbors[j]];
						if ((neighbor & 0xff000000) != 0) {
							// Takes the neighbour's RGB with alpha held at 0, so the pixel stays
							// fully transparent.
							pixels[pix] = neighbor & 0xffffff;
							break;
						}	
					}
				}
			}
		}
	}

	public static GLBitmap load(DataInputStream in) throws IOException {
		// At end of stream, read() returns -1, which falls into the raw branch, and its readInt
		// then throws EOFException.
		int type = in.read();
		if (type == 0) { // data
			int len = in.readInt();
			byte[] buf = new byte[len];
			in.readFully(buf);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The image is decoded as ARGB_8888, and autoRelease lets the upload recycle it.
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
			return new GLBitmap(bmp, buf, true);
		} else { // pixel data
			int width = in.readInt();
			int height = in.readInt();
			int len = in.readInt();
			byte[] buf = new byte[len];
			in.readFully(buf);
			return new GLBitmap(buf, width, height);
		}
	}

	public void save(DataOutputStream out) throws IOException {
		// Matches load. An instance built only from a byte buffer, or one already uploaded, has
		// neither bitmap nor pixels and throws.
		if (bitmap != null) {
			out.write(0);
			out.writeInt(rawData.length);
			out.write(rawData);
		} else if (pixels != null) {
			out.write(1);
			out.writeInt(width);
			out.writeInt(height);
			final int len = pixels.length;
			out.writeInt(4 * len);
			int r, g, b, a;
			// write keeps only the low 8 bits, so each pixel goes out lowest byte first. After
			// convertARGB2ABGR that order is red, green, blue, alpha: 0xFF332211 is written as 11
			// 22 33 FF.
			for (int i = 0; i < len; i++) {
				r = pixels[i];
				g = ((pixels[i] & 0xff00) >> 8);
				b = ((pixels[i] & 0xff0000) >> 16);
				a = ((pixels[i] & 0xff000000) >> 24);
				out.write(r);
				out.write(g);
				out.write(b);
				out.write(a);
			}
		} else
			throw new IllegalArgumentException();
	}
}
