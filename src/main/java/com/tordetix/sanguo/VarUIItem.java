/*
 * A type-4 DrawItem holding lines of text at a position; DrawItem.draw renders it as a speech
 * bubble using MapRenderer.focusTile, which the first construction loads from GameUtils under
 * VarUIRes.
 */
package com.tordetix.sanguo;

import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;

class VarUIItem extends DrawItem {

    public String[] texts;
    public int index = -1;

    public VarUIItem(MapRenderer renderer, String[] texts, int x, int y) {
        super(renderer);
        this.x = x;
        this.y = y;
        this.type = 4;
        this.texts = texts;
        if (MapRenderer.focusTile == null) {
            MapRenderer.focusTile = (Sprite) GameUtils.getValue("VarUIRes");
        }
    }
}
