/*
 * An NPC actor bound to game_npc whose look comes from a bubble named after a ctn index; for
 * example, index 7 gives "7.ctn". createNpc sends 10005 with the slot but leaves 10010 to the
 * first draw, which sets initialized. setCtnIndex and resetCtn change the name and send 10010 at
 * once. canMove, isCtnReady and getLevel all look up the bubble by that name in the body.
 */
package com.tordetix.sanguo;

import com.tordetix.vm.GameVm;
import javax.midp.ui.Graphics;

public class NpcSprite extends Actor {
    private String ctnFile;
    public boolean hidden = false;
    public boolean initialized = false;
    /**
     * Stays -2 until setNpcId is called.
     */
    public int npcId = -2;

    public NpcSprite(int type, int id, int slot) {
        super(type, id, slot);
    }

    public static NpcSprite createNpc(byte type, int id, int slot, int ctnIndex) {
        NpcSprite npc = new NpcSprite(type, id, slot);
        npc.commandBus = GameVm.getByName("game_npc").getEngine();
        npc.dispatchCommand(10005, new Integer(slot));
        // 10010 is not sent here; draw sends it on first use.
        npc.ctnFile = String.valueOf(ctnIndex) + ".ctn";
        return npc;
    }

    public void setCtnIndex(int ctnIndex) {
        this.ctnFile = String.valueOf(ctnIndex) + ".ctn";
        dispatchCommand(10010, null);
    }

    @Override
    public void draw(Graphics g, int baseX, int baseY) {
        // Only the first draw sends 10010 from here. A later setCtnIndex sends it again without
        // touching this flag.
        if (!this.initialized) {
            dispatchCommand(10010, null);
            this.initialized = true;
        }
        drawAll(g, baseX, baseY, true);
        this.body.draw(g, baseX, baseY);
        drawAll(g, baseX, baseY, false);
    }

    @Override
    public void setInteractive(boolean interactive) {
        super.setInteractive(interactive);
        if (GameState.hero.currentTarget == this) {
            dispatchCommand(10100, new Integer(1));
        }
    }

    public void resetCtn(int ctnIndex) {
        setCtnIndex(ctnIndex);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public void update() {
        super.update();
        this.body.update();
    }

    public void setNpcId(int npcId) {
        this.npcId = npcId;
    }

    @Override
    public boolean canMove() {
        if (this.ctnFile != null) {
            // Returns false until the body holds a bubble with the ctnFile name; isCtnReady is
            // this same test.
            return this.body.hasBubble(this.ctnFile);
        }
        return false;
    }

    public String getCtnFile() {
        return this.ctnFile;
    }

    public int getNpcId() {
        return this.npcId;
    }

    public boolean isCtnReady() {
        return canMove();
    }

    public int getLevel() {
        if (this.ctnFile != null) {
            // The level is the frame count of the named bubble; for example, a 5-frame bubble
            // gives 5.
            return this.body.getBubble(this.ctnFile).getTotalFrames();
        }
        return 0;
    }
}
