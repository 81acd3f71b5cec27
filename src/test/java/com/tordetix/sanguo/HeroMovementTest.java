package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Hero movement: keys and the touch pad move the hero within terrain and objects, the position
 * goes to the server, and a tap walks the hero to a point by path search.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeroMovementTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    /** Fields of a position message: time, then x, y and direction as 107/108 (ints) or 105 send them. */
    private static int[] position(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 2, body.length - 2));
        in.readInt();
        if (body[1] == 105) {
            return new int[] {in.readShort(), in.readShort(), in.readByte()};
        }
        return new int[] {in.readInt(), in.readInt(), in.readByte()};
    }

    @Test
    public void dpadWalksTheHeroUpToTheWallAndTheServerHearsWhere() throws Exception {
        // the panel script turns the hero's refresh on as a key walk starts (15040)
        WorldFixture.reactions.put("game_panel", (module, code) -> code.local(1).push(15040).equal()
                .when(new Code(0).call(184, 0, true).push(1).call(20544, 2, false)));
        WorldFixture.start();
        PlayerRole hero = GameState.hero;

        WorldFixture.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        WorldFixture.waitFor("the hero at the wall", () -> hero.body.getX() == 315);
        WorldFixture.frames(3);
        WorldFixture.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);

        assertEquals(315, hero.body.getX());
        assertEquals(200, hero.body.getY());
        assertEquals(1, hero.body.getDirection());
        int[] start = position(WorldFixture.server.await(108, 3000));
        assertEquals(290, start[0]);
        assertEquals(200, start[1]);
        assertEquals(1, start[2]);
        WorldFixture.waitFor("the stop sent", () -> {
            try {
                for (byte[] body : WorldFixture.server.received()) {
                    if (body[1] == 105 && position(body)[0] == 315) {
                        return true;
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return false;
        });
        // with auto attack on (native 20738) the number keys walk too: 4 is left
        WorldFixture.script(module -> new Code(0).push(1).call(20738, 1, false));
        WorldFixture.key(KeyEvent.KEYCODE_4, true);
        WorldFixture.waitFor("4 walking left", () -> hero.body.getX() < 300);
        WorldFixture.key(KeyEvent.KEYCODE_4, false);
    }

    @Test
    public void touchPadWalksTheHeroWhereTheTouchPoints() throws Exception {
        // the world script takes every press for one on the pad: the hero is driven by touch while
        // a pad key (slot 3) is held, until the release
        WorldFixture.reactions.put("game_world", (module, code) -> code
                .local(1).push(14042).equal().when(new Code(0).push(module.atom("InsideDirRectKey")).push(1)
                        .call(4097, 2, false).push(3).call(4779, 1, false))
                .local(1).push(14044).equal().when(new Code(0).push(3).call(4780, 1, false)));
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        GameUtils.putValue("varGamePanelDirectKey", new int[] {0, 0, 0, 0, 0, 0, 0, 0, 60, 260});

        WorldFixture.touch(MotionEvent.ACTION_DOWN, 30, 260);
        WorldFixture.waitFor("the hero walking left", () -> hero.body.getX() < 270);
        WorldFixture.touch(MotionEvent.ACTION_UP, 30, 260);
        WorldFixture.frames(3);
        int stopped = hero.body.getX();
        WorldFixture.frames(3);

        assertEquals(stopped, hero.body.getX());
        assertEquals(200, hero.body.getY());
    }

    @Test
    public void tapWalksTheHeroToThePointThroughTheGapInTheWall() throws Exception {
        // the world script walks the hero to the tapped map point: press x, y plus the camera
        WorldFixture.reactions.put("game_world", (module, code) -> code.local(1).push(14042).equal()
                .when(new Code(0).call(184, 0, true).push(0)
                        .local(2).push(0).element().local(2).push(2).element().add()
                        .local(2).push(1).element().local(2).push(3).element().add()
                        .push(-1).push(0).push(0).call(20551, 7, false)));
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        WorldFixture.waitFor("the camera on the hero", () -> GameState.cameraX == 50 && GameState.cameraY == 40);

        StringBuilder inWall = new StringBuilder();
        int[] crossings = new int[1];
        WorldFixture.touch(MotionEvent.ACTION_DOWN, 350, 160);
        WorldFixture.touch(MotionEvent.ACTION_UP, 350, 160);
        WorldFixture.waitFor("the hero at 400,200", () -> {
            int x = hero.body.getX();
            int y = hero.body.getY();
            if (x >= 320 && x < 336) {
                crossings[0]++;
                if (y < 224 || y >= 256) {
                    inWall.append(x + "," + y + " ");
                }
            }
            return x == 400 && y == 200;
        });

        assertEquals("", inWall.toString());
        assertTrue(crossings[0] > 0);
        WorldFixture.waitFor("the walk over", () -> !hero.moving);
    }

    @Test
    public void movesAreClippedAtTheMapEdgeTheWallAndTheRock() throws Exception {
        WorldFixture.start();
        WorldFixture.frames(2);
        // the objects' clip reads the render list that each frame rebuilds: read it between frames
        WorldFixture.stopGame();
        // a 10x4 footprint asking for a step: up 5 from y 2; right 15 toward the wall at x 320, and
        // in the gap rows; right 15 toward the rock at 100,200, and above it. The rock blocks in
        // the terrain by half tiles (from x 96) and as an object by its mask (from x 100).
        assertEquals(2, GameState.clipMove(100, -3, 10, 4, 3, 5, 100, 2));
        assertEquals(10, GameState.clipMove(315, 198, 10, 4, 1, 15, 300, 198));
        assertEquals(15, GameState.clipMove(315, 232, 10, 4, 1, 15, 300, 232));
        assertEquals(6, GameState.clipMove(95, 198, 10, 4, 1, 15, 80, 198));
        assertEquals(10, GameState.mapView.clipMoveByObjects(95, 198, 10, 4, 1, 15, 80, 198, 15));
        assertEquals(15, GameState.clipMove(95, 180, 10, 4, 1, 15, 80, 180));
    }

    @Test
    public void pathSearchGoesThroughTheGapOrFindsNothing() throws Exception {
        WorldFixture.start();
        MapRenderer view = GameState.mapView;

        // half-tile cells: from left of the wall (column 40) to right of it on the same row
        short[][] path = view.findPath(36, 25, 44, 25, 0);
        assertEquals(44, path[path.length - 1][0]);
        assertEquals(25, path[path.length - 1][1]);
        boolean throughGap = false;
        for (short[] point : path) {
            throughGap |= point[1] >= 28 && point[1] <= 31;
        }
        assertTrue(throughGap);
        assertNull("a wall cell", view.findPath(36, 25, 40, 10, 0));
        assertNull("already there", view.findPath(36, 25, 36, 25, 0));
        assertNull("off the map", view.findPath(36, 25, 80, 25, 0));
        assertTrue(view.isWalkable(290, 200));
        assertTrue(!view.isWalkable(325, 100));
    }
}
