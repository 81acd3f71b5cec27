package com.tordetix.sanguo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.net.PacketBuffer;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.FileOutputStream;

import javax.midp.app.AppContext;
import javax.midp.ui.GameCanvasTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.game.GameServer;

/**
 * The README's start: starts the game server's stand-in with the packets of
 * stubs/servers/java/stubs/game/start.packets, launches PipActivity under Robolectric with the
 * shipped game_init, lets the game thread run for a few seconds, switches the game's debug overlay
 * on with its key sequence, writes what SanguoCanvas painted last to target/start.png and prints
 * what the stand-in received. A probe script (made here, not shipped) shows a packet of the
 * stand-in reaching the scripts. Run it with:
 * mvn -B -q test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameCanvasTest.FrameSurfaceView.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start("stubs/servers/java/stubs/game/start.packets");
        AppContext.settings().setProperty("Game-Server", server.address());
        say("game server stand-in at " + server.address());

        ActivityController<PipActivity> activity = GameLaunch.created();
        GameCanvasTest.FrameSurfaceView.screen = Bitmap.createBitmap(PipActivity.screenWidth,
                PipActivity.screenHeight, Bitmap.Config.ARGB_8888);
        // The probe's packet function keeps each packet's type, int and text in values.
        ModuleBuilder probe = new ModuleBuilder(9);
        Code packet = new Code(0).call(137, 0, true).setGlobal(0)
                .push(probe.atom("probeType")).global(0).call(114, 1, true).call(4097, 2, false)
                .push(probe.atom("probeInt")).global(0).call(116, 1, true).call(4097, 2, false)
                .push(probe.atom("probeText")).global(0).call(120, 1, true).call(4102, 2, false).ret();
        GameLaunch.store("probe", GameLaunch.module(probe, null, null, packet));
        GameVm.load("probe", (byte) 0, true);

        GameLaunch.started(activity);
        say("PipActivity " + PipActivity.screenWidth + "x" + PipActivity.screenHeight
                + ", SanguoMIDlet started: " + SanguoMIDlet.started);
        run(20);
        say("SanguoCanvas shown: " + (SanguoMIDlet.display.getCurrent() == SanguoCanvas.instance)
                + ", scripts " + GameVm.getSessions().size() + " (game_init "
                + (GameVm.getByName("game_init") != null) + "), world held: " + SanguoCanvas.paused
                + ", connection: " + (NetworkTask.activeConnection != null)
                + ", server clock from the ping's answer: " + NetworkTask.syncBase);
        say("packet " + GameUtils.getInt("probeType") + " reached the probe script: int "
                + GameUtils.getInt("probeInt") + ", text \"" + GameUtils.getValue("probeText") + "\"");

        View surface = SanguoCanvas.instance.getView().findViewById(10000);
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2}) {
            surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        run(20);
        say("debug overlay: " + SanguoCanvas.showDebug + ", frames so far " + SanguoCanvas.frameCounter);

        GameLaunch.stop(activity);
        FileOutputStream png = new FileOutputStream("target/start.png");
        GameCanvasTest.FrameSurfaceView.screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        say("last frame written to target/start.png");
        for (byte[] body : server.received()) {
            say("stand-in received packet " + new PacketBuffer(body).msgType + " (" + body.length + " bytes)");
        }
        server.close();
    }

    /** Lets the game thread run for frames of 80 ms, running what it posts to the main thread. */
    private static void run(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            Thread.sleep(80);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void say(String line) {
        System.out.println("[StartGame] " + line);
    }
}
