package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Ping and the debug overlay: the game pings the server (101), the reply (102) sets the clock and
 * the latency level; the debug key sequence turns on the overlay, which shows the level among its
 * rows.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PingAndDebugOverlayTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    /** Whether overlay row n (counted up from the bottom, text centred on its y) holds white text. */
    private static boolean rowShown(Bitmap screen, int row) {
        int middle = 320 - NetworkTask.fontHeight * row;
        for (int y = middle - NetworkTask.fontHeight / 2; y < middle + NetworkTask.fontHeight / 2; y++) {
            for (int x = 10; x < 60; x++) {
                if (screen.getPixel(x, y) == 0xffffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pingReplySetsTheLatencyLevelThatTheDebugSequenceShows() throws Exception {
        Stats.latencyLevel = 3;
        WorldFixture.start();

        assertNotNull(WorldFixture.server.await(101, 3000));
        WorldFixture.waitFor("the reply", () -> Stats.latencyLevel == 0);
        assertTrue(NetworkTask.syncBase > 0);
        int[] sequence = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2};
        for (int key : sequence) {
            WorldFixture.key(key, true);
            WorldFixture.key(key, false);
        }
        Bitmap screen = WorldFixture.paint();

        assertTrue(SanguoCanvas.showDebug);
        assertEquals(1, ((Integer) GameUtils.getValue("varDebugModel")).intValue());
        assertTrue("the latency row", rowShown(screen, 7));
        assertTrue("the actor count row", rowShown(screen, 5));
    }
}
