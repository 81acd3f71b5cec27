/*
 * Launches the activity against a stub game server and checks that the game_init loaded from the
 * classpath connects, pings with message 101, has its answer set NetworkTask.syncBase and leaves
 * the world paused. Static state that earlier tests leave behind is reset between creating and
 * starting the activity, because starting is what runs the script. Stopping the activity and
 * closing the server sit in finally, and the connection must be gone afterwards.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;

import javax.midp.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubs.game.GameServer;

@RunWith(PortTestRunner.class)
public class GameStartTest {
    @Test
    public void launcherRunsTheShippedGameInitWhichConnectsToTheServer() throws Exception {
        GameServer server = GameServer.start(null);
        AppContext.settings().setProperty("Game-Server", server.address());
        ActivityController<PipActivity> activity = GameLaunch.created();
        // Scripts earlier tests stored go, so game_init comes from the classpath.
        SanguoCanvas.requestManager.clearAll();
        SanguoCanvas.resourceLoader.clear();
        // Cleared here so that the paused check below can only pass if the script set it.
        SanguoCanvas.paused = false;
        // Zeroed so the wait below passes only on this run's ping answer.
        NetworkTask.syncBase = 0;
        GameLaunch.started(activity);
        try {
            assertSame(SanguoCanvas.instance, SanguoMIDlet.display.getCurrent());
            // The first frame pings once the connection is there; the answer sets the clock.
            assertNotNull(server.await(101, 5000));
            GameLaunch.until("ping answer", 5000, () -> NetworkTask.syncBase > 0);
            assertTrue("the world waits until a script asks for it", SanguoCanvas.paused);
            assertArrayEquals(GameInit.module().build(),
                    GameUtils.gunzip(GameUtils.loadResource("game_init.etf")));
        } finally {
            GameLaunch.stop(activity);
            server.close();
        }
        assertNull("the connection goes with the activity", NetworkTask.activeConnection);
    }
}
