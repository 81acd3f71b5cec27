package com.tordetix.vm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;

import java.io.IOException;

import javax.midp.ui.Display;

import org.robolectric.Robolectric;

/**
 * Shared setup of the screen job tests: the activity with the game canvas shown on it (the game
 * thread is not started), and script modules loaded through GameVm.
 */
public final class ScreenJobs {
    public static PipActivity activity;

    private ScreenJobs() {
    }

    /** The activity created, the canvas current and on screen, no script loaded. */
    public static SanguoCanvas showCanvas() {
        activity = Robolectric.buildActivity(PipActivity.class).create().get();
        SanguoCanvas canvas = new SanguoCanvas(Display.getDisplay(SanguoMIDlet.instance));
        SanguoCanvas.display.setCurrent(canvas);
        idle();
        GameVm.reset();
        GameVm.etfState = -1;
        return canvas;
    }

    /** Loads a module whose functions 0..5 are the given ones (missing ones return at once). */
    public static BeamVm run(String name, int mode, ModuleBuilder module, ModuleBuilder.Code... functions)
            throws IOException {
        for (int i = 0; i < Math.max(6, functions.length); i++) {
            module.function(i < functions.length && functions[i] != null ? functions[i] : new ModuleBuilder.Code(0).ret());
        }
        GameVmTest.store(name, module);
        GameVm.load(name, (byte) mode, true);
        return GameVmTest.engine(name);
    }

    /** Global register i of the script. */
    public static int global(BeamVm vm, int i) {
        return vm.xRegs[i];
    }

    /** The object global register i of the script refers to. */
    public static Object value(BeamVm vm, int i) {
        return vm.resolveValue(vm.xRegs[i]);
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
