/*
 * A single deferred draw call for MapRenderer: the creator fills the public fields, and draw
 * dispatches on type. Type 0 draws data as a text line, outlined with param, extra and alpha when
 * useAlt is set, or in colour param otherwise. Type 1 draws a SpriteFrame, type 2 an Animation and
 * type 3 frame param of a Sprite. Type 4 belongs to VarUIItem, since draw casts this object to
 * that subclass.
 */
package com.tordetix.sanguo;

import com.tordetix.map.Animation;
import com.tordetix.map.SpriteFrame;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;
import javax.midp.ui.Graphics;

class DrawItem {

    public int type;
    public int x;
    public int y;
    public Object data;
    public int param;
    public int alpha;
    public boolean useAlt;
    public int extra;
    final MapRenderer owner;
    DrawItem(MapRenderer renderer) {
        owner = renderer;
    }

    public void draw(Graphics g) {
        switch (type) {
            case 0: {
                if (useAlt) {
                    GameUtils.drawOutlinedText(g, (String) data, x, y, param, extra, alpha);
                } else {
                    g.setColor(param);
                    GameUtils.drawTextLine(g, (String) data, x, y, alpha);
                }
                break;
            }
            case 1: {
                SpriteFrame s = (SpriteFrame) data;
                // With visible off it draws with height * 100 / width and height - 1 as extra
                // arguments, so width must be non-zero.
                if (!s.visible) {
                    s.draw(g, x, y, s.offsetX, s.frameIndex, s.flags, s.height * 100 / s.width, s.height - 1);
                } else if (s.height <= s.duration) {
                    x += s.delay * s.height * s.layer;
                    y -= s.delay * s.height;
                    s.draw(g, x, y, s.offsetX, s.frameIndex, 0, 0, 0);
                } else if (s.height - s.duration < s.opacity) {
                    x += s.delay * s.duration * s.layer;
                    y -= s.delay * s.duration;
                    s.draw(g, x, y, s.offsetX, s.frameIndex, 0, 0, 0);
                } else {
                    // Example: delay 2, duration 5, opacity 3, layer 1, scale 4 and height 10 give
                    // h = 2, x + 10 and y - 18.
                    int h = s.height - s.duration - s.opacity;
                    x += s.delay * s.duration * s.layer;
                    y -= s.delay * s.duration + h * s.scale;
                    s.draw(g, x, y, s.offsetX, s.frameIndex, 0, 0, 0);
                }
                break;
            }
            case 2: {
                ((Animation) data).draw(g, x, y);
                break;
            }
            case 3: {
                ((Sprite) data).drawFrameAnchored(g, param, x, y, 0, alpha);
                break;
            }
            case 4: {
                // Only valid for VarUIItem; the bubble uses MapRenderer.focusTile, which its
                // constructor loads.
                VarUIItem item = (VarUIItem) this;
                GameUtils.drawSpeechBubble(g, item.x, item.y, item.texts, MapRenderer.focusTile);
            }
        }
    }

}
