/*
 * Integer rectangle with origin (x, y) and size, used as a clip area. It can grow to a bounding
 * box, shrink to an overlap, and test points and rectangles for containment or overlap.
 */
package com.tordetix.android.opengl;

public class GLRectangle {
	public int x, y, width, height;

	public GLRectangle(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	/**
	 * Grows in place to the bounding box of both, the same result union returns as a new object.
	 */
	public void add(GLRectangle r) {
		int l1 = x, l2 = r.x, r1 = x + width, r2 = r.x + r.width, t1 = y, t2 = r.y, b1 = y + height, b2 = r.y
				+ r.height;
		int nl = l1 < l2 ? l1 : l2, nt = t1 < t2 ? t1 : t2, nr = r1 > r2 ? r1 : r2, nb = b1 > b2 ? b1 : b2;
		x = nl;
		y = nt;
		width = nr - nl;
		height = nb - nt;
	}

	/**
	 * Half-open: the right and bottom edges lie outside, so (x+width, y) is not contained.
	 */
	public boolean contains(int x, int y) {
		return x >= this.x && y >= this.y && x - this.x < width && y - this.y < height;
	}

	/**
	 * Edges are inclusive here, so a rectangle equal to this one is contained.
	 */
	public boolean contains(int x, int y, int w, int h) {
		return x >= this.x && y >= this.y && x + w <= this.x + width && y + h <= this.y + height;
	}

	public boolean contains(GLRectangle r) {
		return r.x >= this.x && r.y >= this.y && r.x + r.width <= this.x + this.width && r.y + r.height <= this.y
				+ this.height;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof GLRectangle)) {
			return false;
		}
		GLRectangle r = (GLRectangle) obj;
		int rx = r.x;
		int ry = r.y;
		int rw = r.width;
		int rh = r.height;

		return rx == this.x && ry == this.y && rw == this.width && rh == this.height;
	}

	@Override
	public int hashCode() {
		return this.x ^ this.y ^ this.width ^ this.height;
	}

	/**
	 * Cuts this rectangle in place, one axis at a time; an axis without overlap becomes offset 0,
	 * size 0. Example: (0,0,10,10) with (20,5,5,5) gives (0,5,0,5), which isEmpty.
	 */
	public void intersect(GLRectangle src) {
		if (this == src) {
			return;
		}
		int l1 = this.x, l2 = src.x, r1 = this.x + this.width, r2 = src.x + src.width, t1 = this.y, t2 = src.y, b1 = this.y
				+ this.height, b2 = src.y + src.height;
		int nl = l1 > l2 ? l1 : l2;
		int nt = t1 > t2 ? t1 : t2;
		int nr = r1 < r2 ? r1 : r2;
		int nb = b1 < b2 ? b1 : b2;

		x = nr < nl ? 0 : nl;
		y = nb < nt ? 0 : nt;
		width = nr < nl ? 0 : nr - nl;
		height = nb < nt ? 0 : nb - nt;
	}

	public GLRectangle intersection(GLRectangle src) {
		// Same result as intersect, but returned as a new rectangle; passing this object gives a
		// copy.
		if (this == src) {
			return new GLRectangle(x, y, width, height);
		}
		int l1 = this.x, l2 = src.x, r1 = this.x + this.width, r2 = src.x + src.width, t1 = this.y, t2 = src.y, b1 = this.y
				+ this.height, b2 = src.y + src.height;
		int nl = l1 > l2 ? l1 : l2;
		int nt = t1 > t2 ? t1 : t2;
		int nr = r1 < r2 ? r1 : r2;
		int nb = b1 < b2 ? b1 : b2;
		return new GLRectangle(nr < nl ? 0 : nl, nb < nt ? 0 : nt, nr < nl ? 0 : nr - nl, nb < nt ? 0 : nb - nt);
	}

	public boolean intersects(int x, int y, int w, int h) {
		// Strict comparisons, so rectangles that only share an edge don't intersect.
		return x < this.x + this.width && y < this.y + this.height && x + w > this.x && y + h > this.y;
	}

	public boolean intersects(GLRectangle r) {
		return r == this ? true : intersects(r.x, r.y, r.width, r.height);
	}

	public boolean isEmpty() {
		// True for zero or negative width or height.
		return this.width <= 0 || this.height <= 0;
	}

	@Override
	public String toString() {
		return "Rectangle {" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + "}";
	}

	public GLRectangle union(GLRectangle src) {
		// Example: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
		int l1 = this.x, l2 = src.x, r1 = this.x + this.width, r2 = src.x + src.width, t1 = this.y, t2 = src.y, b1 = this.y
				+ this.height, b2 = src.y + src.height;
		int nl = l1 < l2 ? l1 : l2;
		int nt = t1 < t2 ? t1 : t2;
		int nr = r1 > r2 ? r1 : r2;
		int nb = b1 > b2 ? b1 : b2;
		return new GLRectangle(nl, nt, nr - nl, nb - nt);
	}
}
