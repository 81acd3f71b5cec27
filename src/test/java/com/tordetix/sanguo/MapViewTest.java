package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.map.Animation;
import com.tordetix.map.LcgRandom;
import com.tordetix.map.Loader;
import com.tordetix.map.MapActor;
import com.tordetix.map.ResourceCache;
import com.tordetix.map.WeightedSelector;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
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

    @Test
    public void labelsOfLayoutModeTwoAndTextsOfHeightTwoStayBehindTheBubbles() throws Exception {
        WorldFixture.start();
        MapActor labelled = WorldFixture.unit(1, 505, 150, 100).body;
        labelled.setDrawLabels(true);
        // labels 6 px below the raw position, plain, painted behind the bubbles (mode 2)
        labelled.setLayout(new int[] {1, 0, 1, 0, 6, 2});
        labelled.addLabel("W", MAGENTA, null, null);
        MapActor texted = WorldFixture.unit(1, 506, 250, 100).body;
        // a text of kind 1 living 1000 ticks, of height 2: drawn in the back pass
        texted.addText((byte) 1, "W", 0, MAGENTA, 0, 1000, 2, 0);
        for (MapActor body : new MapActor[] {labelled, texted}) {
            Animation bubble = WorldFixture.look(CYAN);
            bubble.setPlaying(true);
            body.addBubble(bubble);
            body.setVisible(true);
        }
        WorldFixture.frames(3);
        Bitmap screen = WorldFixture.paint();

        // each bubble is a 12x12 square above its position (screen 100,60 and 200,60)
        for (int x = -6; x < 6; x++) {
            for (int y = -12; y < 0; y++) {
                assertEquals(CYAN, screen.getPixel(100 + x, 60 + y));
                assertEquals(CYAN, screen.getPixel(200 + x, 60 + y));
            }
        }
    }

    @Test
    public void aTileRollOnAWeightBoundaryPicksTheNextFrame() throws Exception {
        WorldFixture.start();
        // two frames of weight 1 in group 0 (pattern 15): roll 0 is the first, roll 1 the second
        WeightedSelector tiles = new WeightedSelector(WorldFixture.png(16, 16, WorldFixture.GRASS)) {
            {
                weights = new short[] {1, 1};
                groups = new int[][] {{0, 1}};
            }
        };
        int[] roll = new int[1];
        LcgRandom rng = new LcgRandom() {
            @Override
            public int nextInt(int k) {
                return roll[0];
            }
        };
        assertEquals(0, tiles.pick(rng, 15)[0]);
        roll[0] = 1;
        assertEquals(1, tiles.pick(rng, 15)[0]);
    }

    @Test
    public void aGroupReleasedWhileItsImageLoadsLoadsAgainOnceTheImageIsIn() throws Exception {
        WorldFixture.start();
        byte[] group = WorldFixture.group(new int[] {0}, new int[] {1}, "t_image");
        SpriteGroup[] loaded = new SpriteGroup[1];
        Loader loader = new Loader() {
            public int getId() {
                return 0;
            }

            public void load(String name, SpriteGroup sprites) {
                loaded[0] = sprites;
            }

            public byte getKind() {
                return 0;
            }
        };
        ResourceCache.loadResource("t_group", group);
        ResourceCache.releaseResource(null, "t_group", true);
        ResourceCache.notifyLoaded("t_image", new Sprite(WorldFixture.png(4, 4, WorldFixture.GRASS)));

        ResourceCache.requestResource(loader, "t_group");
        ResourceCache.loadResource("t_group", group);
        WorldFixture.waitFor("the group", () -> loaded[0] != null && loaded[0].isLoaded());
    }
}
