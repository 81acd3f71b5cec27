/*
 * Draws one tile relative to a camera, by one of two routes. Without a tile map, it draws a
 * tile-set frame with a transform and anchor. With a tile map, it draws an animated sub-part.
 * Indexes out of range draw nothing.
 */
package com.tordetix.sanguo;

import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import javax.midp.ui.Graphics;

class TileRenderer {
    SpriteGroup tileMap;
    Sprite tileSet;
    int tileIndex;
    int x;
    int y;
    int transform;
    int anchor;

    public TileRenderer(SpriteGroup tileMap, Sprite tileSet, int tileIndex, int x, int y, int transform, int anchor) {
        this.tileMap = tileMap;
        this.tileSet = tileSet;
        this.tileIndex = tileIndex;
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.anchor = anchor;
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        if (this.tileMap == null) {
            // Indexes at or beyond the frame count are skipped, and a null tile set draws nothing.
            if (this.tileSet != null && this.tileIndex < this.tileSet.getFrameCount()) {
                this.tileSet.drawFrameAnchored(g, this.tileIndex, this.x - cameraX, this.y - cameraY, this.transform, this.anchor);
            }
        } else if (this.tileIndex < this.tileMap.getPartCount()) {
            // With frameCounter 23 and advance 5, the frame is 23 % 5 = 3; advance must be
            // positive for the modulus.
            int advance = this.tileMap.getAdvance(this.tileIndex);
            // the global frame tick picks the animation frame
            this.tileMap.drawSubPart(g, this.tileIndex, SanguoCanvas.frameCounter % advance, this.x - cameraX, this.y - cameraY);
        }
    }
}
