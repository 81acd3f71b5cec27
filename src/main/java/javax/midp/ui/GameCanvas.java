/*
 * Abstract drawing screen backed by a GameSurface: subclasses implement paint and override the key
 * and pointer hooks. Android key codes reach keyPressed and keyReleased through a static table,
 * touches arrive from GameSurface, and repaint draws synchronously into the surface holder. onShow
 * must run before repaint does anything, since it creates the surface and holder.
 */
package javax.midp.ui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.lordavex.sdk.R;
import com.tordetix.android.PipActivity;

import java.util.HashMap;
import java.util.Map;

import javax.midp.app.AppContext;

public abstract class GameCanvas extends Displayable implements
		View.OnKeyListener {
	/**
	 * Maps an Android key code to the value passed to the key hooks. Digits, star and pound map to
	 * the character code of their symbol, e.g. KEYCODE_5 to 53.
	 */
	private static Map keyToAction = new HashMap();

	/**
	 * Together with numKeyToAction, holds each addMapping pair in both directions, e.g. -1 to 1
	 * and 1 to -1.
	 */
	private static Map actionToNumKey = new HashMap();

	private static Map numKeyToAction = new HashMap();

	static {
		addMapping(KeyEvent.KEYCODE_DPAD_CENTER, -5, 8);
		addMapping(KeyEvent.KEYCODE_DPAD_UP, -1, 1);
		addMapping(KeyEvent.KEYCODE_DPAD_DOWN, -2, 6);
		addMapping(KeyEvent.KEYCODE_DPAD_LEFT, -3, 2);
		addMapping(KeyEvent.KEYCODE_DPAD_RIGHT, -4, 5);
		addKey(KeyEvent.KEYCODE_0, 48);
		addMapping(KeyEvent.KEYCODE_1, 49, 9);
		addKey(KeyEvent.KEYCODE_2, 50);
		addMapping(KeyEvent.KEYCODE_3, 51, 10);
		addKey(KeyEvent.KEYCODE_4, 52);
		addKey(KeyEvent.KEYCODE_5, 53);
		addKey(KeyEvent.KEYCODE_6, 54);
		addMapping(KeyEvent.KEYCODE_7, 55, 11);
		addKey(KeyEvent.KEYCODE_8, 56);
		addMapping(KeyEvent.KEYCODE_9, 57, 12);
		addKey(KeyEvent.KEYCODE_STAR, 42);
		addKey(KeyEvent.KEYCODE_POUND, 35);
		addKey(KeyEvent.KEYCODE_BACK, -7);
	}

	/**
	 * Registers the key code and also records the value-number pairing both ways.
	 */
	private static void addMapping(int keyCode, int action, int numKey) {
		addKey(keyCode, action);
		actionToNumKey.put(new Integer(action), new Integer(numKey));
		numKeyToAction.put(new Integer(numKey), new Integer(action));
	}

	private static void addKey(int keyCode, int action) {
		keyToAction.put(new Integer(keyCode), new Integer(action));
	}

	private GameSurface surface;

	private AbsoluteLayout layout;

	private SurfaceHolder holder;

	private Graphics graphics;

	protected GameCanvas() {
	}

	/**
	 * suppressKeyEvents is not read, so both constructors do the same.
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
		this();
	}

	protected void pointerPressed(int x, int y) {
	}

	protected abstract void paint(Graphics g);

	@Override
	public void onShow(AppContext context) {
		// The surface and layout are made once and reused on later shows. Focus and the key
		// listener are set on every show so keys reach onKey again.
		if (surface == null) {
			surface = new GameSurface(this, context.getContext());
			holder = surface.getHolder();
			surface.setId(10000);
		}
		surface.setFocusable(true);
		surface.setFocusableInTouchMode(true);
		surface.requestFocus();
		surface.setOnKeyListener(this);
		if (layout == null) {
			layout = (AbsoluteLayout) AppContext.helper.inflate(R.layout.launch_yy);
			// The surface fills the parent at 0,0, and index 0 places it below the views of the
			// inflated layout.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
			layout.addView(surface, 0, params);
		}
	}

	protected void keyPressed(int keyCode) {
	}

	protected void pointerReleased(int x, int y) {
	}

	@Override
	public View getView() {
		return getLayout();
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerDragged(int x, int y) {
	}

	public void setFullScreenMode(boolean mode) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		System.out.println("onkey:"+keyCode);
		// Only events from this surface are handled. Mapped keys other than back are consumed;
		// e.g. a DPAD_LEFT press calls keyPressed(-3). Unmapped keys and back return false so the
		// system handles them.
		if (v == this.surface) {
			System.out.println("onkey2:"+keyCode);
			Integer action = (Integer) keyToAction
					.get(new Integer(keyCode));
			if (action != null && keyCode != KeyEvent.KEYCODE_BACK) {
				int act=action;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Auto-repeat downs are consumed but not forwarded, so a held key gives one
					// keyPressed and one keyReleased.
					if (event.getRepeatCount() == 0) {
						System.out.println("onkey press:"+keyCode);
						keyPressed(act);
					}else{
						System.out.println("onkey repeat:"+keyCode);
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP){
					System.out.println("onkey release:"+keyCode);
					keyReleased(act);
				}
				System.out.println("on key true");
				return true;
			}
		}
		System.out.println("on key false");
		return false;
	}

	public final void flushGraphics() {
	}

	/**
	 * repaint paints at once, so no repaint is ever pending here.
	 */
	public void serviceRepaints() {
	}

	/**
	 * onKey leaves the back key to the system, and the activity hands it on here.
	 */
	public void backKey(boolean pressed) {
		// Relies on the static table entry for KEYCODE_BACK.
		int act = ((Integer) keyToAction.get(new Integer(KeyEvent.KEYCODE_BACK))).intValue();
		if (pressed) {
			keyPressed(act);
		} else {
			keyReleased(act);
		}
	}

	public void repaint() {
		// Runs on the calling thread. Nothing is drawn while the activity is not running, before
		// onShow, or when lockCanvas returns null because the surface isn't ready.
		if (PipActivity.running && (holder != null)) {
			Canvas surfaceCanvas = holder.lockCanvas(null);
			if (surfaceCanvas == null) {
				return;
			}
			try {
				// Each locked canvas gets a new Graphics, so no clip or translation carries over
				// from the last frame.
				graphics = new Graphics(surfaceCanvas, null);
				paint(graphics);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				if(surfaceCanvas!=null){
					holder.unlockCanvasAndPost(surfaceCanvas);
				}
			}
		}
	}

	/**
	 * null until the first onShow.
	 */
	public AbsoluteLayout getLayout() {
		return this.layout;
	}
}
