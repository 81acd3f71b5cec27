/*
 * Checks Hud, which ties a hud script to GameState. setUp stores game_world, game_panel and hud7
 * and creates the GameState that sendPacket goes through. Hud.getHandle(7, true) then yields the
 * hud whose savedRegisters hold hud7's globals.
 */
package com.tordetix.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.GameState;
import com.tordetix.util.GameUtils;

import javax.midp.app.AppContext;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PortTestRunner.class)
public class HudTest {

    @Before
    public void setUp() throws IOException {
        AppContext.context = RuntimeEnvironment.getApplication();
        GameVm.reset();
        GameVm.etfState = -1;
        GameVmTest.store("game_world", GameVmTest.module(11));
        GameVmTest.store("game_panel", GameVmTest.module(12));
        // init counts its loads in global 0; function 2 keeps the channel in global 4, the data's
        // length in global 8 and reports the first value through native 16387.
        GameVmTest.store("hud7", GameVmTest.module(13, GameVmTest.count(0), null,
                new ModuleBuilder.Code(0).local(0).setGlobal(4).local(4).call(194, 1, true).setGlobal(8)
                        .local(1).call(16387, 1, false).ret()));
        new GameState();
    }

    /**
     * GameState's static state is cleared so later tests start without a world.
     */
    @After
    public void tearDown() {
        GameState.reset();
        GameState.worldState = null;
    }

    @Test
    public void gameStateChannelsReachTheModule() {
        Hud hud = Hud.getHandle(7, true);

        // Channel 3, first value 11 and two data bytes reach function 2: readInt at 4 and 8 gives
        // 3 and the length 2, and 11 comes back through getHudValue(7).
        assertEquals(1, GameState.instance.sendPacket(3, 11, 22, 33, new byte[] {9, 9}));

        assertEquals(3, GameUtils.readInt(hud.savedRegisters, 4));
        assertEquals(2, GameUtils.readInt(hud.savedRegisters, 8));
        assertEquals(11, GameState.instance.getHudValue(7));
    }

    @Test
    public void registersAreStoredWhenTheWorldGoesAndRestoredOnLoad() {
        assertEquals(1, GameUtils.readInt(Hud.getHandle(7, true).savedRegisters, 0));

        // Dropping every module and running Hud.update releases the hud; reloading it runs init
        // again from the restored count 1, giving 2.
        GameVm.reset();
        Hud.update();

        assertNull(Hud.getHandle(7, false));
        assertEquals(2, GameUtils.readInt(Hud.getHandle(7, true).savedRegisters, 0));
    }
}
