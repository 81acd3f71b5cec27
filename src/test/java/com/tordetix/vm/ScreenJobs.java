package com.tordetix.vm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.util.GameUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.midp.ui.Display;
import javax.midp.ui.Graphics;

import org.robolectric.Robolectric;

/**
 * Shared setup of the screen job tests: the activity with the game canvas shown on it (the game
 * thread is not started), and script modules loaded through GameVm.
 */
public final class ScreenJobs {
    public static PipActivity activity;

    private ScreenJobs() {
    }

    /** The activity created, the canvas current and on screen, no script loaded, no world. */
    public static SanguoCanvas showCanvas() throws IOException {
        activity = Robolectric.buildActivity(PipActivity.class).create().get();
        // a first script that does nothing, so no game server is asked for; the shipped one is
        // put back for the tests that come after
        GameVmTest.store("game_init", GameVmTest.module(0));
        SanguoCanvas canvas = new SanguoCanvas(Display.getDisplay(SanguoMIDlet.instance));
        SanguoCanvas.resourceLoader.addResource("game_init.etf", 1, GameUtils.loadResource("game_init.etf"));
        SanguoCanvas.display.setCurrent(canvas);
        idle();
        GameVm.reset();
        GameVm.etfState = -1;
        leaveWorld();
        return canvas;
    }

    /** Stores a module whose functions 0..5 are the given ones (missing ones return at once). */
    public static void store(String name, ModuleBuilder module, ModuleBuilder.Code... functions) throws IOException {
        for (int i = 0; i < Math.max(6, functions.length); i++) {
            module.function(i < functions.length && functions[i] != null ? functions[i] : new ModuleBuilder.Code(0).ret());
        }
        GameVmTest.store(name, module);
    }

    /** Stores the module and loads it through GameVm (mode 0 or 1). */
    public static BeamVm run(String name, int mode, ModuleBuilder module, ModuleBuilder.Code... functions)
            throws IOException {
        store(name, module, functions);
        GameVm.load(name, (byte) mode, true);
        return GameVmTest.engine(name);
    }

    /** Stores a script whose GameCommand export keeps the command in global 0, its argument in global 1. */
    public static void recorder(String name, int id) throws IOException {
        store(name, new ModuleBuilder(id).export("GameCommand", 6), null, null, null, null, null, null,
                new ModuleBuilder.Code(0).local(1).setGlobal(0).local(2).setGlobal(1).ret());
    }

    /** The world and its screen as the game builds them, game_world and game_panel recording. */
    public static void world() throws IOException {
        recorder("game_world", 90);
        recorder("game_panel", 91);
        SanguoCanvas.world = new GameState();
    }

    /** Leaves no world behind for the tests that come after. */
    public static void leaveWorld() {
        GameState.reset();
        GameState.worldState = null;
        SanguoCanvas.world = null;
    }

    /** What the canvas paints, on a bitmap of the game area. */
    public static Bitmap paint() {
        Bitmap screen = Bitmap.createBitmap(SanguoCanvas.screenWidth, SanguoCanvas.screenHeight, Bitmap.Config.ARGB_8888);
        SanguoCanvas.instance.paint(new Graphics(screen));
        return screen;
    }

    /** Global register i of the script. */
    public static int global(BeamVm vm, int i) {
        return vm.xRegs[i];
    }

    /** The object global register i of the script refers to. */
    public static Object value(BeamVm vm, int i) {
        return vm.resolveValue(vm.xRegs[i]);
    }

    /** A PNG strip of frames w x h, one solid colour each, stored in the resource store. */
    public static byte[] png(String name, int w, int h, int... colors) {
        Bitmap strip = Bitmap.createBitmap(w * colors.length, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(strip);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * w, 0, (i + 1) * w, h, paint);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        strip.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        if (name != null) {
            SanguoCanvas.resourceLoader.addResource(name, 1, bytes.toByteArray());
        }
        return bytes.toByteArray();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view the activity shows. */
    public static View shown() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The first view under root of this class, or showing this text. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
