/*
 * Launches PipActivity with small game_init scripts and observes the game through values those
 * scripts store with native 4097. The tests check that painting stops while the activity is paused
 * and starts again on resume, that the back key reaches a frame function, and that a short screen
 * is raised to 320 rows. The FrameSurfaceView shadow gives painting a bitmap to draw on, and each
 * launching test stops the activity in finally so the game thread ends before the next test.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import javax.midp.ui.Display;
import javax.midp.ui.GameCanvasTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameCanvasTest.FrameSurfaceView.class)
public class GameLifecycleTest {
    @Test
    public void pausedActivityStopsThePaintingUntilItResumes() throws Exception {
        // game_init counts in "paints" how often the canvas paints it (function 4).
        ModuleBuilder init = new ModuleBuilder(1);
        int paints = init.atom("paints");
        // Reads paints with 4099, adds 1 and stores the result back with 4097, so the value counts
        // calls of function 4.
        Code paint = new Code(0).push(paints).push(paints).call(4099, 1, true).push(1).add()
                .call(4097, 2, false).ret();
        ActivityController<PipActivity> activity = GameLaunch.created();
        // Sized to the activity's screen so that the shadowed surface has a bitmap to paint on.
        GameCanvasTest.FrameSurfaceView.screen = Bitmap.createBitmap(PipActivity.screenWidth,
                PipActivity.screenHeight, Bitmap.Config.ARGB_8888);
        GameLaunch.store("game_init", GameLaunch.module(init, new Code(0).push(1).call(12291, 1, false).ret(),
                null, null, null, paint));
        GameUtils.putInt("paints", 0);
        GameLaunch.started(activity);
        try {
            GameLaunch.until("a painted frame", 5000, () -> GameUtils.getInt("paints") > 0);
            activity.pause();
            // The 200 ms wait lets a frame already under way finish before the count is taken. The
            // count must then stay the same for 400 ms more.
            Thread.sleep(200);
            int paused = GameUtils.getInt("paints");
            Thread.sleep(400);
            assertEquals(paused, GameUtils.getInt("paints"));
            activity.resume();
            GameLaunch.until("painting again", 5000, () -> GameUtils.getInt("paints") > paused);
        } finally {
            GameLaunch.stop(activity);
        }
    }

    @Test
    public void backKeyReachesTheScripts() throws Exception {
        // game_init takes the back key's slot (10) each frame and notes it in "back".
        ModuleBuilder init = new ModuleBuilder(1);
        // When native 1 answers true for slot 10, the when block stores 1 in back.
        Code frame = new Code(0).push(10).push(1).call(1, 2, true)
                .when(new Code(0).push(init.atom("back")).push(1).call(4097, 2, false)).ret();
        ActivityController<PipActivity> activity = GameLaunch.created();
        GameLaunch.store("game_init", GameLaunch.module(init, new Code(0).push(1).call(12291, 1, false).ret(), frame));
        GameUtils.putInt("back", 0);
        GameLaunch.started(activity);
        try {
            // The key is dispatched only after the canvas layout has a parent.
            GameLaunch.until("the canvas shown", 5000, () -> SanguoCanvas.instance.getLayout() != null
                    && SanguoCanvas.instance.getLayout().getParent() != null);
            // A down event followed by an up event, the same pair a real press sends.
            activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            GameLaunch.until("the back key in a script", 5000, () -> GameUtils.getInt("back") == 1);
        } finally {
            GameLaunch.stop(activity);
        }
    }

    @Test
    public void aShortScreenRaisedToTheStandardHeightTakesTouchesWhereTheyFall() throws Exception {
        // a 240x260 device plays on a 240x320 area drawn from the origin
        GameLaunch.created();
        GameLaunch.store("game_init", GameLaunch.module(new ModuleBuilder(1)));
        // Set after created and before the canvas is built, which reads them.
        PipActivity.screenWidth = 240;
        PipActivity.screenHeight = 260;
        try {
            SanguoCanvas canvas = new SanguoCanvas(Display.getDisplay(SanguoMIDlet.instance));
            // 260 rows are fewer than 320, so the height is raised to 320.
            assertEquals(320, SanguoCanvas.screenHeight);
            canvas.pointerPressed(100, 100);
            // pressPos packs x into the low 15 bits and y above them, so 100 | 100 << 15 =
            // 3276900. y stays 100 because the play area starts at the origin.
            assertEquals(100 | 100 << 15, SanguoCanvas.pressPos);
        } finally {
            // Resets pressPos and drops the stored game_init, so later tests in the sandbox do not
            // meet them.
            SanguoCanvas.pressPos = Integer.MIN_VALUE;
            SanguoCanvas.requestManager.clearAll();
        }
    }
}
