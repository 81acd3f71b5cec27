/*
 * Plays a centred logo animation that is loaded from LOGO_RES_CTN. The constructor registers the
 * instance and starts a thread that repaints GameMain about every 20 ms, and each paint call moves
 * the animation on by one frame. close waits until enough frames have been painted, then clears
 * the instance, which ends the repaint loop, and frees the "logo" texture pool.
 */
package com.tordetix.android;

import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.common.Utilities;
import com.tordetix.mango.animate.PipAnimateSet;
import com.tordetix.sanguo.GameMain;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class LogoCanvas implements Runnable {
	public static final String LOGO_RES_PIP = "piplogo_512.pip";
	public static final String LOGO_RES_CTN = "piplogo_512.ctn";

	public static LogoCanvas instance;

	/**
	 * Starts at -5, so the first four paint calls draw nothing. The fifth call brings it to 0 and
	 * draws frame 0.
	 */
	protected int tick = -5;
	protected boolean active;
	protected PipAnimateSet animate;

	public LogoCanvas() {
		super();
		LogoCanvas.instance = this;
		active = true;

		// If loading fails, animate stays null and paint only advances tick.
		try {
			animate = new PipAnimateSet(LogoCanvas.LOGO_RES_CTN);
		} catch (Exception e) {
		}
		
		new Thread(this).start();
	}

	public void run() {
		while (LogoCanvas.instance == this) {
			try {
				if (GameMain.instance != null) {
					GameMain.instance.repaint();
					GameMain.instance.serviceRepaints();
				}
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
	}

	public void close() {
		// Returns only after paint has pushed tick to 200, checking every 40 ms, so close blocks
		// unless something keeps calling paint.
		while (tick < 200) {
			try {
				Thread.sleep(40);
			} catch (Exception e) {
			}
		}

		active = false;
		LogoCanvas.instance = null;
		
		GLTextureManager.clearDynamicPool("logo");
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		try {
			tick++;
			if (animate != null) {
				int len = animate.getAnimateLength(0);

				if (tick >= 0) {
					int i = tick;
					// Past the end, the last frame stays on screen: with 30 frames, tick 45 draws
					// frame 29.
					if (tick >= len) {
						i = len - 1;
					}

					animate.drawAnimateFrame(g, 0, i, GLGraphics.screenWidth / 2, GLGraphics.screenHeight / 2);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public byte[] loadLocalResource(String resName) {
		byte[] result = null;
		InputStream res = null;
		try {
			// Reads from the classpath under /AndroidLarge/. On any failure the error is printed
			// and null is returned.
			res = PipActivity.DEFAULT_ACTIVITY.getClass().getResourceAsStream("/AndroidLarge/" + resName);
			result = Utilities.getBytesFromInput(res);
		} catch (Exception e) {
			System.out.println("load local resource error : " + resName);
			e.printStackTrace();
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (Exception err) {
				}
			}
		}
		return result;
	}

}
