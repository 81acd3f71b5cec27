package com.tordetix.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import stubs.game.GameServer;

/**
 * Other units from the server: they appear (114), are placed, moved and counted on the team panel
 * (194), act (186) and leave (134); the client asks for a new unit's name and stats.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    /**
     * Fields travel as boxed values, so the casts at the call sites decide whether each one is a
     * Byte, Short or Integer before GameServer.packet receives it.
     */
    private static void send(int type, Object... fields) throws Exception {
        WorldFixture.server.send(GameServer.packet(type, fields));
    }

    /**
     * Skips the reply's first two bytes and reads the next four as a big-endian int (ByteBuffer's
     * default order). The body must have at least 6 bytes, or wrap throws.
     */
    private static int firstInt(byte[] body) {
        return ByteBuffer.wrap(body, 2, 4).getInt();
    }

    /**
     * Takes the argument half of the last recording. Callers wait for that recording first,
     * because last returns null when there is none.
     */
    private static int[] told(String script, int command) {
        return (int[]) WorldFixture.last(script, command)[0];
    }

    @Test
    public void aPlayerAppearsIsPlacedWalksActsAndLeaves() throws Exception {
        WorldFixture.start();

        // A kind byte of 1 makes a NetPlayer, and the client answers with a 196 that carries the
        // new id.
        send(114, (byte) 1, 501, 501);
        assertEquals(501, firstInt(WorldFixture.server.await(196, 3000)));
        Actor unit = GameState.getObjectById(501);
        assertTrue(unit instanceof NetPlayer);
        // position, path, stats 150/120 and move flags
        send(194, (byte) 0xf1, 501, (short) WorldFixture.MAP0, (short) 250, (short) 150, (byte) 0, 0, (byte) 100,
                (byte) 150, (byte) 120, (short) 2);
        assertEquals(501, firstInt(WorldFixture.server.await(348, 3000)));
        // The panel refresh is recorded on the game thread, so it may land after the 348 reply.
        WorldFixture.waitFor("the team panel", () -> WorldFixture.last("game_panel", 501) != null);
        assertSame(unit, WorldFixture.last("game_panel", 501)[0]);
        assertEquals(250, unit.body.getX());
        assertEquals(150, unit.width);
        assertEquals(120, unit.height);

        send(194, (byte) 0xd1, 501, (short) WorldFixture.MAP0, (short) 290, (short) 150, (byte) 1, 0, (byte) 100, (short) 2);
        // A one-element array, because the lambda may only capture effectively final locals. It is
        // set if any poll sees x strictly between 250 and 290, which proves the unit walked rather
        // than jumped.
        boolean[] between = new boolean[1];
        WorldFixture.waitFor("the walk", () -> {
            between[0] |= unit.body.getX() > 250 && unit.body.getX() < 290;
            return unit.body.getX() == 290;
        });
        assertTrue(between[0]);

        send(186, 501, 7, 8);
        WorldFixture.waitFor("the action", () -> WorldFixture.last("game_netplayer", 10060) != null);
        // The recorded int array holds the leading 1, the unit id, the two fields from 186, then
        // 0.
        assertArrayEquals(new int[] {1, 501, 7, 8, 0}, told("game_netplayer", 10060));
        send(134, 501);
        // Leaving must clear both the id lookup and the objects list.
        WorldFixture.waitFor("the leave", () -> GameState.getObjectById(501) == null && !GameState.objects.contains(unit));
    }

    @Test
    public void unitPacketsAreReadFieldByField() throws Exception {
        WorldFixture.start();

        // two units in one 115: a player, and an NPC with its ctn index
        send(115, (byte) 2, (byte) 1, 601, 601, (byte) 5, 602, 602, (short) 3);
        // a map id with the top bit carries an instance id
        send(194, (byte) 0x81, 601, (short) (0x8000 | WorldFixture.MAP0), 9, (short) 200, (short) 100);
        send(193, (byte) 4, 601, 11, 12);
        send(195, 601, 5, (short) 30, (short) 40, (byte) 9, (short) 6);
        send(297, 601, 7, 8);
        send(187, 601, 1, 2, (byte) 3, (byte) 4, 5, 6);
        send(336, 1, 2, 3, 4);
        // The five packets may be applied in any order, so all four recordings and the spawn's
        // last field (4) are awaited together.
        WorldFixture.waitFor("all read", () -> WorldFixture.last("game_netplayer", 10150) != null
                && WorldFixture.last("game_netplayer", 10130) != null && WorldFixture.last("game_netplayer", 10070) != null
                && WorldFixture.last("game_netplayer", 10061) != null && GameState.spawnY == 4);

        Actor player = GameState.getObjectById(601);
        // The current value 9 is the instance id that followed the flagged map id.
        assertEquals(9, player.body.getCurrentValue());
        assertEquals(200, player.body.getX());
        assertEquals(100, player.body.getY());
        // The NPC's trailing short 3 from the 115 becomes its ctn file name.
        assertEquals("3.ctn", ((NpcSprite) GameState.getObjectById(602)).getCtnFile());
        assertArrayEquals(new int[] {1, 4, 601, 11, 12}, told("game_netplayer", 10130));
        assertArrayEquals(new int[] {1, 601, 5, 6, 30, 40, 9}, told("game_netplayer", 10150));
        assertArrayEquals(new int[] {1, 601, 7, 8, 0}, told("game_netplayer", 10061));
        assertArrayEquals(new int[] {1, 601, 1, 2, 3, 4, 5, 6}, told("game_netplayer", 10070));
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {GameState.spawnInfo, GameState.spawnDir, GameState.spawnX, GameState.spawnY});

        // the NPC leaves at once by a 114 with the top bit; the player by 136, once idle
        send(114, (byte) 0x85, 602, 602);
        send(136, 601);
        WorldFixture.waitFor("both gone", () -> GameState.getObjectById(601) == null && GameState.getObjectById(602) == null);
        // Removing both units must leave the hero in place.
        assertNotNull(GameState.hero);
    }

    @Test
    public void aLeavingPlayerTakesItsPositionEntryWhileOtherUnitsShareAKey() throws Exception {
        WorldFixture.start();
        send(114, (byte) 1, 601, 601);
        // two NPCs of one template share the key 5, 700
        send(114, (byte) 5, 700, 602, (short) 0);
        send(114, (byte) 5, 700, 603, (short) 0);
        WorldFixture.waitFor("the units", () -> GameState.getObjectById(603) != null);
        // Objects are looked up by kind and id, so the player's entry is 1, 601.
        Actor player = GameState.getObjectAt(1, 601);
        assertNotNull(player);

        send(136, 601);
        WorldFixture.waitFor("the player gone", () -> !GameState.objects.contains(player));
        // The player's entry goes, while the shared key 5, 700 stays because 603 still holds it.
        assertNull(GameState.getObjectAt(1, 601));
        assertNotNull(GameState.getObjectAt(5, 700));
    }

    @Test
    public void slowedUnitsWalkAtTheirSlowedPaceAndStopAtTheEnd() throws Exception {
        WorldFixture.start();
        // the game thread's errors are kept while the debug overlay is on
        SanguoCanvas.showDebug = true;
        SanguoCanvas.lastError = null;
        // a bonus of -50 halves the speed: 100 walks the 40 px in 0.8 s; 1 comes to none and the
        // unit arrives at once
        Actor slowed = WorldFixture.unit(1, 501, 250, 150);
        Actor stalled = WorldFixture.unit(1, 502, 250, 250);
        slowed.body.setSpeedBonus(-50);
        stalled.body.setSpeedBonus(-50);
        // Taken before the sends, so the measured time covers the whole walk.
        long sent = System.currentTimeMillis();
        send(194, (byte) 0xd1, 501, (short) WorldFixture.MAP0, (short) 290, (short) 150, (byte) 1, 0, (byte) 100, (short) 2);
        send(194, (byte) 0xd1, 502, (short) WorldFixture.MAP0, (short) 290, (short) 250, (byte) 1, 0, (byte) 1, (short) 2);
        int[] furthest = new int[1];
        WorldFixture.waitFor("the walks over", () -> {
            furthest[0] = Math.max(furthest[0], slowed.body.getX());
            return slowed.body.getX() == 290 && stalled.body.getX() == 290;
        });

        long took = System.currentTimeMillis() - sent;
        // 700 ms leaves some margin under the expected 800 ms.
        assertTrue("arrived after " + took + " ms", took >= 700);
        assertEquals(290, furthest[0]);
        // A null here means the stalled unit's zero speed raised nothing on the game thread.
        assertEquals(null, SanguoCanvas.lastError);
    }

    @Test
    public void anIdleUnitTellsItsIdleValueWhenItDiffersFromItsTileWidth() throws Exception {
        WorldFixture.start();
        Actor unit = WorldFixture.unit(1, 501, 250, 150);
        // The limit is static, so it is saved here and restored in the finally block, and later
        // tests keep the usual value.
        int limit = SanguoCanvas.idleTickLimit;
        // A limit of 2 ticks makes the idle check fire within a few frames.
        SanguoCanvas.idleTickLimit = 2;
        try {
            // tile width 3, idle value 5; the origin's y is 5 as well
            unit.setOrigin(0, 5, 3, 0, 5, 0);
            WorldFixture.waitFor("10170", () -> WorldFixture.last("game_netplayer", 10170) != null);
            assertEquals(5, WorldFixture.last("game_netplayer", 10170)[0]);
        } finally {
            SanguoCanvas.idleTickLimit = limit;
        }
    }
}
