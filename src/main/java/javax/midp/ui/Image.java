/*
 * Wraps an Android Bitmap and caches its size. The static factories build the bitmap and pick its
 * pixel format from PipActivity.argbEnabled and, for blank images, from the UI model. getGraphics
 * returns a new Graphics that draws into this same bitmap.
 */
package javax.midp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.SanguoCanvas;

public class Image {
	private int width;
	private int height;
	private Bitmap bitmap;

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = this.bitmap.getWidth ();
		this.height = this.bitmap.getHeight ();
	}

	public static Image createImage(int width, int height) {
		Bitmap bitmap = null;
		// ARGB_8888 is used only when the UI model is AndroidLargeNew and argbEnabled is set;
		// otherwise RGB_565, which has no alpha channel.
		if (SanguoCanvas.getUiModel().equals ("AndroidLargeNew")) {
			if(PipActivity.argbEnabled) {
				bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.RGB_565);
			}
		} else {
			bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.RGB_565);
		}

		return new Image (bitmap);
	}

	public static Image createImage(final Image src, int x, int y, int w, int h, int trans) {
		Bitmap newImage;

		if(PipActivity.argbEnabled) {
			// Copies the w by h region into a packed array with stride w, so the new bitmap is
			// ARGB_8888 whatever the source's format.
			int[] rgb = new int[w * h];
			src.bitmap.getPixels (rgb, 0, w, x, y, w, h);
			newImage = Bitmap.createBitmap (rgb, w, h, Bitmap.Config.ARGB_8888);
			newImage = Graphics.transformBitmap (newImage, trans);
		} else {
			newImage = Bitmap.createBitmap (src.bitmap, x, y, w, h);
			newImage = Graphics.transformBitmap (newImage, trans);
		}
		return new Image (newImage);
	}

	public static Image createImage (byte[] bytes, int offset, int len) {
		// decodeByteArray returns null on data it cannot decode, and the constructor then throws
		// NullPointerException.
		Bitmap newImage = BitmapFactory.decodeByteArray (bytes, offset, len);
		return new Image (newImage);
	}

	public static final Image createRGBImage(int rgb[], int width, int height, boolean processAlpha) {
		Bitmap bm;
		if(PipActivity.argbEnabled) {
			bm = Bitmap.createBitmap (rgb, width, height, Bitmap.Config.ARGB_8888);
		} else if (processAlpha) {
			// ARGB_4444 keeps alpha at four bits per channel; RGB_565 drops it.
			bm = Bitmap.createBitmap (rgb, width, height, Bitmap.Config.ARGB_4444);
		} else {
			bm = Bitmap.createBitmap (rgb, width, height, Bitmap.Config.RGB_565);
		}
		return new Image (bm);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void getRGB(int[] rgb, int offset, int scansize, int x, int y, int w, int h) {
		this.bitmap.getPixels (rgb, offset, scansize, x, y, w, h);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Graphics getGraphics() {
		return new Graphics(this.bitmap);
	}
}
