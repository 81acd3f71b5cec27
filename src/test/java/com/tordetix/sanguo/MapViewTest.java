package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Map view: the canvas paints the tiles, the scenery (the rock, the two-step torch), a script's
 * animated sprite, the actors sorted by y with overlays above them, and the minimap; the camera
 * follows the hero and stays on the map. The camera sits at 50,40, so screen = map - (50,40).
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    private static final int MAGENTA = 0xffff00ff, CYAN = 0xff00ffff, WHITE = 0xffffffff;

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    private static void dress(int id, int x, int y, int color, int timeScale) throws Exception {
        WorldFixture.unit(1, id, x, y).addAnimation(WorldFixture.look(color), 0, timeScale);
    }

    @Test
    public void paintsTilesSceneryAnimationsSortedActorsOverlaysAndMinimap() throws Exception {
        WorldFixture.start();
        // the lower of two overlapping actors is drawn over the upper one, unless that one's look is
        // an overlay on top (time scale 3)
        dress(501, 200, 150, MAGENTA, 1);
        dress(502, 205, 156, CYAN, 1);
        dress(503, 260, 150, WHITE, 3);
        dress(504, 265, 156, MAGENTA, 1);
        GameUtils.putValue("t_anim", MapRenderer.sharedTiles);
        WorldFixture.script(module -> new Code(0).push(1).call(21795, 1, false)
                .push(module.atom("t_anim")).call(4101, 1, true).push(0).push(1).push(400).push(250).push(0).push(0)
                .call(24692, 7, false));
        WorldFixture.frames(2);
        Bitmap screen = WorldFixture.paint();
        int torchStep = GameState.currentMap.secondTable[3][0];

        assertEquals(WorldFixture.GRASS, screen.getPixel(10, 300));
        assertEquals(WorldFixture.ROCK, screen.getPixel(57, 167));
        assertEquals(WorldFixture.ROCK, screen.getPixel(20, 27));
        assertEquals(WorldFixture.ROCK, screen.getPixel(358, 218));
        assertEquals(WorldFixture.HERO, screen.getPixel(240, 155));
        assertEquals(CYAN, screen.getPixel(152, 106));
        assertEquals(WHITE, screen.getPixel(212, 106));
        // the minimap: wall (red) in column 10, grass (green), the hero's dot
        assertEquals(0xffff0000, screen.getPixel(458, 12));
        assertEquals(0xff00ff00, screen.getPixel(450, 14));
        assertEquals(0xff0000ff, screen.getPixel(457, 18));
        WorldFixture.canvas.paint(new javax.midp.ui.Graphics(screen));
        assertNotEquals("the torch steps each frame", torchStep, GameState.currentMap.secondTable[3][0]);
    }

    @Test
    public void cameraFollowsTheHeroAndStaysOnTheMap() throws Exception {
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        WorldFixture.waitFor("the camera on the hero", () -> GameState.cameraX == 50 && GameState.cameraY == 40);

        hero.setPosition(630, 470);
        WorldFixture.waitFor("the camera at the far corner", () -> GameState.cameraX == 160 && GameState.cameraY == 160);
        hero.setPosition(10, 10);
        WorldFixture.waitFor("the camera at the near corner", () -> GameState.cameraX == 0 && GameState.cameraY == 0);
    }
}
