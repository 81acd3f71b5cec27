/*
 * Runs the game against a local GameServer. The launched game_init connects through the
 * Game-Server setting and answers a packet; closing the server must then reach game_world's
 * DisConnected export and clear the active connection.
 */
package com.tordetix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.GameLaunch;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import javax.midp.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import stubs.game.GameServer;

@RunWith(PortTestRunner.class)
public class ServerConnectionTest {
    @Test
    public void scriptAnswersAServerPacketAndHearsTheDisconnect() throws Exception {
        GameServer server = GameServer.start(null);
        // Set before launch, because game_init reads the setting when it connects.
        AppContext.settings().setProperty("Game-Server", server.address());
        ActivityController<PipActivity> activity = GameLaunch.created();
        // game_world notes DisConnected in the value "disconnected".
        ModuleBuilder world = new ModuleBuilder(2);
        Code disconnected = new Code(0).push(world.atom("disconnected")).push(1).call(4097, 2, false).ret();
        // Six empty functions put disconnected at index 6, the number the export names.
        GameLaunch.store("game_world", GameLaunch.module(world, null, null, null, null, null, null,
                disconnected).export("DisConnected", 6));
        // game_init loads game_world and connects; its packet function answers each packet with
        // 2002 carrying the packet's int plus 1.
        ModuleBuilder init = new ModuleBuilder(1);
        Code start = GameLaunch.connect(init, new Code(0).push(init.atom("game_world")).call(4608, 1, false)).ret();
        Code answer = new Code(0).call(137, 0, true).setGlobal(0)
                .push(2002).push(0).call(113, 2, true).setGlobal(1)
                .global(1).global(0).call(116, 1, true).push(1).add().call(121, 2, false)
                .global(1).call(136, 1, false).ret();
        // start becomes function 0 and answer becomes function 2.
        GameLaunch.store("game_init", GameLaunch.module(init, start, null, answer));
        // Reset first, because the shared sandbox may keep a value that an earlier run stored.
        GameUtils.putInt("disconnected", 0);
        GameLaunch.started(activity);
        try {
            // The client's packet 101 shows that the connection is up before the server sends 2001
            // carrying 41; the answer must carry 42.
            server.await(101, 5000);
            server.send(GameServer.packet(2001, 41));
            assertEquals(42, new PacketBuffer(server.await(2002, 5000)).readInt());

            server.close();
            // Closing the server ends the connection. until keeps the main looper running so that
            // the disconnect reaches the script.
            GameLaunch.until("DisConnected", 5000, () -> GameUtils.getInt("disconnected") == 1);
            assertNull(NetworkTask.activeConnection);
        } finally {
            GameLaunch.stop(activity);
        }
    }
}
