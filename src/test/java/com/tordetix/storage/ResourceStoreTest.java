/*
 * Runs the game against a stub server to check how scripts and resources reach the local store. A
 * script that is missing at startup is requested over the network, assembled from chunks, run, and
 * kept in the record stores, so a restart needs no second request. Separate tests feed a
 * ResourceLoader chunks out of order and watch its progress. Another drives a RequestManager
 * through requests that fail before a later one completes.
 */
package com.tordetix.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.GameInit;
import com.tordetix.sanguo.GameLaunch;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.util.Arrays;
import java.util.List;

import javax.midp.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubs.game.GameServer;

@RunWith(PortTestRunner.class)
public class ResourceStoreTest {
    @Test
    public void missingScriptArrivesInChunksAndIsKeptAcrossARestart() throws Exception {
        GameServer server = GameServer.start(null);
        // The game connects to whatever address the Game-Server setting names, so the setting
        // points at the stub before the activity is created and started.
        AppContext.settings().setProperty("Game-Server", server.address());
        ActivityController<PipActivity> activity = GameLaunch.created();
        // game_world asks the server for a missing script (LoadEtfStart) with packet 2003.
        ModuleBuilder world = new ModuleBuilder(2);
        Code ask = new Code(0).push(2003).push(0).call(113, 2, true).setGlobal(0)
                .global(0).local(0).call(123, 2, false).global(0).call(136, 1, false).ret();
        GameLaunch.store("game_world", GameLaunch.module(world, null, null, null, null, null, null, ask)
                .export("LoadEtfStart", 6));
        // game_init counts its runs in "inits", loads game_world, connects, waits for the
        // connection (8193) and loads t_later; it hands packets 189 to the resource store.
        // t_later counts its runs in "later".
        ModuleBuilder init = new ModuleBuilder(1);
        // 8193 holds game_init until the connection is up, and only then loads t_later. The test
        // builds t_later but never stores it, so loading it is what makes game_world send packet
        // 2003 with the script's name.
        Code start = GameLaunch.connect(init, count(init, "inits").push(init.atom("game_world"))
                .call(4608, 1, false)).call(8193, 0, false)
                .push(init.atom("t_later")).push(1).call(4362, 2, false).ret();
        Code resources = new Code(0).call(137, 0, true).setGlobal(0)
                .global(0).call(114, 1, true).push(189).equal()
                .when(new Code(0).global(0).call(12289, 1, false)).ret();
        GameLaunch.store("game_init", GameLaunch.module(init, start, null, resources));
        ModuleBuilder later = new ModuleBuilder(3);
        GameLaunch.module(later, count(later, "later").ret());
        // Both counters start at zero, so the waits and asserts below count only this test's runs.
        GameUtils.putInt("inits", 0);
        GameUtils.putInt("later", 0);
        GameLaunch.started(activity);
        try {
            // Waits up to 5 s for the 2003 packet and reads the requested name. That name is
            // served as name.etf at version 1, in chunks sized by the 40 passed to the stub, so
            // the store has to join several packets before t_later can load.
            String name = new PacketBuffer(server.await(2003, 5000)).readString();
            for (byte[] chunk : GameServer.resource(name + ".etf", 1, later.etf(), 40)) {
                server.send(chunk);
            }
            GameLaunch.until("t_later run", 5000, () -> GameUtils.getInt("later") == 1);

            // A restart (native 12293) writes what arrived to the record stores, and game_init
            // finds t_later there.
            SanguoCanvas.setPhase(2);
            // After the restart, t_later has run twice (later == 2) and game_init once per start
            // (inits == 2). A single 2003 packet across both starts shows the second start found
            // t_later in the record stores and did not ask again.
            GameLaunch.until("the restart", 5000, () -> GameUtils.getInt("later") == 2);
            assertEquals(2, GameUtils.getInt("inits"));
            assertEquals(1, count(server.received(), 2003));
            // A stale or missing resource comes from the classpath: the shipped game_init.
            ResourceLoader store = new ResourceLoader();
            store.start();
            store.deleteResource("game_init.etf");
            assertArrayEquals(GameInit.module().build(), GameUtils.gunzip(store.loadBytes("game_init.etf")));
            assertNull(store.loadBytes("t_none.etf"));
        } finally {
            GameLaunch.stop(activity);
            server.close();
        }
    }

    /** Adds 1 to the value key. */
    private static Code count(ModuleBuilder module, String key) {
        // One atom is pushed twice, as the key for 4097 and for 4099. 4099 reads the stored value,
        // add brings it to value + 1, and 4097 writes it back under the key. For example "inits"
        // goes 0 to 1 on the first start and 1 to 2 after the restart.
        int atom = module.atom(key);
        return new Code(0).push(atom).push(atom).call(4099, 1, true).push(1).add().call(4097, 2, false);
    }

    /**
     * Counts the bodies whose packet type equals type; the first test uses it to check that only
     * one 2003 request reached the server.
     */
    private static int count(List<byte[]> bodies, int type) {
        int found = 0;
        for (byte[] body : bodies) {
            found += GameServer.type(body) == type ? 1 : 0;
        }
        return found;
    }

    @Test
    public void chunksAssembleInAnyOrder() {
        ResourceLoader store = new ResourceLoader();
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // The last two arguments are the total size 10 and the chunk's offset. After bytes 6 to 9
        // and 0 to 2 arrive, 7 of 10 bytes are present, so progress is 70. The middle three bring
        // it to 100, and loadBytes returns the bytes in offset order.
        store.addResource("t_parts.bin", 1, Arrays.copyOfRange(data, 6, 10), 10, 6);
        store.addResource("t_parts.bin", 1, Arrays.copyOfRange(data, 0, 3), 10, 0);
        assertEquals(70, store.getProgress());
        store.addResource("t_parts.bin", 1, Arrays.copyOfRange(data, 3, 6), 10, 3);
        assertEquals(100, store.getProgress());
        assertArrayEquals(data, store.loadBytes("t_parts.bin"));
    }

    @Test
    public void failedRequestsCompleteAndLaterOnesAreServed() throws Exception {
        // A role request with no stored role message, then a map package that cannot be read.
        GameState.pendingBytes = new byte[] {1, 2, 3};
        // The global started flag is saved and forced on for the RequestManager, then restored in
        // finally so later tests see its old value.
        boolean started = SanguoMIDlet.started;
        SanguoMIDlet.started = true;
        RequestManager requests = new RequestManager();
        try {
            int role = requests.addRequest((byte) 5, null, null);
            int map = requests.addRequest((byte) 6, null, null);
            int load = requests.addRequest((byte) 0, "t_none.etf", null);
            // Only the load is awaited. The role and map requests, queued before it, must already
            // be done by then, so a failing request still completes. The null pendingBytes shows
            // the unreadable map package was dropped.
            GameLaunch.until("the load", 5000, () -> requests.isDone(load));
            assertTrue(requests.isDone(role));
            assertTrue(requests.isDone(map));
            assertNull(GameState.pendingBytes);
        } finally {
            SanguoMIDlet.started = started;
        }
    }
}
