package com.tordetix.sanguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Targeting and talking: keys pick the nearest unit, the next one and the last attacker and fire
 * at the target; scripts pick by id and the nearest talking NPC, and walk the hero to it. Every
 * change of target is reported to the panel script (15020: kind and id).
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetingTest {

    @After
    public void tearDown() throws Exception {
        WorldFixture.stop();
    }

    /** Holds the key for so many frames. */
    private static void press(int keyCode, int frames) throws InterruptedException {
        WorldFixture.key(keyCode, true);
        WorldFixture.frames(frames);
        WorldFixture.key(keyCode, false);
    }

    private static int[] reported() {
        return (int[]) WorldFixture.last("game_panel", 15020)[0];
    }

    @Test
    public void keysTargetTheNearestTheNextAndTheLastAttackerAndFire() throws Exception {
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        Actor near = WorldFixture.unit(1, 501, 270, 200);
        Actor far = WorldFixture.unit(1, 502, 250, 200);

        press(KeyEvent.KEYCODE_DPAD_UP, 1);
        WorldFixture.waitFor("a target", () -> hero.currentTarget != null);
        assertSame(near, hero.currentTarget);
        assertArrayEquals(new int[] {1, 501}, reported());

        press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        WorldFixture.waitFor("fire", () -> WorldFixture.last("game_netplayer", 10140) != null);
        assertSame(near, WorldFixture.last("game_netplayer", 10140)[1]);

        // a long press of * steps to the next target, or takes the last attacker out of select mode
        press(KeyEvent.KEYCODE_STAR, 9);
        WorldFixture.waitFor("the next target", () -> hero.currentTarget == far);
        assertArrayEquals(new int[] {1, 502}, reported());
        GameUtils.putInt("varSelectMode", 1);
        GameUtils.putInt("varLastAttacker", 501);
        press(KeyEvent.KEYCODE_STAR, 9);
        WorldFixture.waitFor("the last attacker", () -> hero.currentTarget == near);
        assertEquals(0, GameUtils.getInt("varLastAttacker"));
    }

    @Test
    public void scriptsTargetByIdAndWalkTheHeroToTheNearestTalkingNpc() throws Exception {
        // the NPC script makes each NPC one that talks (quest -1, interactive)
        WorldFixture.reactions.put("game_npc", (module, code) -> code.local(1).push(10005).equal()
                .when(new Code(0).local(0).push(-1).call(20994, 2, false).local(0).push(1).call(20579, 2, false)));
        WorldFixture.start();
        PlayerRole hero = GameState.hero;
        Actor player = WorldFixture.unit(1, 501, 270, 200);
        Actor npc = WorldFixture.unit(5, 601, 290, 140);

        WorldFixture.script(module -> new Code(0).push(501).call(20757, 1, false));
        assertSame(player, hero.currentTarget);
        // talk: the nearest talking NPC as target (20742), then follow it to 30 pixels (20552)
        WorldFixture.script(module -> new Code(0).call(184, 0, true).push(30).push(-1)
                .call(20742, 0, true).push(0).push(0).call(20552, 6, false));
        assertSame(npc, hero.currentTarget);
        assertArrayEquals(new int[] {5, 601}, reported());
        WorldFixture.waitFor("the hero beside the NPC", () -> !hero.moving && hero.body.getY() < 200);
        assertTrue(hero.body.getY() - 140 <= 30);
        assertEquals(290, hero.body.getX());
    }

    @Test
    public void targetFilters() throws Exception {
        WorldFixture.start();
        MapRenderer view = GameState.mapView;
        NetPlayer player = new NetPlayer(1, 1, 1);
        assertSame(player, view.filterTarget(player));
        player.setPaused(true);
        assertSame(player, view.filterTarget(player));
        player.setInteractive(true);
        assertNull("paused and talking", view.filterTarget(player));

        NpcSprite npc = new NpcSprite(5, 2, 2);
        assertNull("no quest", view.filterTarget(npc));
        npc.setNpcId(-1);
        assertSame(npc, view.filterTarget(npc));
        npc.setNpcId(9);
        assertNull("unknown quest", view.filterTarget(npc));
        Quest.get(9, true).state = 1;
        assertSame(npc, view.filterTarget(npc));
        Quest.get(9, true).state = 2;
        assertNull("quest done", view.filterTarget(npc));
        npc.setNpcId(-1);
        npc.setEnabled(false);
        assertNull("disabled", view.filterTarget(npc));
        assertNull("kind 6", view.filterTarget(new NpcSprite(6, 3, 3)));

        NetPlayer other = new NetPlayer(1, 4, 4);
        assertTrue(PlayerRole.isAttackable(other));
        other.setLayer(1);
        assertFalse("another layer", PlayerRole.isAttackable(other));
    }
}
