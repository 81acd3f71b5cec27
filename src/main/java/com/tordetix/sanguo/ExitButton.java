package com.tordetix.sanguo;

import com.tordetix.vm.GameVm;
import javax.midp.ui.Graphics;

public class ExitButton extends Actor {
    public boolean selected;

    public ExitButton(int type, int id, int slot) {
        super(type, id, slot);
        selected = false;
    }

    /**
     * Builds a type 99 button whose slot is the current map's entry id at id, bound to the
     * game_exit engine. It sends 10005 with {x, y}, then 10010.
     */
    public static ExitButton createExitButton(String text, int x, int y, int id) {
        ExitButton exitButton = new ExitButton(99, id, GameState.currentMap.entryIds[id]);
        exitButton.setText(text);
        exitButton.commandBus = GameVm.getByName("game_exit").getEngine();
        int[] pos = new int[2];
        pos[0] = x;
        pos[1] = y;
        exitButton.dispatchCommand(10005, pos);
        exitButton.dispatchCommand(10010, null);
        return exitButton;
    }

    @Override
    public void draw(Graphics g, int baseX, int baseY) {
        // drawAll runs once before the body and once after it.
        drawAll(g, baseX, baseY, true);
        this.body.draw(g, baseX, baseY);
        drawAll(g, baseX, baseY, false);
    }

    @Override
    public void update() {
        super.update();
        this.body.update();
    }

    @Override
    public boolean canMove() {
        return false;
    }
}
