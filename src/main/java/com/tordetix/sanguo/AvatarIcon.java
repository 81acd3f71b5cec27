/*
 * Shows an owning actor's free bubble animation as a small icon that can be clipped to a
 * rectangle. createAvatarIcon builds it: it copies the owner's bubble into the icon's own body,
 * shows it at frame avatarIndex and keeps the owner as target, which canMove defers to. setClip
 * stores a rectangle. draw offsets that rectangle by the icon position, while drawAvatar uses it
 * as given. Both reset the clip to the full screen afterwards. update advances the body only while
 * autoUpdate is on, and creation turns it on.
 */
package com.tordetix.sanguo;

import com.tordetix.map.Animation;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.GameVm;
import javax.midp.ui.Graphics;

public class AvatarIcon extends Actor {
    private Animation avatar;
    private boolean autoUpdate;
    private Actor target;
    private int[] clipRect;
    /**
     * Every icon takes its id from this one shared instance.
     */
    private static final GameUtils idGenerator = new GameUtils();

    public AvatarIcon(int type, int id) {
        super(type, id, -2);
    }

    public static AvatarIcon createAvatarIcon(Actor owner, int avatarIndex) {
        AvatarIcon icon = null;
        // If there is no owner, no owner body or no free bubble, the method returns null, so
        // callers must check the result.
        if (!(owner == null || owner.body == null || owner.body.findFreeBubble() == null)) {
            icon = new AvatarIcon(100, idGenerator.nextId());
            icon.commandBus = GameVm.getByName("game_icon").getEngine();
            icon.setText(owner.getName());
            icon.target = owner;
            icon.autoUpdate = true;
            icon.avatar = owner.body.findFreeBubble();
            // The copy goes into the icon's body, and the frame and visibility calls below reach
            // it through the bubble's name.
            icon.body.addBubble(icon.avatar.copy());
            icon.body.updateBubbleFrame(icon.avatar.getName(), avatarIndex, 0, -1, null, true);
            icon.body.showBubble(icon.avatar.getName());
            icon.body.setPosition(0, 0);
        }
        return icon;
    }

    public void setFrame(int frame) {
        this.body.updateBubbleFrame(this.avatar.getName(), frame, 0, -1, null, true);
    }

    public void setClip(int x, int y, int w, int h) {
        this.clipRect = new int[4];
        this.clipRect[0] = x;
        this.clipRect[1] = y;
        this.clipRect[2] = w;
        this.clipRect[3] = h;
    }

    @Override
    public void draw(Graphics g, int baseX, int baseY) {
        if (this.clipRect != null) {
            int[] pos = this.getPosition();
            // The clip is relative to the icon position. For example, clip (2,3,16,16) at position
            // (50,40) clips to (52,43,16,16).
            g.setClip(this.clipRect[0] + pos[0], pos[1] + this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        this.body.draw(g, baseX, baseY);
        if (this.clipRect != null) {
            g.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
        }
    }

    public void setShown(boolean shown) {
        this.body.setVisible(shown);
    }

    public void moveTo(int x, int y) {
        this.body.setPosition(x, y);
    }

    public void drawAvatar(Graphics g, int x, int y) {
        if (this.clipRect != null) {
            // Unlike draw, this uses the rectangle as screen coordinates without adding the
            // position, and it draws the owner's bubble object rather than the copy held in the
            // body.
            g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        this.avatar.drawAt(g, 0, x, y);
        if (this.clipRect != null) {
            g.setClip(0, 0, SanguoCanvas.screenWidth, SanguoCanvas.screenHeight);
        }
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void update() {
        if (this.autoUpdate) {
            this.body.update();
        }
    }

    @Override
    public boolean canMove() {
        return this.target.canMove();
    }

    public void removeFromWorld() {
        // The key is the boxed id, the same value getId returns.
        GameState.avatars.remove(new Integer(getId()));
    }

    public int getId() {
        return super.getId();
    }

    public Actor getTarget() {
        return this.target;
    }
}
