/*
 * Entry point for the MIDlet. The first startApp starts the request manager, builds the canvas on
 * the display, hands both to NetworkTask and runs the canvas on a new game thread. destroyApp
 * releases the network connection. The static destroyGame also clears NetworkTask.disabled,
 * notifies the platform and drops the static instance.
 */
package com.tordetix.sanguo;

import com.tordetix.util.NetworkTask;
import javax.midp.app.AppContext;
import javax.midp.ui.Display;

public class SanguoMIDlet extends AppContext {

    SanguoCanvas gameView;
    public static Display display;
    public static Thread gameThread;
    public static SanguoMIDlet instance;
    public static boolean started;

    public SanguoMIDlet() {
        // The static instance lets destroyGame reach this MIDlet; it is null once destroyGame has
        // run.
        instance = this;
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void startApp() {
        // The started flag stops a second resume from building another canvas and game thread.
        // destroyApp clears it again.
        if (!started) {
            started = true;
            SanguoCanvas.requestManager.start();
            display = Display.getDisplay(this);
            gameView = new SanguoCanvas(display);
            NetworkTask.setup(display, gameView);
            display.setCurrent(gameView);
            // Passing the canvas to Thread requires it to be Runnable; its run method is the game
            // loop's thread.
            gameThread = new Thread(gameView);
            gameThread.start();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        started = false;
        NetworkTask.releaseConnection();
    }

    public static void destroyGame() {
        // On a second call the flag is still set, then the null instance throws; the exception is
        // printed and swallowed.
        try {
            NetworkTask.disabled = false;
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
