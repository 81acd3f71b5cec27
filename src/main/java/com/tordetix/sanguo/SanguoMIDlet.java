package com.tordetix.sanguo;

import com.tordetix.util.NetworkTask;
import javax.midp.ui.k;

public class SanguoMIDlet extends javax.a.c.a {

    SanguoCanvas gameView;
    public static k display;
    public static Thread gameThread;
    public static SanguoMIDlet instance;
    public static boolean started;

    public SanguoMIDlet() {
        instance = this;
    }

    @Override
    protected void b() {
    }

    @Override
    protected void a() {
        // The started flag stops a second resume from building another canvas and game thread.
        // a(boolean) clears it again.
        if (!started) {
            started = true;
            display = k.a(this);
            gameView = new SanguoCanvas(display);
            // NetworkTask gets the display and canvas before the canvas is shown and its thread
            // starts.
            NetworkTask.setup(display, gameView);
            display.a(gameView);
            gameThread = new Thread(gameView);
            gameThread.start();
        }
    }

    @Override
    public void a(boolean unconditional) {
        started = false;
        NetworkTask.releaseConnection();
    }

    public static void destroyGame() {
        try {
            NetworkTask.disabled = false;
            instance.a(true);
            instance.g();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
