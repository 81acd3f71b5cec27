/*
 * Records 2D draw calls as batched OpenGL ES 1.x geometry and replays it with its own translation,
 * scale and clip. The addDraw methods append triangles to the GLPaintBuffer given to the
 * constructor while the texture and ARGB colour stay the same. A change of either, a merge, a line
 * draw, clone or draw calls endDraw. endDraw wraps the pending triangles into an AtomicPaint in
 * atomics and puts its colour at the same index of atomicColors. draw sets the matrix and
 * viewport, then issues one glDrawArrays per AtomicPaint, skipping binds, colour changes and
 * matrix rebuilds that match state cached in static GLGraphics fields. destroy hands buffers back
 * to GLBufferManager only for AtomicPaints this paint created.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLPaint {
	/**
	 * Staging area for the current batch; the addDraw methods dereference it, so they need a paint
	 * built with the public constructor.
	 */
	protected GLPaintBuffer paintBuffer;

	protected GLGraphics owner;
	/**
	 * Second offsets, added to transX and transY only inside draw; clone does not copy them.
	 */
	protected float transX, transX2;
	protected float transY, transY2;
	protected float scale;
	protected GLRectangle clip;
	protected GLTexture currentTexture;
	/**
	 * ARGB colour of the pending batch; set to -1 whenever the batch is flushed, and -1 splits
	 * into 255 for every channel in setColorTrans.
	 */
	protected int colorTrans;

	/**
	 * Parallel to atomicColors: atomicColors[i] is the colour of atomics.get(i); the array may be
	 * longer than the list, and entries past size() are ignored.
	 */
	protected List<AtomicPaint> atomics = new ArrayList<AtomicPaint>();
	protected int[] atomicColors = new int[10];

	public GLPaint(float transX, float transY, float scale, GLRectangle clip, GLPaintBuffer buffer) {
		paintBuffer = buffer;
		colorTrans = -1;
		// Drops any triangles left in the buffer from earlier use.
		paintBuffer.reset();
		this.transX = transX;
		this.transY = transY;
		this.scale = scale;
		this.clip = clip;
	}

	protected GLPaint() {

	}

	@Override
	public GLPaint clone() {
		// Flushes pending triangles first so the copied list is complete. The copy has its own
		// list and colours of this paint's drawables, which this paint still owns, and no
		// paintBuffer. endDraw's null check lets it still be drawn.
		endDraw();
		GLPaint result = new GLPaint();
		result.atomics = new ArrayList<AtomicPaint>(this.atomics);
		result.atomicColors = this.atomicColors.clone();
		result.transX = this.transX;
		result.transY = this.transY;
		result.scale = this.scale;
		result.clip = this.clip;
		return result;
	}

	/** 设置水平方向的移动 */
	public void setTranslateX(float transX) {
		this.transX = transX;
	}

	/** 设置竖直方向的移动 */
	public void setTranslateY(float transY) {
		this.transY = transY;
	}

	/** 设置缩放 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	/** 设置裁剪区域 */
	public void setClip(GLRectangle clip) {
		this.clip = clip;
	}

	public void setTranslateX2(float transX2) {
		this.transX2 = transX2;
	}

	public void setTranslateY2(float transY2) {
		this.transY2 = transY2;
	}

	/** 获取水平方向的移动 */
	public float getTranslateX() {
		return transX;
	}

	/** 获取竖直方向的移动 */
	public float getTranslateY() {
		return transY;
	}

	/** 获取缩放 */
	public float getScale() {
		return scale;
	}

	/** 获取裁剪区域 */
	public GLRectangle getClip() {
		return clip;
	}

	public GLGraphics getOwner() {
		return owner;
	}

	public void setOwner(GLGraphics owner) {
		this.owner = owner;
	}

	/** 清空该层数据 */
	public void clear() {
		// Empties recorded atoms and any pending batch, but leaves translation, scale and clip as
		// they are.
		destroy();
		if (paintBuffer != null) {
			paintBuffer.reset();
		}
		currentTexture = null;
		colorTrans = -1;
	}

	public boolean isEmpty() {
		// Pending, not yet flushed triangles count as content too.
		return atomics.size() == 0 && (paintBuffer == null || paintBuffer.partCount == 0);
	}

	public void addDraw(GLTextureWrapper texture, int index, int trans, int x, int y, int colorTrans) {
		// -1 for w and h makes the other overload use the texture area's own size.
		addDraw(texture, index, trans, x, y, -1, -1, colorTrans);
	}

	public void addDraw(GLTextureWrapper texture, int index, int trans, int x, int y, int w, int h, int colorTrans) {
		// One AtomicPaint carries a single texture and colour, so a change of either closes the
		// current batch first. Then two triangles (12 entries) are reserved at pos, getAreaParam
		// fills the texture coordinates there and addRectVertex the matching corners.
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw();
			this.currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}
		int pos = paintBuffer.getPosition();
		paintBuffer.slice(2);
		texture.getAreaParam(index, trans, paintBuffer.textureCoords, pos);
		// transforms from 4 upward swap width and height
		addRectVertex(w == -1 ? texture.getAreaWidth(index) : w, h == -1 ? texture.getAreaHeight(index) : h, x, y,
				trans >= 4, pos);
	}

	public void addDraw(GLTextureWrapper texture, int index, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
			int y4, int colorTrans) {
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw();
			this.currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}
		int pos = paintBuffer.getPosition();
		paintBuffer.slice(2);
		texture.getAreaParam(index, 0, paintBuffer.textureCoords, pos);
		short[] vertex = paintBuffer.vertex;
		vertex[pos++] = (short) x1;
		vertex[pos++] = (short) y1;
		vertex[pos++] = (short) x2;
		vertex[pos++] = (short) y2;
		vertex[pos++] = (short) x3;
		vertex[pos++] = (short) y3;
		vertex[pos++] = (short) x2;
		vertex[pos++] = (short) y2;
		vertex[pos++] = (short) x3;
		vertex[pos++] = (short) y3;
		vertex[pos++] = (short) x4;
		vertex[pos++] = (short) y4;
	}

	public void addDrawRotate(GLTextureWrapper texture, int index, int rx, int ry, int degree, int x, int y,
			int colorTrans) {
		if (texture.texture != currentTexture || colorTrans != this.colorTrans) {
			endDraw();
			this.currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}
		int pos = paintBuffer.getPosition();
		paintBuffer.slice(2);
		texture.getAreaParam(index, 0, paintBuffer.textureCoords, pos);

		int w = texture.getAreaWidth(index);
		int h = texture.getAreaHeight(index);

		// Example: degree 90, rx = ry = 0 and a 10×4 area at (0,0) give corners (-4,0), (-4,10),
		// (0,0), (0,10) before y is negated.
		double rad = degree / 180.0 * Math.PI;
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);

		// Each corner is rotated about the pivot (x+rx, y+ry): with (dx, dy) its offset from the
		// pivot, x' = px + dx·cos − dy·sin and y' = py + dy·cos + dx·sin. Corners 1 to 4 are the
		// area's points (0,h), (w,h), (0,0), (w,0).
		double x1, y1;
		x1 = x + rx - rx * cos - (h - ry) * sin;
		y1 = y + ry + (h - ry) * cos - rx * sin;

		double x2, y2;
		x2 = x + rx + (w - rx) * cos - (h - ry) * sin;
		y2 = y + ry + (h - ry) * cos + (w - rx) * sin;

		double x3, y3;
		x3 = x + rx - rx * cos - (-ry) * sin;
		y3 = y + ry + (-ry) * cos - rx * sin;

		double x4, y4;
		x4 = x + rx + (w - rx) * cos - (-ry) * sin;
		y4 = y + ry + (-ry) * cos + (w - rx) * sin;

		// The casts truncate toward zero, and y is negated as in addRectVertex.
		short[] vertex = paintBuffer.vertex;
		vertex[pos++] = (short) x1;
		vertex[pos++] = (short) -y1;
		vertex[pos++] = (short) x2;
		vertex[pos++] = (short) -y2;
		vertex[pos++] = (short) x3;
		vertex[pos++] = (short) -y3;
		vertex[pos++] = (short) x2;
		vertex[pos++] = (short) -y2;
		vertex[pos++] = (short) x3;
		vertex[pos++] = (short) -y3;
		vertex[pos++] = (short) x4;
		vertex[pos++] = (short) -y4;
	}

	public void addDraw(short[] vertex, int offset, int count, int colorTrans) {
		// Untextured batch of raw x,y short pairs: count is the number of shorts and count/6
		// triangles are reserved, so count 12 adds 2 triangles.
		if (currentTexture != null || colorTrans != this.colorTrans) {
			endDraw();
			this.currentTexture = null;
			this.colorTrans = colorTrans;
		}
		int pos = paintBuffer.getPosition();
		paintBuffer.slice(count / 6);
		System.arraycopy(vertex, offset, paintBuffer.vertex, pos, count);
	}

	public void drawLines(short[] vertex, int offset, int count, int colorTrans) {
		// Line strips bypass the batch buffer and get an AtomicPaint of their own; count 8 gives a
		// 4-point strip.
		endDraw();
		AtomicPaint part = new AtomicPaint();
		part.owner = this;
		part.texture = null;
		part.vertexCount = count / 2;
		part.vertexPointer = wrap(vertex, offset, count);
		part.isLines = true;
		addAtom(part, colorTrans);
	}

	protected void addAtom(AtomicPaint atom, int colorTrans) {
		this.atomics.add(atom);
		// Doubling is enough here because atoms arrive one at a time.
		if (atomics.size() > atomicColors.length) {
			int[] temp = new int[atomicColors.length * 2];
			System.arraycopy(atomicColors, 0, temp, 0, atomicColors.length);
			atomicColors = temp;
		}
		atomicColors[atomics.size() - 1] = colorTrans;
	}

	protected void endDraw() {
		// Does nothing when no triangles are pending. vertexCount is partCount·3, so 2 triangles
		// give 6 vertices. Texture coordinates are wrapped only for textured batches, the only
		// case in which draw reads them.
		if (paintBuffer != null && paintBuffer.partCount > 0) {
			AtomicPaint part = new AtomicPaint();
			part.owner = this;
			part.texture = currentTexture;
			part.vertexCount = paintBuffer.partCount * 3;
			if (currentTexture != null) {
				part.texturePointer = paintBuffer.getTexCoordBuffer();
			}
			part.vertexPointer = paintBuffer.getVertexBuffer();
			part.isLines = false;
			addAtom(part, colorTrans);
			currentTexture = null;
			colorTrans = -1;
			paintBuffer.reset();
		}
	}

	/**
	 * Appends another paint's flushed atoms with their own colours. The atoms stay owned by that
	 * paint, so this paint's destroy leaves their buffers alone. Growth takes the larger of double
	 * and exact need: 10 slots with 8 + 5 atoms becomes 20.
	 */
	public void addDraw(GLPaint paint) {
		endDraw();
		paint.endDraw();
		if (atomics.size() + paint.atomics.size() > atomicColors.length) {
			int[] temp = new int[Math.max(atomicColors.length * 2, atomics.size() + paint.atomics.size())];
			System.arraycopy(atomicColors, 0, temp, 0, atomicColors.length);
			atomicColors = temp;
		}
		System.arraycopy(paint.atomicColors, 0, this.atomicColors, this.atomics.size(), paint.atomics.size());
		this.atomics.addAll(paint.atomics);
	}

	/**
	 * Same merge, but every added atom gets colorTrans instead of its own colour.
	 */
	public void addDraw(GLPaint paint, int colorTrans) {
		endDraw();
		paint.endDraw();
		if (atomics.size() + paint.atomics.size() > atomicColors.length) {
			int[] temp = new int[Math.max(atomicColors.length * 2, atomics.size() + paint.atomics.size())];
			System.arraycopy(atomicColors, 0, temp, 0, atomicColors.length);
			atomicColors = temp;
		}
		Arrays.fill(atomicColors, this.atomics.size(), this.atomics.size() + paint.atomics.size(), colorTrans);
		this.atomics.addAll(paint.atomics);
	}

	/**
	 * The atom's owner field is not changed, so destroy here releases its buffers only if this
	 * paint already owns it.
	 */
	public void addDraw(AtomicPaint paint, int colorTrans) {
		endDraw();
		if (atomics.size() + 1 > atomicColors.length) {
			int[] temp = new int[atomicColors.length * 2];
			System.arraycopy(atomicColors, 0, temp, 0, atomicColors.length);
			atomicColors = temp;
		}
		atomicColors[atomics.size()] = colorTrans;
		this.atomics.add(paint);
	}

	/**
	 * Writes two triangles covering a w×h rectangle whose top-left is (x, y) in y-down
	 * coordinates, negating y for GL's y-up axis. Example: w 10, h 4, x 2, y 3 give
	 * (2,-7),(12,-7),(2,-3) and (12,-7),(2,-3),(12,-3); reversed gives (2,-3),(2,-13),(6,-3) and
	 * (2,-13),(6,-3),(6,-13).
	 */
	protected void addRectVertex(int w, int h, int x, int y, boolean reversed, int pos) {
		y = -y;
		short[] vertex = paintBuffer.vertex;
		if (reversed) {
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) y;
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) (y - w);
			vertex[pos++] = (short) (x + h);
			vertex[pos++] = (short) y;
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) (y - w);
			vertex[pos++] = (short) (x + h);
			vertex[pos++] = (short) y;
			vertex[pos++] = (short) (x + h);
			vertex[pos++] = (short) (y - w);
		} else {
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) (y - h);
			vertex[pos++] = (short) (x + w);
			vertex[pos++] = (short) (y - h);
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) y;
			vertex[pos++] = (short) (x + w);
			vertex[pos++] = (short) (y - h);
			vertex[pos++] = (short) x;
			vertex[pos++] = (short) y;
			vertex[pos++] = (short) (x + w);
			vertex[pos++] = (short) y;
		}
	}

	/**
	 * Puts count values from offset into a buffer taken from GLBufferManager; destroy later hands
	 * such buffers back through GLBufferManager.release.
	 */
	public static GLFloatBuffer wrap(int[] array, int offset, int count) {
		GLFloatBuffer buffer = GLBufferManager.allocFloatBuffer(count);
		buffer.put(array, offset, count);
		buffer.reset();
		return buffer;
	}

	public static GLShortBuffer wrap(short[] array, int offset, int count) {
		GLShortBuffer buffer = GLBufferManager.allocShortBuffer(count);
		buffer.put(array, offset, count);
		buffer.reset();
		return buffer;
	}

	/** 在gl对象上绘制自身 */
	public void draw(GL10 gl) {
		// Flushes pending triangles so they are drawn too.
		endDraw();
		// In this mode the matrix and viewport are rebuilt only when scale, clip or the summed
		// translation differ from the values last cached in GLGraphics; otherwise the previous
		// transform stays in effect.
		if (GLGraphics.newClipMode) {
			float transX = this.transX + this.transX2;
			float transY = this.transY + this.transY2;
			if (scale != GLGraphics.paintScale || clip != GLGraphics.paintClip || transX != GLGraphics.paintTransX
					|| transY != GLGraphics.paintTransY) {
				gl.glLoadIdentity();
				if (clip == null) {
					gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
					gl.glScalef(scale, scale, 1f);
					gl.glTranslatef(transX, -transY, 0f);
				} else {
					// GL's viewport origin is bottom-left, so the clip's top edge is flipped:
					// screen height 480, clip (10,20,100,50) and scale 2 give viewport (20, 340,
					// 200, 100).
					gl.glViewport((int) (clip.x * scale), (int) (GLGraphics.screenHeight - clip.y * scale - clip.height
							* scale), (int) (clip.width * scale), (int) (clip.height * scale));
					gl.glScalef((float) GLGraphics.screenWidth / clip.width, (float) GLGraphics.screenHeight
							/ clip.height, 1f);
					gl.glTranslatef(-(-transX + clip.x), -transY + clip.y, 0f);
				}
				GLGraphics.paintScale = scale;
				GLGraphics.paintClip = clip;
				GLGraphics.paintTransX = transX;
				GLGraphics.paintTransY = transY;
			}
		} else {
			// Here the matrix is rebuilt on every call, but the viewport only when scale or clip
			// differ from the cached values.
			gl.glLoadIdentity();
			if (scale == GLGraphics.paintScale && clip == GLGraphics.paintClip) {
				if (clip == null) {
					// The product maps x to (2/W)(scale·x + transX + transX2) − 1 and a y-down
					// coordinate Y to 1 − (2/H)(scale·Y + transY + transY2); at scale 1 with no
					// translation, x = 0 lands on −1 and x = W on 1.
					gl.glScalef(scale * 2f / GLGraphics.screenWidth, scale * 2f / GLGraphics.screenHeight, 1f);
					float x = GLGraphics.screenWidth / 2f - transX - transX2;
					float y = GLGraphics.screenHeight / 2f - transY - transY2;
					gl.glTranslatef(-x / scale, y / scale, 0f);
				} else {
					gl.glScalef(scale * 2f / clip.width, scale * 2f / clip.height, 1f);
					float x = clip.x + clip.width / 2f - transX - transX2;
					float y = clip.y + clip.height / 2f - transY - transY2;
					gl.glTranslatef(-x / scale, y / scale, 0f);
				}
			} else {
				if (clip == null) {
					gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
					gl.glScalef(scale * 2f / GLGraphics.screenWidth, scale * 2f / GLGraphics.screenHeight, 1f);
					float x = GLGraphics.screenWidth / 2f - transX - transX2;
					float y = GLGraphics.screenHeight / 2f - transY - transY2;
					gl.glTranslatef(-x / scale, y / scale, 0f);
				} else {
					gl.glViewport(clip.x, GLGraphics.screenHeight - clip.y - clip.height, clip.width, clip.height);
					gl.glScalef(scale * 2f / clip.width, scale * 2f / clip.height, 1f);
					float x = clip.x + clip.width / 2f - transX - transX2;
					float y = clip.y + clip.height / 2f - transY - transY2;
					gl.glTranslatef(-x / scale, y / scale, 0f);
				}
			}
		}
		final int size = atomics.size();
		for (int i = 0; i < size; i++) {
			AtomicPaint part = atomics.get(i);
			// Texture state is cached in GLGraphics across paints, so binds and GL_TEXTURE_2D
			// toggles happen only on change; a null texture draws untextured.
			if (part.texture != GLGraphics.paintTexture) {
				GLGraphics.paintTexture = part.texture;
				if (GLGraphics.paintTexture != null) {
					gl.glEnable(GL10.GL_TEXTURE_2D);
					GLGraphics.paintTexture.bind(gl);
				} else {
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}
			}
			// Colours are likewise applied only when they differ from the last one set.
			if (atomicColors[i] != GLGraphics.paintColor) {
				GLGraphics.paintColor = atomicColors[i];
				setColorTrans(gl, GLGraphics.paintColor);
			}
			// endDraw sets texturePointer exactly when its batch has a texture.
			if (GLGraphics.paintTexture != null) {
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, part.texturePointer.getBuffer());
			}
			gl.glVertexPointer(2, GL10.GL_SHORT, 0, part.vertexPointer.getBuffer());
			// For lines vertexCount is strip points; for batches it is triangle vertices, a
			// multiple of 3.
			if (part.isLines) {
				gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, part.vertexCount);
			} else {
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, part.vertexCount);
			}
		}
	}

	private void setColorTrans(GL10 gl, int color) {
		// Colour is packed ARGB: 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255, about
		// 0.5.
		gl.glColor4f(((color >> 16) & 0xff) / 255f, // R
				((color >> 8) & 0xff) / 255f, // G
				(color & 0xff) / 255f, // B
				((color >> 24) & 0xff) / 255f // A
		);
	}

	/** 释放其中的资源 */
	public void destroy() {
		// Only atoms this paint created release their buffers; atoms merged in from other paints
		// stay with their owner. The list is emptied either way.
		final int size = atomics.size();
		for (int i = 0; i < size; i++) {
			AtomicPaint part = atomics.get(i);
			if (part.owner == this) {
				if (part.texturePointer != null) {
					GLBufferManager.release(part.texturePointer);
				}
				GLBufferManager.release(part.vertexPointer);
			}
		}
		atomics.clear();
	}

	/**
	 * One draw call: its texture (null for untextured), vertex and texture buffers, vertex count
	 * and primitive type; owner decides which paint releases the buffers.
	 */
	protected static class AtomicPaint {
		public GLTexture texture;
		public GLFloatBuffer texturePointer;
		public GLShortBuffer vertexPointer;
		public int vertexCount;
		public boolean isLines;
		public GLPaint owner;

		public AtomicPaint() {

		}
	}
}
