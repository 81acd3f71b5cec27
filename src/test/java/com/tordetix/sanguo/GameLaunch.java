package com.tordetix.sanguo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordetix.android.PipActivity;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test steps around a game run under Robolectric: the launcher activity started and stopped as
 * the system does it, script modules put in the resource store, waits that keep the main looper
 * running. Tests share one sandbox, so created() drops the scripts an earlier test left.
 */
public class GameLaunch {
    /** PipActivity created (not yet resumed, so the game has not started). */
    public static ActivityController<PipActivity> created() throws InterruptedException {
        // a game an earlier test left running or exiting ends first
        SanguoMIDlet.started = false;
        if (SanguoMIDlet.gameThread != null) {
            SanguoMIDlet.gameThread.join(5000);
        }
        NetworkTask.disabled = false;
        GameVm.reset();
        GameVm.etfState = -1;
        return Robolectric.buildActivity(PipActivity.class).create();
    }

    /** Resumed: SanguoMIDlet starts the canvas, the connection task and the game thread. */
    public static ActivityController<PipActivity> started(ActivityController<PipActivity> activity) {
        return activity.start().resume().visible();
    }

    /** Destroyed, and the game thread has ended. What the test stored goes from the resource
     * store's memory (into this test's record stores), so later tests do not meet it. */
    public static void stop(ActivityController<PipActivity> activity) throws InterruptedException {
        activity.pause().stop().destroy();
        SanguoMIDlet.gameThread.join(5000);
        SanguoCanvas.requestManager.clearAll();
    }

    /** The module with functions 0..5 the given ones; the missing ones return at once. */
    public static ModuleBuilder module(ModuleBuilder module, Code... functions) {
        for (int i = 0; i < Math.max(6, functions.length); i++) {
            module.function(i < functions.length && functions[i] != null ? functions[i] : new Code(0).ret());
        }
        return module;
    }

    /** Appends what the shipped game_init does: connect to the server the setting Game-Server
     * names and hold the world's update until a script asks for the world. */
    public static Code connect(ModuleBuilder module, Code code) {
        return code.push(module.atom("Game-Server")).call(4105, 1, true).call(8216, 1, false)
                .push(1).call(12291, 1, false);
    }

    /** The module as the server's resource name.etf, which the resource store hands out first. */
    public static void store(String name, ModuleBuilder module) throws IOException {
        SanguoCanvas.resourceLoader.addResource(name + ".etf", 1, module.etf());
    }

    /** Waits up to ms for the condition, running what the game posts to the main looper. */
    public static void until(String what, long ms, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.call();) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + ms + " ms for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
