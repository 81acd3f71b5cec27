/*
 * Represents a networked player's actor, type 1, bound to the game_netplayer engine.
 * createNetPlayer sends command 10005 with the slot, then 10010, and stamps lastActiveTime. Each
 * update advances the body and lays out children. While the player is not marked disconnected,
 * update also queues it with GameState.addPendingObject once more than
 * SanguoCanvas.netPlayerTimeout has passed since lastActiveTime.
 */
package com.tordetix.sanguo;

import com.tordetix.util.GameUtils;
import com.tordetix.vm.GameVm;
import javax.midp.ui.Graphics;

public class NetPlayer extends Actor {
    public boolean disconnected;
    public long lastActiveTime;
    public boolean ready;

    public NetPlayer(int type, int id, int slot) {
        super(type, id, slot);
    }

    public static NetPlayer createNetPlayer(int id, int slot) {
        NetPlayer player = new NetPlayer(1, id, slot);
        player.commandBus = GameVm.getByName("game_netplayer").getEngine();
        player.dispatchCommand(10005, new Integer(slot));
        player.dispatchCommand(10010, null);
        player.lastActiveTime = GameUtils.now();
        return player;
    }

    @Override
    public void draw(Graphics g, int baseX, int baseY) {
        drawAll(g, baseX, baseY, true);
        this.body.draw(g, baseX, baseY);
        drawAll(g, baseX, baseY, false);
    }

    @Override
    public void setInteractive(boolean interactive) {
        super.setInteractive(interactive);
        if (GameState.hero.currentTarget == this) {
            // When the hero targets this player, command 10100 is resent with 1, the same value
            // PlayerRole.setTarget sends to a new target.
            dispatchCommand(10100, new Integer(1));
        }
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
        // Clearing the flag on a player that is already finished removes it at once; setting the
        // flag never removes it.
        if (!this.disconnected && this.finished) {
            GameState.removeObject(this, false, false);
        }
    }

    @Override
    public void update() {
        super.update();
        this.body.update();
        layoutChildren();
        // This test repeats on every update while it holds, so the same player can be passed to
        // addPendingObject on many frames.
        if (!this.disconnected && GameUtils.now() - this.lastActiveTime > SanguoCanvas.netPlayerTimeout) {
            GameState.addPendingObject(this);
        }
    }

    @Override
    public boolean canMove() {
        return true;
    }

    public boolean isDisconnected() {
        return this.disconnected;
    }

    public boolean isReady() {
        return this.ready;
    }
}
