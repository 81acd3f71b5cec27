/*
 * SurfaceView that turns touch events into the owning GameCanvas's pointer hooks, rounding
 * coordinates to whole pixels (10.5 becomes 11). The pressed flag makes presses and releases
 * alternate, and drags are reported only between them.
 */
package javax.midp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

class GameSurface extends SurfaceView {

	private final GameCanvas gameCanvas;

	private boolean pressed;

	public GameSurface(GameCanvas gameCanvas,Context context) {
		super(context);
		this.gameCanvas = gameCanvas;
		setFocusable(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Only requests a redraw. Drawing itself comes from GameCanvas.repaint.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidate();
	}

	/**
	 * Every touch event is consumed, including ones that call no hook. A second down with no up
	 * before it is ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!pressed) {
				gameCanvas.pointerPressed(Math.round(me.getX()), Math
						.round(me.getY()));
				pressed = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				gameCanvas.pointerReleased(Math.round(me.getX()), Math
						.round(me.getY()));
				pressed = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressed) {
				gameCanvas.pointerDragged(Math.round(me.getX()),
						Math.round(me.getY()));
			}
			break;
		default:
			// ignore default case
		}
		return true;
	}

}
