package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tordetix.android.PortTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * World set-up: the set-up script asks for requests 4 to 7 (WorldFixture.start); the world, the
 * hero from "game_role_create", the map package's map 0 and its renderer with the colour data
 * come out, the hero at the spawn the script gave.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldSetupTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    @Test
    public void scriptRequestsBuildTheWorldAndPlaceTheHero() throws Exception {
        WorldFixture.start();

        assertNotNull(SanguoCanvas.world);
        PlayerRole hero = GameState.hero;
        assertEquals("Hero", hero.getName());
        assertEquals(WorldFixture.HERO_ID, hero.getSlot());
        assertEquals(hero, GameState.getObjectById(WorldFixture.HERO_ID));
        assertEquals(WorldFixture.MAP0, GameState.currentMap.version);
        assertEquals(WorldFixture.MAP0, hero.body.getTargetIndex());
        assertEquals(290, hero.body.getX());
        assertEquals(200, hero.body.getY());
        assertEquals("Town", SanguoCanvas.world.getMapTitle());
        assertEquals(GameState.currentMap, GameState.mapView.mapData);
        // 40x30 tiles at 50 percent, plus the border
        assertEquals(24, GameState.mapView.getMinimapSize()[0]);
        assertEquals(1, GameState.exitButtons.size());
        // the role's two ints went to its script as an event
        assertEquals(hero, WorldFixture.last("game_role", 10050)[1]);
        assertEquals(2, ((int[]) WorldFixture.last("game_role", 10050)[0])[1]);
    }
}
