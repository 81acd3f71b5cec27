/*
 * Checks GameCanvas under Robolectric's native graphics. Key and touch events dispatched to its
 * surface must reach Probe's callbacks as MIDP key codes and rounded points. repaint must draw
 * Probe's fixed scene onto a new bitmap each frame. Graphics must draw round rects and arcs as
 * outlines. FrameSurfaceView replaces the SurfaceView shadow so that each lockCanvas draws into
 * the static screen bitmap the test sets before painting.
 */
package javax.midp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.SanguoMIDlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameCanvasTest.FrameSurfaceView.class)
public class GameCanvasTest {

	/**
	 * A surface whose every locked canvas draws on the bitmap screen, as a device surface hands out
	 * a fresh canvas each frame; Robolectric's own surface has none.
	 */
	@Implements(SurfaceView.class)
	public static class FrameSurfaceView extends ShadowSurfaceView {
		/**
		 * Set by the test before each repaint; each lock wraps it in a new Canvas, so no
		 * translation or clip survives from an earlier lock.
		 */
		public static Bitmap screen;

		/**
		 * Only lockCanvas is overridden; every other holder call is FakeSurfaceHolder's.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(screen);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * super(false) keeps key events on, so keyPressed and keyReleased are called; each callback
	 * adds one string to events, in arrival order.
	 */
	static class Probe extends GameCanvas {
		final List<String> events = new ArrayList<String>();

		Image sprite;

		Probe() {
			super(false);
		}

		@Override
		protected void paint(Graphics g) {
			// After translate(10, 10) all drawing shifts: the red square covers 10 to 29, the
			// outline starts at x 40, the text at 70 and the sprite at 90, and the clip covers 10
			// to 109 by 10 to 49.
			g.translate(10, 10);
			g.setClip(0, 0, 100, 40);
			g.setColor(0xff0000);
			g.fillRect(0, 0, 20, 20);
			g.setColor(0x00ff00);
			g.drawRect(30, 0, 20, 20);
			g.setColor(0xffffff);
			// TOP | LEFT anchors the text and the image at their top-left corners.
			g.drawString("W", 60, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(sprite, 80, 0, Graphics.TOP | Graphics.LEFT);
		}

		@Override
		protected void keyPressed(int keyCode) {
			events.add("pressed " + keyCode);
		}

		@Override
		protected void keyReleased(int keyCode) {
			events.add("released " + keyCode);
		}

		@Override
		protected void pointerPressed(int x, int y) {
			events.add("pointerPressed " + x + "," + y);
		}

		@Override
		protected void pointerDragged(int x, int y) {
			events.add("pointerDragged " + x + "," + y);
		}

		@Override
		protected void pointerReleased(int x, int y) {
			events.add("pointerReleased " + x + "," + y);
		}
	}

	private PipActivity activity;

	private Probe canvas;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PipActivity.class).create().get();
		canvas = new Probe();
		// A 4 by 4 blue bitmap, so a blue pixel at (91, 11) shows that drawImage drew.
		Bitmap sprite = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		sprite.eraseColor(Color.BLUE);
		canvas.sprite = new Image(sprite);
		Display.getDisplay(SanguoMIDlet.instance).setCurrent(canvas);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View surface() {
		// The surface is found inside the canvas's view by id 10000.
		return canvas.getView().findViewById(10000);
	}

	@Test
	public void keysAndTouchesReachTheCanvas() {
		assertSame(canvas.getView(),
				((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		View surface = surface();
		// DPAD_CENTER must arrive as key -5, and BACK sent to the activity as -7 without finishing
		// it.
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		// Touch coordinates are rounded: 12.4 and 30.6 become 12,31.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12.4f, 30.6f, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20f, 35f, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 22f, 36f, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList("pressed -5", "released -5", "pointerPressed 12,31",
				"pointerDragged 20,35", "pointerReleased 22,36", "pressed -7", "released -7"),
				canvas.events);
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void repaintDrawsEachFrameAfresh() {
		PipActivity.running = true; // as onResume sets it
		for (int frame = 0; frame < 2; frame++) {
			// Each frame gets a new blank bitmap, so every check must pass from that frame's own
			// drawing.
			Bitmap screen = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
			FrameSurfaceView.screen = screen;
			canvas.repaint();

			assertEquals("fillRect fills", Color.RED, screen.getPixel(20, 20));
			assertEquals("drawRect only outlines", 0, screen.getPixel(50, 20));
			// The one-pixel outline at x 40 may fall on 39 or 40 depending on rounding, so either
			// counts.
			assertTrue("drawRect's outline", Color.green(screen.getPixel(40, 20)) > 0
					|| Color.green(screen.getPixel(39, 20)) > 0);
			assertEquals("drawImage", Color.BLUE, screen.getPixel(91, 11));
			boolean text = false;
			// Any non-zero pixel in the 20 by 30 area from x 70 counts as the drawn W, since glyph
			// shapes vary.
			for (int x = 70; x < 90; x++) {
				for (int y = 10; y < 40; y++) {
					text |= screen.getPixel(x, y) != 0;
				}
			}
			assertTrue("drawString", text);
			assertEquals("translation does not carry over", 0, screen.getPixel(5, 5));
		}
	}

	@Test
	public void roundRectAndArcAreOutlinesOnly() {
		Bitmap screen = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// Draws straight onto a bitmap, with no view involved.
		Graphics g = new Graphics(screen);
		g.setColor(0xff0000);
		// Both shapes span 40 pixels: the centres (20, 20) and (70, 20) must stay empty while the
		// top edges at y 0 are red.
		g.drawRoundRect(0, 0, 40, 40, 10, 10);
		g.drawArc(50, 0, 40, 40, 0, 360);
		assertEquals("inside the round rect", 0, screen.getPixel(20, 20));
		assertEquals("inside the arc", 0, screen.getPixel(70, 20));
		assertTrue("round rect outline", Color.red(screen.getPixel(20, 0)) > 0);
		assertTrue("arc outline", Color.red(screen.getPixel(70, 0)) > 0);
		// After the outline calls the same Graphics must still fill, so the outline calls must not
		// leave the paint in stroke mode.
		g.fillRect(0, 45, 10, 5);
		assertEquals("the paint still fills", Color.RED, screen.getPixel(5, 47));
	}
}
