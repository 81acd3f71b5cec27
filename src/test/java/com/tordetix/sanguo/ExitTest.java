package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tordetix.android.PortTestRunner;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Exits: the hero walks onto the exit, the exit's command (10140) reaches its script, which gives
 * the spawn on map 1 and asks for the map package and the map load (requests 6 and 7).
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    @Test
    public void walkingOntoTheExitLoadsTheNextMapWithTheHeroAtItsSpawn() throws Exception {
        // the exit script puts its exit where the map says (10005) and leads to map 1 (10140)
        WorldFixture.reactions.put("game_exit", (module, code) -> code
                .local(1).push(10005).equal().when(new Code(0).local(0)
                        .local(2).push(0).element().local(2).push(1).element().call(20531, 3, false))
                .local(1).push(10140).equal().when(new Code(0)
                        .push(1).push(2).push(100).push(120).call(21776, 4, false)
                        .push(6).push(module.atom("t_map")).call(4870, 2, false).push(7).push(0).call(4870, 2, false)));
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        ExitButton exit = (ExitButton) GameState.exitButtons.elementAt(0);
        assertEquals(230, exit.body.getY());

        // a script walks the hero down through the exit (native 20551)
        WorldFixture.script(module -> new Code(0).call(184, 0, true).push(0).push(290).push(250).push(-1).push(0).push(0)
                .call(20551, 7, false));
        WorldFixture.waitFor("the exit's command", () -> WorldFixture.last("game_exit", 10140) != null);
        WorldFixture.waitFor("map 1", () -> GameState.currentMap.version == WorldFixture.MAP1 && GameState.mapView != null);

        assertSame(exit, WorldFixture.last("game_exit", 10140)[1]);
        assertEquals("Field", SanguoCanvas.world.getMapTitle());
        assertSame(GameState.currentMap, GameState.mapView.mapData);
        assertEquals(WorldFixture.MAP1, hero.body.getTargetIndex());
        assertEquals(100, hero.body.getX());
        assertEquals(120, hero.body.getY());
        assertEquals(2, hero.body.getDirection());
        assertEquals(0, GameState.exitButtons.size());
    }
}
