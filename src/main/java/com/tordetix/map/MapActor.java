/*
 * Keeps one character on the map: its world position, a list of named animations drawn at that
 * position (called bubbles here), text labels, floating sprite texts, and a SpriteMover for
 * scripted movement. Each frame update() moves the actor, advances the animations, ages the
 * floating texts and releases queued texts one at a time; draw() then paints everything relative
 * to the camera. Movement either follows the mover's stepped path or comes straight from touch or
 * keys, using a step built up from frame time. bubbleBounds caches the union of the playing
 * animations' layers and is rebuilt lazily whenever dirty is set. The bubbles vector keeps draw
 * order and bubbleMap gives lookup by name; addBubble and removeBubble update both.
 */
package com.tordetix.map;

import com.tordetix.core.Registry;
import com.tordetix.core.Timer;
import com.tordetix.sprite.Sprite;
import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.midp.ui.Graphics;

public class MapActor
{
/**
 * Static and shared by every instance; the static block sets 20 by 3, and drawHpMpBars replaces
 * that with 40 by 5 the first time it draws on a screen at least 480 wide. Nothing in this class
 * sets the smaller size back.
 */
public static int barWidth;
public static int barHeight;
/**
 * -1 until drawHpMpBars first reads the NEED_DRAW_HP_MP_2011 setting; a value of 1 turns the bars
 * off for every actor.
 */
private static int needDrawHpMp;
/**
 * Draw order of the animations; sortBubbles reorders it, and it must hold the same animations as
 * bubbleMap.
 */
private Vector bubbles;
/**
 * {x, y, width, height} relative to posX/posY: the union of the current layers of every playing
 * animation. Read it only after calling updateBounds when dirty is set.
 */
private int[] bubbleBounds;
/**
 * Set by updateBubbleFrame; every reader of bubbleBounds checks it and rebuilds the bounds first.
 */
protected boolean dirty;
/**
 * Whole units to move this frame, set by accumulateStep; the rest is carried in moveRemainder.
 */
int moveStep;
int posX;
int posY;
private byte walkDirection;
byte idleDirection;
byte direction;
private int labelHeight;
private Vector labels;
private short speed;
short speedBonus;
private boolean autoMove;
private boolean drawLabels;
/**
 * Hundredths of a step left over from earlier frames, so slow speeds still move over several
 * frames.
 */
private int moveRemainder;
/**
 * Floating texts that have started; drawFloatTexts and update each replace this vector with a
 * filtered copy.
 */
private Vector floatTexts;
/**
 * Queue of {SpriteFrame, Integer ticks left}; only the head counts down, so entries come out one
 * after another.
 */
private Vector pendingTexts;
private boolean visible;
private boolean active;
private Hashtable bubbleMap;
private boolean hasBubbleUpdate;
/**
 * When true, each manual step is passed through GameState.clipMove and may be shortened,
 * redirected or dropped; when false the actor moves without those checks.
 */
private boolean pathing;
/**
 * Each entry is {direction, count, distance, progress}; draw consumes the head one frame at a time
 * as a draw offset that leaves the stored position untouched.
 */
private Vector pathPoints;
private int targetIndex;
public int index;
private int[] rect;
protected int[] screenRect;
/**
 * Label layout: [0] anchor mode, [1] extra gap between lines, [2] text style, [3] and [4] x and y
 * offsets, [5] paint mode used by draw.
 */
private int[] layout;
public SpriteMover state;
private int currentValue;
/**
 * Id from Timer.start for the current textLines, or -1 when no timeout is running.
 */
private int textId;
/**
 * -1 until checked, then 0 if the actor's slot is absent from the attendant bag and 1 if it is
 * present; once set it is never checked again.
 */
private int bagState;
public String[] textLines;
/**
 * Starts invisible and inactive, with posX -1000 and posY 0, so the actor neither draws nor moves
 * until a caller places it and calls setVisible and setActive. The SpriteMover gets a back
 * reference to this object and holds the actor.
 */
public MapActor(final Actor actor) {
        this.bubbles = new Vector();
        this.bubbleBounds = new int[4];
        this.dirty = false;
        this.posX = -1000;
        this.labels = new Vector();
        this.layout = new int[6];
        this.floatTexts = new Vector();
        this.pendingTexts = new Vector();
        this.pathPoints = new Vector();
        this.targetIndex = -1;
        this.rect = new int[4];
        this.screenRect = new int[4];
        this.currentValue = -1;
        this.textId = -1;
        this.textLines = null;
        this.bagState = -1;
        this.bubbleMap = new Hashtable();
        this.state = new SpriteMover(this);
        this.state.actor = actor;
    }
    
    // Classifies the point against the two diagonals through the center
    private int quadrantOf(final int x, final int y, final int centerX, final int centerY) {
        int quadrant = 0;
        // With dx = x - centerX and dy = y - centerY, this outer test fails only when dy >= |dx|,
        // and that cone returns 0. Inside it, dy <= -|dx| gives 3, the left cone gives 2 and the
        // right cone gives 1. With center (100,100): (130,110) gives 1, (100,60) gives 3 and
        // (100,140) gives 0.
        if (y < x - centerX + centerY || y < 0 - x + centerX + centerY || x > y + centerX - centerY || x < 0 - y + centerX + centerY) {
            if (y <= x - centerX + centerY && y <= 0 - x + centerX + centerY && x >= y + centerX - centerY && x <= 0 - y + centerX + centerY) {
                quadrant = 3;
            }
            else if (y > x - centerX + centerY && y < 0 - x + centerX + centerY && x < y + centerX - centerY && x < 0 - y + centerX + centerY) {
                quadrant = 2;
            }
            else if (y < x - centerX + centerY && y > 0 - x + centerX + centerY && x > y + centerX - centerY && x > 0 - y + centerX + centerY) {
                quadrant = 1;
            }
        }
        return quadrant;
    }
    
    /**
     * Moves distance units along the given direction vector, truncating each axis to int, then
     * clamps so half the bubble width stays inside the world horizontally. Vertically only the top
     * keeps half the height inside; the bottom clamps at worldHeight itself. Example: posX 5 with
     * a bubble width of 20 becomes 10.
     */
    private void moveAlong(final double dirX, final double dirY, final int distance) {
        this.posX = (int)(this.posX + distance * dirX);
        this.posY = (int)(this.posY + distance * dirY);
        if (this.posX < this.bubbleBounds[2] >> 1) {
            this.posX = this.bubbleBounds[2] >> 1;
        }
        else if (this.posX > GameState.mapView.mapData.worldWidth - this.bubbleBounds[2] / 2) {
            this.posX = GameState.mapView.mapData.worldWidth - this.bubbleBounds[2] / 2;
        }
        if (this.posY < this.bubbleBounds[3] >> 1) {
            this.posY = this.bubbleBounds[3] >> 1;
        }
        else if (this.posY >= GameState.mapView.mapData.worldHeight) {
            this.posY = GameState.mapView.mapData.worldHeight;
        }
    }
    
    private void queueFloatText(final SpriteFrame spriteFrame) {
        // Drops a frame that equals, by SpriteFrame.equals, one that is already showing or already
        // queued. Otherwise it is queued with SanguoCanvas.textDelay ticks to wait.
        final int size = this.floatTexts.size();
        boolean found = false;
        for (int i = 0; i < size; ++i) {
            if (this.floatTexts.elementAt(i).equals(spriteFrame)) {
                found = true;
                break;
            }
        }
        if (found) {
            return;
        }
        for (int pendingCount = this.pendingTexts.size(), j = 0; j < pendingCount; ++j) {
            if (((SpriteFrame)((Object[])this.pendingTexts.elementAt(j))[0]).equals(spriteFrame)) {
                found = true;
                break;
            }
        }
        if (!found) {
            this.pendingTexts.addElement(new Object[] { spriteFrame, new Integer(SanguoCanvas.textDelay) });
        }
    }
    
    /**
     * Paints the label lines upward from an anchor chosen by layout[0]. When deferred is true,
     * text and icons become overlays in mapView (onTop picks the top layer); otherwise they are
     * drawn now. Sets labelHeight, or 0 when labels are switched off.
     */
    private void paintLabels(final Graphics graphics, final int x, final int y, final boolean deferred, final boolean onTop) {
        if (this.drawLabels) {
            if (this.dirty) {
                this.updateBounds();
            }
            final int size = this.labels.size();
            int centerX;
            int lineY;
            switch (this.layout[0]) {
                case 0: {
                    // Mode 0 centres the labels on the bubble bounds and starts at their top edge;
                    // mode 1 uses only the offsets from the position; mode 2 uses the x offset
                    // with the bounds' top edge. Any other mode uses the position as is.
                    centerX = this.bubbleBounds[2] / 2 + x + this.bubbleBounds[0] + this.layout[3];
                    lineY = y + this.bubbleBounds[1] + this.layout[4];
                    break;
                }
                case 1: {
                    centerX = x + this.layout[3];
                    lineY = y + this.layout[4];
                    break;
                }
                case 2: {
                    centerX = x + this.layout[3];
                    lineY = y + this.bubbleBounds[1] + this.layout[4];
                    break;
                }
                default: {
                    lineY = y;
                    centerX = x;
                    break;
                }
            }
            for (int i = 0; i < size; ++i) {
                final Object[] array = (Object[])this.labels.elementAt(i);
                final String text = (String)array[0];
                final int color = (int)array[1];
                final Sprite sprite = (Sprite)array[2];
                final int[] frames = (int[])array[3];
                int textX = centerX - NetworkTask.font.stringWidth(text) / 2;
                int lineHeight = NetworkTask.fontHeight;
                if (sprite != null) {
                    // Each int packs a back frame in the high 16 bits and a front frame in the low
                    // 16 bits. 0x00030005 draws frame 3 and then frame 5; a negative high half, as
                    // in 0xFFFF0005, skips the back frame. Each icon shifts one more frame width
                    // left of the text start.
                    for (int j = 0; j < frames.length; ++j) {
                        final int backFrame = frames[j] >> 16;
                        final int frame = frames[j] & 0xFFFF;
                        textX -= sprite.getWidth(frame);
                        // The line height ends as the larger of the font height and the last
                        // icon's height, not the tallest icon's.
                        lineHeight = Math.max(NetworkTask.fontHeight, sprite.getHeight(frame));
                        if (deferred) {
                            if (backFrame >= 0) {
                                GameState.mapView.addSpriteOverlay(sprite, backFrame, textX, lineY - lineHeight / 2, 6, onTop);
                            }
                            GameState.mapView.addSpriteOverlay(sprite, frame, textX, lineY - lineHeight / 2, 6, onTop);
                        }
                        else {
                            if (backFrame >= 0) {
                                sprite.drawFrameAnchored(graphics, backFrame, textX, lineY - lineHeight / 2, 0, 6);
                            }
                            sprite.drawFrameAnchored(graphics, frame, textX, lineY - lineHeight / 2, 0, 6);
                        }
                    }
                    // The icons moved textX left, so the text start is computed again.
                    textX = centerX - NetworkTask.font.stringWidth(text) / 2;
                }
                // Style 0 draws outlined text, style 1 draws plain text in the label colour, and
                // any other value draws only the icons.
                switch (this.layout[2]) {
                    case 0: {
                        if (deferred) {
                            GameState.mapView.addTextOverlay(text, textX, lineY, color, 0, 36, true, onTop);
                            break;
                        }
                        GameUtils.drawOutlinedText(graphics, text, textX, lineY, color, 0, 36);
                        break;
                    }
                    case 1: {
                        if (deferred) {
                            GameState.mapView.addTextOverlay(text, textX, lineY, color, 0, 36, false, onTop);
                            break;
                        }
                        graphics.setColor(color);
                        GameUtils.drawTextLine(graphics, text, textX, lineY, 36);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Lines stack upward: the next line sits one line height plus layout[1] higher.
                lineY -= this.layout[1] + lineHeight;
            }
            // The total height of the painted lines, measured from the top of the bubble bounds.
            this.labelHeight = this.bubbleBounds[1] + y - lineY;
        }
        else {
            this.labelHeight = 0;
        }
    }
    
    /**
     * Moves along one of the direction codes, using GameUtils.directionDy with axis 0 for x and
     * axis 1 for y.
     */
    private void applyOffset(final int dir, final int distance) {
        this.posX += GameUtils.directionDy((byte)0, dir, distance);
        this.posY += GameUtils.directionDy((byte)1, dir, distance);
    }
    
    private void drawHpMpBars(final Graphics graphics, final int x, final int y) {
        final Actor actor = this.state.actor;
        // Bars are drawn only for kind-6 actors, and only when the actor's slot is present in the
        // attendant bag.
        if (actor.getKind() == 6) {
            // The setting is read once for the whole class and cached in the static field.
            if (MapActor.needDrawHpMp == -1) {
                MapActor.needDrawHpMp = GameUtils.getInt("NEED_DRAW_HP_MP_2011");
            }
            if (MapActor.needDrawHpMp != 1) {
                // With no attendant bag registry yet, the method returns without caching, so the
                // check runs again on the next frame.
                if (this.bagState == -1) {
                    final Registry registry = (Registry)GameState.instance.getAttribute("vmDataAttendantBag");
                    if (registry == null) {
                        return;
                    }
                    if (registry.get(new Integer(actor.getSlot())) == null) {
                        this.bagState = 0;
                    }
                    else {
                        this.bagState = 1;
                    }
                }
                if (this.bagState != 0) {
                    if (SanguoCanvas.screenWidth >= 480) {
                        MapActor.barWidth = 40;
                        MapActor.barHeight = 5;
                    }
                    if (this.dirty) {
                        this.updateBounds();
                    }
                    // Bars are centred on x and placed above the bubble bounds with one font
                    // height plus 4 pixels of space.
                    final int barX = x - (MapActor.barWidth >> 1);
                    final int barY = y - this.bubbleBounds[3] - NetworkTask.font.getHeight() - 4;
                    graphics.setColor(16777215);
                    graphics.fillRect(barX, barY, MapActor.barWidth, MapActor.barHeight);
                    graphics.setColor(2236962);
                    graphics.drawRect(barX, barY, MapActor.barWidth, MapActor.barHeight);
                    graphics.setColor(16711680);
                    // The fill length is width * (barWidth - 2) / anchorX. With barWidth 20, width
                    // 50 and anchorX 100 that is 50*18/100 = 9 pixels. A zero anchorX skips the
                    // fill, which also avoids dividing by zero; wide screens draw four shaded
                    // rows, others two.
                    if (actor.anchorX != 0) {
                        if (SanguoCanvas.screenWidth >= 480) {
                            graphics.setColor(16745819);
                            graphics.drawLine(barX + 1, barY + 1, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 1);
                            graphics.setColor(16726297);
                            graphics.drawLine(barX + 1, barY + 2, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 2);
                            graphics.setColor(11599872);
                            graphics.drawLine(barX + 1, barY + 3, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 3);
                            graphics.setColor(13566040);
                            graphics.drawLine(barX + 1, barY + 4, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 4);
                        }
                        else {
                            graphics.setColor(16728576);
                            graphics.drawLine(barX + 1, barY + 1, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 1);
                            graphics.setColor(12320791);
                            graphics.drawLine(barX + 1, barY + 2, barX + 1 + actor.width * (MapActor.barWidth - 2) / actor.anchorX, barY + 2);
                        }
                    }
                    graphics.setColor(16777215);
                    // The second bar sits barHeight + 2 pixels below the first and fills by height
                    // over anchorY in the same way.
                    graphics.fillRect(barX, MapActor.barHeight + barY + 2, MapActor.barWidth, MapActor.barHeight);
                    graphics.setColor(0);
                    graphics.drawRect(barX, MapActor.barHeight + barY + 2, MapActor.barWidth, MapActor.barHeight);
                    graphics.setColor(255);
                    if (actor.anchorY != 0) {
                        if (SanguoCanvas.screenWidth >= 480) {
                            graphics.setColor(5759487);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 3, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 3);
                            graphics.setColor(1875199);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 4, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 4);
                            graphics.setColor(20946);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 5, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 5);
                            graphics.setColor(41727);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 6, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 6);
                        }
                        else {
                            graphics.setColor(52479);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 3, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 3);
                            graphics.setColor(41727);
                            graphics.drawLine(barX + 1, MapActor.barHeight + barY + 4, barX + 1 + actor.height * (MapActor.barWidth - 2) / actor.anchorY, MapActor.barHeight + barY + 4);
                        }
                    }
                }
            }
        }
    }
    
    // The back pass only draws frames of height 2, and the front pass only the rest
    private void drawFloatTexts(final Graphics graphics, final int x, final int y, final boolean backPass) {
        final int size = this.floatTexts.size();
        final Vector floatTexts = new Vector();
        for (int i = 0; i < size; ++i) {
            final SpriteFrame spriteFrame = (SpriteFrame)this.floatTexts.elementAt(i);
            // A positive anchorY is a start delay still counting down in update, so the frame is
            // kept without drawing.
            if (spriteFrame.anchorY > 0) {
                floatTexts.addElement(spriteFrame);
            }
            else if (backPass == (spriteFrame.height == 2)) {
                // Heights 0 and 3 are passed to mapView as effects instead of being drawn here.
                if (spriteFrame.height == 0) {
                    GameState.mapView.addEffect(spriteFrame, x, y, false);
                }
                else if (spriteFrame.height == 3) {
                    GameState.mapView.addEffect(spriteFrame, x, y, true);
                }
                else if (spriteFrame.visible) {
                    if (spriteFrame.anchorX <= spriteFrame.duration) {
                        spriteFrame.draw(graphics, x + spriteFrame.delay * spriteFrame.anchorX * spriteFrame.layer, y - spriteFrame.delay * spriteFrame.anchorX, spriteFrame.offsetX, spriteFrame.frameIndex, 0, 0, 0);
                    }
                    else if (spriteFrame.anchorX - spriteFrame.duration < spriteFrame.opacity) {
                        spriteFrame.draw(graphics, x + spriteFrame.delay * spriteFrame.duration * spriteFrame.layer, y - spriteFrame.delay * spriteFrame.duration, spriteFrame.offsetX, spriteFrame.frameIndex, 0, 0, 0);
                    }
                    else {
                        final int risen = spriteFrame.anchorX - spriteFrame.duration - spriteFrame.opacity;
                        spriteFrame.draw(graphics, spriteFrame.delay * spriteFrame.duration * spriteFrame.layer + x, y - spriteFrame.delay * spriteFrame.duration - risen * spriteFrame.scale, spriteFrame.offsetX, spriteFrame.frameIndex, 0, 0, 0);
                    }
                }
                else {
                    // Other frames get anchorX * 100 / width as a percent of their lifetime.
                    spriteFrame.draw(graphics, x, y, spriteFrame.offsetX, spriteFrame.frameIndex, spriteFrame.flags, spriteFrame.anchorX * 100 / spriteFrame.width, spriteFrame.anchorX);
                }
                // A frame is dropped once its tick count reaches width; frames of the other pass
                // are carried over untouched.
                if (spriteFrame.anchorX >= spriteFrame.width) {
                    continue;
                }
                floatTexts.addElement(spriteFrame);
            }
            else {
                floatTexts.addElement(spriteFrame);
            }
        }
        this.floatTexts = floatTexts;
    }
    
    final void showHeadBubble(final int frame) {
        if (this.bubbles.size() != 0 && !this.state.actor.paused) {
            final Animation animation = (Animation)this.bubbles.firstElement();
            if (animation != null) {
                this.updateBubbleFrame(animation.getName(), frame, 0, -1, null, true);
                this.state.paused = true;
            }
        }
    }
    
    private void accumulateStep() {
        // Speed is raised by speedBonus percent and scaled by the average frame time, in
        // hundredths. Speed 60, bonus 0 and 50 ms give 60*100*50/1000 = 300, so a step of 3 with
        // nothing left over; at 45 ms it gives 270, a step of 2 with 70 carried.
        this.moveRemainder += this.speed * (this.speedBonus + 100) * SanguoCanvas.avgFrameTime / 1000;
        this.moveStep = this.moveRemainder / 100;
        this.moveRemainder -= this.moveStep * 100;
        SanguoCanvas.recordFrames = true;
    }
    
    /**
     * Rebuilds the cached bounds from zero, feeding the current layers of each playing animation
     * to GameUtils.computeRectUnion. With nothing playing the bounds stay at zero; dirty is
     * cleared afterwards.
     */
    private void updateBounds() {
        this.bubbleBounds[0] = 0;
        this.bubbleBounds[1] = 0;
        this.bubbleBounds[2] = 0;
        this.bubbleBounds[3] = 0;
        for (int size = this.bubbles.size(), i = 0; i < size; ++i) {
            final Animation animation = (Animation)this.bubbles.elementAt(i);
            if (animation.isPlaying()) {
                GameUtils.computeRectUnion(this.bubbleBounds, animation.getCurrentLayers());
            }
        }
        this.dirty = false;
    }
    
    // Picks one of eight directions from the touch position relative to the direction pad center
    private void moveByTouch() {
        if (SanguoCanvas.getUiModel().equals("AndroidNew") || SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            // With neither a press nor a release the touch point stays at (0,0); a release
            // overrides a press read in the same frame.
            int touchX = 0;
            int touchY = 0;
            if (SanguoCanvas.isTouchPressed()) {
                touchX = SanguoCanvas.getCursorX();
                touchY = SanguoCanvas.getCursorY();
            }
            if (SanguoCanvas.isTouchReleased()) {
                touchX = SanguoCanvas.getReleaseX();
                touchY = SanguoCanvas.getReleaseY();
            }
            final int[] array = (int[])GameUtils.getValue("varGamePanelDirectKey");
            // The pad centre comes from entries 8 and 9 of the varGamePanelDirectKey array.
            final int centerX = array[8];
            final int centerY = array[9];
            double dirX;
            double dirY;
            // Each branch tests a point against four lines through the pad centre to find which of
            // eight sectors holds it. Diagonal vectors use components near 0.707 on both axes, so
            // a diagonal step covers about the same distance as a straight one.
            if (touchY >= centerY + 2.414213562373095 * (touchX - centerX) && touchY > centerY + -2.4142135623730954 * (touchX - centerX) && touchX <= centerX + 0.41421356237309503 * (touchY - centerY) && touchX > centerX + -0.41421356237309515 * (touchY - centerY)) {
                dirX = 0.0;
                dirY = 1.0;
            }
            else if (touchY <= centerY + -2.4142135623730954 * (touchX - centerX) && touchY > centerY + -0.41421356237309515 * (touchX - centerX) && touchX <= centerX + -0.41421356237309515 * (touchY - centerY) && touchX > centerX + -2.4142135623730954 * (touchY - centerY)) {
                dirX = -0.7071067811865476;
                dirY = 0.7071067811865475;
            }
            else if (touchY <= centerY + -0.41421356237309515 * (touchX - centerX) && touchY > centerY + 0.41421356237309503 * (touchX - centerX) && touchX <= centerX + -2.4142135623730954 * (touchY - centerY) && touchX < centerX + 2.414213562373095 * (touchY - centerY)) {
                dirX = -1.0;
                dirY = 0.0;
            }
            else if (touchY <= centerY + 0.41421356237309503 * (touchX - centerX) && touchY > centerY + 2.414213562373095 * (touchX - centerX) && touchX >= centerX + 2.414213562373095 * (touchY - centerY) && touchX < centerX + 0.41421356237309503 * (touchY - centerY)) {
                dirX = -0.7071067811865476;
                dirY = -0.7071067811865475;
            }
            else if (touchY <= centerY + 2.414213562373095 * (touchX - centerX) && touchY < centerY + -2.4142135623730954 * (touchX - centerX) && touchX >= centerX + 0.41421356237309503 * (touchY - centerY) && touchX < centerX + -0.41421356237309515 * (touchY - centerY)) {
                dirX = 0.0;
                dirY = -1.0;
            }
            else if (touchY >= centerY + -2.4142135623730954 * (touchX - centerX) && touchY < centerY + -0.41421356237309515 * (touchX - centerX) && touchX >= centerX + -0.41421356237309515 * (touchY - centerY) && touchX < centerX + -2.4142135623730954 * (touchY - centerY)) {
                dirX = 0.7071067811865476;
                dirY = -0.7071067811865475;
            }
            else if (touchY >= centerY + -0.41421356237309515 * (touchX - centerX) && touchY < centerY + 0.41421356237309503 * (touchX - centerX) && touchX >= centerX + -2.4142135623730954 * (touchY - centerY) && touchX > centerX + 2.414213562373095 * (touchY - centerY)) {
                dirX = 1.0;
                dirY = 0.0;
            }
            else if (touchY >= centerY + 0.41421356237309503 * (touchX - centerX) && touchY < centerY + 2.414213562373095 * (touchX - centerX) && touchX <= centerX + 2.414213562373095 * (touchY - centerY) && touchX > centerX + 0.41421356237309503 * (touchY - centerY)) {
                dirX = 0.7071067811865476;
                dirY = 0.7071067811865475;
            }
            else {
                // A point that fits no sector, such as the exact centre, moves the actor right.
                dirX = 1.0;
                dirY = 0.0;
            }
            if (this.pathing) {
                if (this.dirty) {
                    this.updateBounds();
                }
                this.rect = this.computeBoundRect(this.rect, false);
                final int left = this.rect[0];
                final int top = this.rect[1];
                final int width = this.rect[2];
                final int height = this.rect[3];
                // The footprint is tested at its shifted position together with the sector from
                // quadrantOf; the returned distance replaces moveStep, and 0 cancels the move.
                final int allowed = GameState.clipMove((int)(this.moveStep * dirX + left), (int)(this.moveStep * dirY + top), width, height, this.quadrantOf(touchX, touchY, centerX, centerY), this.moveStep, left, top);
                if (allowed != 0) {
                    this.moveAlong(dirX, dirY, allowed);
                }
            }
            else {
                this.moveAlong(dirX, dirY, this.moveStep);
            }
        }
    }
    
    /**
     * Touch-pad stepping in the stored direction, used only on the AndroidNew and AndroidLargeNew
     * models. With pathing on, a blocked step tries sideways slides before giving up.
     */
    private void stepTouchDirection() {
        if (SanguoCanvas.getUiModel().equals("AndroidNew") || SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            if (this.pathing) {
                if (this.dirty) {
                    this.updateBounds();
                }
                this.rect = this.computeBoundRect(this.rect, false);
                final int left = this.rect[0];
                final int top = this.rect[1];
                final int width = this.rect[2];
                final int height = this.rect[3];
                final int allowed = GameState.clipMove(GameUtils.directionDy((byte)0, this.direction, this.moveStep) + left, GameUtils.directionDy((byte)1, this.direction, this.moveStep) + top, width, height, this.direction, this.moveStep, left, top);
                if (allowed != 0) {
                    this.applyOffset(this.direction, allowed);
                    return;
                }
                // Blocked straight ahead: try sliding sideways, farther each round
                for (int i = 1; i <= SanguoCanvas.slideLimit; i += SanguoCanvas.slideStep) {
                    // Directions 0 and 3 try sides 2 and 1, and directions 1 and 2 try sides 3 and
                    // 0; any other code tests the same direction twice.
                    byte sideA = this.direction;
                    byte sideB = this.direction;
                    // Each round tests one step times i to each side, with i growing by slideStep
                    // up to slideLimit.
                    final int reach = this.moveStep * i;
                    switch (this.direction) {
                        case 0:
                        case 3: {
                            sideA = 2;
                            break;
                        }
                        case 1:
                        case 2: {
                            sideA = 3;
                            break;
                        }
                    }
                    final int allowedA = GameState.clipMove(GameUtils.directionDy((byte)0, sideA, reach) + left, GameUtils.directionDy((byte)1, sideA, reach) + top, width, height, sideA, reach, left, top);
                    switch (this.direction) {
                        case 0:
                        case 3: {
                            sideB = 1;
                            break;
                        }
                        case 1:
                        case 2: {
                            sideB = 0;
                            break;
                        }
                    }
                    final int allowedB = GameState.clipMove(GameUtils.directionDy((byte)0, sideB, reach) + left, GameUtils.directionDy((byte)1, sideB, reach) + top, width, height, sideB, reach, left, top);
                    // The freer side wins, but the slide is capped at half a step. With moveStep 4
                    // where side A allows 0 and side B allows 4, the actor slides 2 toward B.
                    if (allowedA != allowedB) {
                        if (allowedA > allowedB) {
                            this.applyOffset(sideA, Math.min(allowedA, this.moveStep >> 1));
                            return;
                        }
                        this.applyOffset(sideB, Math.min(allowedB, this.moveStep >> 1));
                        return;
                    }
                    else if (allowedA == 0) {
                        return;
                    }
                }
                return;
            }
            this.applyOffset(this.direction, this.moveStep);
        }
    }
    
    /**
     * Key stepping for UI models other than AndroidNew. It follows the same slide rules as
     * stepTouchDirection, and update calls it only when neither Android model is active.
     */
    private void stepKeyDirection() {
        if (SanguoCanvas.getUiModel().equals("AndroidNew")) {
            return;
        }
        if (this.pathing) {
            if (this.dirty) {
                this.updateBounds();
            }
            this.rect = this.computeBoundRect(this.rect, false);
            final int left = this.rect[0];
            final int top = this.rect[1];
            final int width = this.rect[2];
            final int height = this.rect[3];
            final int allowed = GameState.clipMove(GameUtils.directionDy((byte)0, this.direction, this.moveStep) + left, GameUtils.directionDy((byte)1, this.direction, this.moveStep) + top, width, height, this.direction, this.moveStep, left, top);
            if (allowed != 0) {
                this.applyOffset(this.direction, allowed);
                return;
            }
            // Blocked straight ahead: try sliding sideways, farther each round
            for (int i = 1; i <= SanguoCanvas.slideLimit; i += SanguoCanvas.slideStep) {
                byte sideA = this.direction;
                byte sideB = this.direction;
                final int reach = this.moveStep * i;
                switch (this.direction) {
                    case 0:
                    case 3: {
                        sideA = 2;
                        break;
                    }
                    case 1:
                    case 2: {
                        sideA = 3;
                        break;
                    }
                }
                final int allowedA = GameState.clipMove(GameUtils.directionDy((byte)0, sideA, reach) + left, GameUtils.directionDy((byte)1, sideA, reach) + top, width, height, sideA, reach, left, top);
                switch (this.direction) {
                    case 0:
                    case 3: {
                        sideB = 1;
                        break;
                    }
                    case 1:
                    case 2: {
                        sideB = 0;
                        break;
                    }
                }
                final int allowedB = GameState.clipMove(GameUtils.directionDy((byte)0, sideB, reach) + left, GameUtils.directionDy((byte)1, sideB, reach) + top, width, height, sideB, reach, left, top);
                // Moves toward the side that allows more, by at most half a step; equal and zero
                // stops, and equal and open tries a wider reach.
                if (allowedA != allowedB) {
                    if (allowedA > allowedB) {
                        this.applyOffset(sideA, Math.min(allowedA, this.moveStep >> 1));
                        return;
                    }
                    this.applyOffset(sideB, Math.min(allowedB, this.moveStep >> 1));
                    return;
                }
                else if (allowedA == 0) {
                    return;
                }
            }
            return;
        }
        this.applyOffset(this.direction, this.moveStep);
    }
    
    public int getCurrentValue() {
        return this.currentValue;
    }
    
    /**
     * Returns null when no animation has this name.
     */
    public Animation getBubble(final String name) {
        return (Animation)this.bubbleMap.get(name);
    }
    
    public void setBubbleText(final String name, final String text) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            // Unknown names are ignored here and in the other name-based setters below.
            animation.addSourceFrame(text);
        }
    }
    
    public void setBubbleOrder(final String name, final int order) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            animation.setOrder(order);
        }
    }
    
    /**
     * Labels draw in the order added, each one above the last.
     */
    public void addLabel(final String text, final int color, final Sprite sprite, final int[] frames) {
        this.labels.addElement(new Object[] { text, new Integer(color), sprite, frames });
    }
    
    public void updateBubbleFrame(final String name, final int frame, final int start, final int end, final Object listener, final boolean all) {
        // With all set the name is ignored and every animation gets the frame range and listener.
        // In both cases the bounds are marked stale, since the playing frames changed.
        if (all) {
            for (int size = this.bubbles.size(), i = 0; i < size; ++i) {
                ((Animation)this.bubbles.elementAt(i)).setFrame(frame, start, end, (FrameListener)listener);
            }
        }
        else {
            final Animation animation = (Animation)this.bubbleMap.get(name);
            if (animation != null) {
                animation.setFrame(frame, start, end, (FrameListener)listener);
            }
        }
        this.dirty = true;
    }
    
    public void updateBubbleRect(final String name, final int left, final int top, final int width, final int height) {
        new Animation(name);
        // Sets the layer value of the named animation; nothing happens if the name is unknown.
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            animation.setLayerValue(left, top, width, height);
        }
    }
    
    /**
     * Kind 0 stores offsetX, any other kind stores resourceName. width is the lifetime in ticks
     * checked by drawFloatTexts, and anchorY is the number of update ticks to wait before the text
     * starts.
     */
    public void addText(final byte kind, final String resourceName, final int offsetX, final int frameIndex, final int flags, final int width, final int height, final int anchorY) {
        final SpriteFrame spriteFrame = new SpriteFrame();
        spriteFrame.kind = kind;
        if (spriteFrame.kind == 0) {
            spriteFrame.offsetX = offsetX;
        }
        else {
            spriteFrame.resourceName = resourceName;
        }
        spriteFrame.frameIndex = frameIndex;
        spriteFrame.flags = flags;
        spriteFrame.width = width;
        spriteFrame.height = height;
        spriteFrame.anchorY = anchorY;
        this.queueFloatText(spriteFrame);
    }
    
    public void addTextAnimated(final byte kind, final String resourceName, final int offsetX, final int frameIndex, final int layer, final int duration, final int delay, final int opacity, final int rotation, final int scale, final int height, final int anchorY) {
        final SpriteFrame spriteFrame = new SpriteFrame();
        spriteFrame.kind = kind;
        if (spriteFrame.kind == 0) {
            spriteFrame.offsetX = offsetX;
        }
        else {
            spriteFrame.resourceName = resourceName;
        }
        spriteFrame.layer = layer;
        spriteFrame.frameIndex = frameIndex;
        spriteFrame.duration = duration;
        spriteFrame.delay = delay;
        spriteFrame.opacity = opacity;
        spriteFrame.rotation = rotation;
        spriteFrame.scale = scale;
        spriteFrame.height = height;
        spriteFrame.visible = true;
        // The lifetime covers the rise, the hold and the last phase, so the text is dropped right
        // after it finishes. visible selects the phased drawing in drawFloatTexts.
        spriteFrame.width = duration + rotation + opacity;
        spriteFrame.anchorY = anchorY;
        this.queueFloatText(spriteFrame);
    }
    
    public void setCurrentValue(final int currentValue) {
        this.currentValue = currentValue;
    }
    
    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    public void addPathPoint(final int dir, final int count, final int distance) {
        // The fourth entry counts progress from 0 up to count as draw consumes the point.
        final int[] array = { dir, count, distance, 0 };
        this.pathPoints.addElement(array);
    }
    
    public void moveTo(final int targetX, final int targetY, final int bodyOffset, final int bodyOffsetAlt, final int defaultSpeed, final Actor target) {
        // Uses no prediction, no steering and packedTarget -1, so the target coordinates are used
        // as given.
        this.moveAndTrack(targetX, targetY, bodyOffset, bodyOffsetAlt, false, 0, 0, defaultSpeed, target, false, -1);
    }
    
    public void moveAndTrack(int targetX, int targetY, final int bodyOffset, final int bodyOffsetAlt, final boolean predict, final int angle, final int startTime, final int defaultSpeed, final Actor target, final boolean steering, final int packedTarget) {
        // The whole call is ignored while the actor is paused.
        if (!this.state.actor.paused) {
            // Prediction runs only with no packed target and a positive lead distance. The target
            // is first moved forward along angle by how far it travelled since startTime; cos and
            // sin come scaled by 10000, and the long math keeps the products from overflowing.
            if (predict && packedTarget < 0 && SanguoCanvas.leadDistance > 0) {
                final int elapsed = NetworkTask.getSyncedTime() - startTime;
                final int lead = SanguoCanvas.leadDistance;
                if (elapsed > 0) {
                    final int travelled = elapsed * defaultSpeed / 1000;
                    targetX += (int)((long)travelled * GameUtils.cosDegrees(angle) / 10000L);
                    targetY += (int)((long)travelled * GameUtils.sinDegrees(angle) / 10000L);
                }
                final int distance = GameUtils.distance(this.posX, this.posY, targetX, targetY);
                // Already at the predicted point: head straight for a point leadDistance ahead of
                // it.
                if (distance == 0) {
                    this.state.startX = this.posX;
                    this.state.startY = this.posY;
                    this.state.endX = (int)((long)lead * GameUtils.cosDegrees(angle) / 10000L) + targetX;
                    this.state.endY = (int)((long)lead * GameUtils.sinDegrees(angle) / 10000L) + targetY;
                    this.state.speed = defaultSpeed;
                    this.state.pending = false;
                }
                else {
                    // Catch up with the predicted position first, then continue ahead
                    final int catchUpTime = distance * 1000 / Math.max(this.state.speed, defaultSpeed);
                    final int reach = defaultSpeed * catchUpTime / 1000;
                    final int meetX = (int)((long)reach * GameUtils.cosDegrees(angle) / 10000L) + targetX;
                    final int meetY = (int)((long)reach * GameUtils.sinDegrees(angle) / 10000L) + targetY;
                    final int catchUpSpeed = GameUtils.distance(this.posX, this.posY, meetX, meetY) * 1000 / catchUpTime;
                    this.state.startX = this.posX;
                    this.state.startY = this.posY;
                    this.state.endX = meetX;
                    this.state.endY = meetY;
                    this.state.speed = catchUpSpeed;
                    this.state.targetX = (int)((long)lead * GameUtils.cosDegrees(angle) / 10000L) + targetX;
                    this.state.targetY = (int)((long)lead * GameUtils.sinDegrees(angle) / 10000L) + targetY;
                    this.state.defaultSpeed = defaultSpeed;
                    this.state.pending = true;
                }
            }
            else {
                this.state.startX = this.posX;
                this.state.startY = this.posY;
                // A packed target holds x in the high 16 bits and y in the low 16; 0x00640032
                // gives (100,50), doubled to (200,100) on AndroidLargeNew. A zero or negative
                // packed value falls back to targetX and targetY.
                if (packedTarget > 0) {
                    this.state.endX = (packedTarget >> 16 & 0xFFFF);
                    this.state.endY = (packedTarget & 0xFFFF);
                    if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                        this.state.endX <<= 1;
                        this.state.endY <<= 1;
                    }
                }
                else {
                    this.state.endX = targetX;
                    this.state.endY = targetY;
                }
                this.state.speed = defaultSpeed;
                this.state.pending = false;
            }
            if (steering) {
                this.state.steering = true;
                int normalizedAngle;
                // Brings negative angles into 0..359: -30 becomes 330, and -720 becomes 360, which
                // the modulo turns into 0.
                if (angle < 0) {
                    normalizedAngle = angle + (-angle / 360 + 1) * 360;
                }
                else {
                    normalizedAngle = angle;
                }
                this.state.angle = normalizedAngle % 360;
            }
            else {
                this.state.steering = false;
            }
            this.state.owner = target;
            this.state.bodyOffset = bodyOffset;
            if (predict && packedTarget < 0) {
                this.state.bodyOffsetAlt = bodyOffset;
            }
            else {
                this.state.bodyOffsetAlt = bodyOffsetAlt;
            }
            this.state.paused = false;
            this.state.stepped = true;
            // The mover's first result sets both the facing and walking direction, and its second
            // sets the idle direction. The head animation shows the moving or idle frame, offset
            // by bodyOffset.
            final int[] nextPosition = this.state.nextPosition();
            this.setDirection(nextPosition[0]);
            this.setWalkDirection(nextPosition[0]);
            this.setIdleDirection(nextPosition[1]);
            if (this.state.owner.canMove()) {
                this.showHeadBubble(this.direction + bodyOffset);
            }
            else {
                this.showHeadBubble(this.idleDirection + bodyOffset);
            }
        }
    }
    
    public void addBubble(final Animation animation) {
        // A name already present is ignored, so the first animation added under a name stays.
        if (!this.bubbleMap.containsKey(animation.getName())) {
            this.bubbles.addElement(animation);
            this.bubbleMap.put(animation.getName(), animation);
        }
    }
    
    public void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        if (!this.visible) {
            return;
        }
        // Converts to screen space; the camera position is subtracted from the world position.
        final int screenX = this.posX - cameraX;
        final int screenY = this.posY - cameraY;
        int drawX;
        int drawY;
        // A path point only shifts where the animations are drawn, by neighborOffset times
        // distance for the current progress. It advances once per draw call and is removed after
        // count draws. Labels, texts and bars still use the unshifted position.
        if (this.pathPoints.size() > 0) {
            final int[] array = (int[])this.pathPoints.firstElement();
            drawX = screenX + GameUtils.neighborOffset((byte)0, array[0], array[3]) * array[2];
            drawY = GameUtils.neighborOffset((byte)1, array[0], array[3]) * array[2] + screenY;
            array[3]++;
            if (array[3] >= array[1]) {
                this.pathPoints.removeElementAt(0);
            }
        }
        else {
            drawY = screenY;
            drawX = screenX;
        }
        // Paint mode 2 puts labels beneath the animations, drawn right away.
        if (this.layout[5] == 2) {
            this.paintLabels(graphics, screenX, screenY, false, false);
        }
        this.drawFloatTexts(graphics, screenX, screenY, true);
        for (int size = this.bubbles.size(), i = 0; i < size; ++i) {
            ((Animation)this.bubbles.elementAt(i)).draw(graphics, drawX, drawY);
        }
        // Mode 1 paints after the bubbles directly, mode 0 queues them, and any other mode but 2
        // queues them on the top layer.
        if (this.layout[5] == 1) {
            this.paintLabels(graphics, screenX, screenY, false, false);
        }
        else if (this.layout[5] == 0) {
            this.paintLabels(graphics, screenX, screenY, true, false);
        }
        else if (this.layout[5] != 2) {
            this.paintLabels(graphics, screenX, screenY, true, true);
        }
        this.drawFloatTexts(graphics, screenX, screenY, false);
        // Text lines set by setTextLines always go through the deferred text block while they
        // last.
        if (this.textLines != null) {
            this.drawLabelsAt(graphics, screenX, screenY, true);
        }
        this.drawHpMpBars(graphics, screenX, screenY);
    }
    
    public void drawLabelsAt(final Graphics graphics, final int x, final int y, final boolean deferred) {
        if (this.dirty) {
            this.updateBounds();
        }
        // The block sits above the bubble bounds height and one font height per label, so it
        // clears both.
        GameState.mapView.addTextBlock(this.textLines, x, y - this.bubbleBounds[3] - this.labels.size() * NetworkTask.fontHeight, deferred);
    }
    
    public void setDrawLabels(final boolean drawLabels) {
        this.drawLabels = drawLabels;
    }
    
    public void setLayout(final int[] layout) {
        this.layout = layout;
    }
    
    /**
     * Fills the given array with a small footprint centred on the position and returns that same
     * array. AndroidLargeNew uses 18 wide by 9 high; other models use 10 by 4. Example: at
     * (100,200) on other models it gives [95,198,10,4]. fullWidth takes the width from the bubble
     * bounds instead.
     */
    public int[] computeBoundRect(final int[] array, final boolean fullWidth) {
        int width = 18;
        int height;
        if (this.dirty) {
            this.updateBounds();
        }
        if (SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
            height = 18;
        }
        else {
            height = 8;
            width = 10;
        }
        if (fullWidth) {
            width = this.bubbleBounds[2];
        }
        array[0] = this.posX - width / 2;
        array[1] = this.posY - height / 4;
        array[2] = width;
        array[3] = height / 2;
        return array;
    }
    
    public byte getDirection() {
        return this.direction;
    }
    
    public void setSpeed(final int speed) {
        // Values outside the short range wrap when stored.
        this.speed = (short)speed;
    }
    
    public void removeBubble(final String name) {
        // Removes the name from the map, then only the first animation with that name from the
        // draw list.
        this.bubbleMap.remove(name);
        final int size = this.bubbles.size();
        int found = 0;
        while (true) {
            if (found >= size) {
                found = -1;
                break;
            }
            if (((Animation)this.bubbles.elementAt(found)).getName().equals(name)) {
                break;
            }
            ++found;
        }
        if (found >= 0) {
            this.bubbles.removeElementAt(found);
        }
    }
    
    public void setTextLines(final String text, final int duration) {
        this.textLines = null;
        this.textLines = GameUtils.splitString(text, '\n');
        // Cancelling the old timer keeps an earlier timeout from clearing the new lines; update
        // clears textLines once the timer runs out.
        if (this.textId != -1) {
            Timer.cancel(this.textId);
        }
        this.textId = Timer.start(duration);
    }
    
    public void setAutoMove(final boolean autoMove) {
        this.autoMove = autoMove;
    }
    
    public int getX() {
        return this.posX;
    }
    
    public void setSpeedBonus(final int speedBonus) {
        this.speedBonus = (short)speedBonus;
    }
    
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public boolean isBubbleDone(final String name) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        // An unknown name counts as not done.
        return animation != null && animation.isAtEnd();
    }
    
    public int getY() {
        return this.posY;
    }
    
    public void showBubble(final String name) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            animation.setPlaying(true);
        }
    }
    
    public void setActive(final boolean active) {
        this.active = active;
    }
    
    /**
     * Returns {direction, x, y} for a point steps bubble-sizes ahead in the current direction,
     * using GameUtils.directionDx per axis.
     */
    public int[] positionAhead(final int steps) {
        if (this.dirty) {
            this.updateBounds();
        }
        return new int[] { this.direction, this.posX + GameUtils.directionDx((byte)0, this.direction, this.bubbleBounds[2]) * steps, this.posY + GameUtils.directionDx((byte)1, this.direction, this.bubbleBounds[3]) * steps };
    }
    
    public void hideBubble(final String name) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            animation.setPlaying(false);
        }
    }
    
    public int getSpeed() {
        return this.speed;
    }
    
    public void setPathing(final boolean pathing) {
        this.pathing = pathing;
    }
    
    public void setDirection(final int direction) {
        this.direction = (byte)direction;
    }
    
    public void activateBubble(final String name) {
        final Animation animation = (Animation)this.bubbleMap.get(name);
        if (animation != null) {
            // Sets the mirrored flag, which also stops findFreeBubble from returning this
            // animation.
            animation.setMirrored(true);
        }
    }
    
    public int getSpeedBonus() {
        return this.speedBonus;
    }
    
    public void setWalkDirection(final int walkDirection) {
        this.walkDirection = (byte)walkDirection;
    }
    
    /**
     * A snapshot of the names, in whatever order the Hashtable enumerates them.
     */
    public Vector getBubbleKeys() {
        final Vector vector = new Vector();
        final Enumeration<Object> keys = (Enumeration<Object>)this.bubbleMap.keys();
        while (keys.hasMoreElements()) {
            vector.addElement(keys.nextElement());
        }
        return vector;
    }
    
    public void setIdleDirection(final int idleDirection) {
        this.idleDirection = (byte)idleDirection;
    }
    
    public boolean hasBubble(final String name) {
        return this.bubbleMap.get(name) != null;
    }
    
    public Animation findFreeBubble() {
        // Returns the first playing animation in draw order that is not mirrored, or null.
        for (int i = 0; i < this.bubbles.size(); ++i) {
            final Animation animation = (Animation)this.bubbles.elementAt(i);
            if (animation.isPlaying() && !animation.isMirrored()) {
                return animation;
            }
        }
        return null;
    }
    
    public void setTargetIndex(final int targetIndex) {
        this.targetIndex = targetIndex;
    }
    
    /**
     * This sorts ascending by order in place, and draw walks the list in that order, so a higher
     * order draws later. Equal orders may change places.
     */
    public void sortBubbles() {
        final int size = this.bubbles.size();
        for (int i = 0; i < size - 1; ++i) {
            // animation always holds whatever currently sits at slot i, so later comparisons use
            // the smallest order found so far.
            Animation animation = (Animation)this.bubbles.elementAt(i);
            for (int j = i + 1; j < size; ++j) {
                final Animation other = (Animation)this.bubbles.elementAt(j);
                if (animation.getOrder() > other.getOrder()) {
                    this.bubbles.setElementAt(animation, j);
                    this.bubbles.setElementAt(other, i);
                    animation = other;
                }
            }
        }
    }
    
    public int getWalkDirection() {
        return this.walkDirection;
    }
    
    public int getIdleDirection() {
        return this.idleDirection;
    }
    
    public boolean isAutoMove() {
        return this.autoMove;
    }
    
    public void clearLabels() {
        this.labels.removeAllElements();
    }
    
    public int getLabelHeight() {
        return this.labelHeight;
    }
    
    public void update() {
        // Movement happens only while active, and then only for a running mover or auto movement.
        // The mover path wins when both apply, and only kind-0 actors refresh moveStep for it.
        if (this.active && (this.autoMove || this.state.stepped)) {
            if (this.state.stepped) {
                if (this.state.actor.getKind() == 0) {
                    this.accumulateStep();
                }
                this.state.step();
            }
            else {
                this.accumulateStep();
                if (SanguoCanvas.getUiModel().equals("AndroidNew") || SanguoCanvas.getUiModel().equals("AndroidLargeNew")) {
                    // A setting of 1 steers by the exact touch sector; otherwise the stored
                    // direction is stepped.
                    if (GameUtils.getInt("InsideDirRectKey") == 1) {
                        this.moveByTouch();
                    }
                    else {
                        this.stepTouchDirection();
                    }
                }
                else {
                    this.stepKeyDirection();
                }
            }
        }
        this.hasBubbleUpdate = false;
        // Animations advance even while inactive, and hasBubbleUpdate records whether any of them
        // has a trigger pending this frame.
        for (int size = this.bubbles.size(), i = 0; i < size; ++i) {
            final Animation animation = (Animation)this.bubbles.elementAt(i);
            animation.advance();
            if (animation.hasPendingTrigger()) {
                this.hasBubbleUpdate = true;
            }
        }
        final int textCount = this.floatTexts.size();
        if (textCount > 0) {
            final Vector floatTexts = new Vector();
            final long now = GameUtils.now();
            for (int j = 0; j < textCount; ++j) {
                final SpriteFrame spriteFrame = (SpriteFrame)this.floatTexts.elementAt(j);
                // Delayed texts count their start delay down. Started texts count ticks in anchorX
                // and are also dropped once older than textLifetime milliseconds, besides the tick
                // limit in drawFloatTexts.
                if (spriteFrame.anchorY > 0) {
                    --spriteFrame.anchorY;
                    floatTexts.addElement(spriteFrame);
                }
                else {
                    ++spriteFrame.anchorX;
                    if (now - spriteFrame.lastMillis < SanguoCanvas.textLifetime) {
                        floatTexts.addElement(spriteFrame);
                    }
                }
            }
            this.floatTexts = floatTexts;
        }
        // Only the head of the queue counts down. With textDelay 3 it starts on the third update,
        // gets its start time, and the next entry begins its own countdown.
        if (this.pendingTexts.size() > 0) {
            final Object[] array = (Object[])this.pendingTexts.firstElement();
            final int ticksLeft = (int)array[1] - 1;
            if (ticksLeft <= 0) {
                this.pendingTexts.removeElementAt(0);
                final SpriteFrame spriteFrame = (SpriteFrame)array[0];
                spriteFrame.lastMillis = GameUtils.now();
                this.floatTexts.addElement(spriteFrame);
            }
            else {
                array[1] = new Integer(ticksLeft);
            }
        }
        // Clears the timed text block once its timer has no time left.
        if (this.textId != -1 && Timer.getRemaining(this.textId) <= 0) {
            this.textId = -1;
            this.textLines = null;
        }
    }
    
    public boolean hasPendingText() {
        // Queued texts are not counted, only started ones and pending animation triggers.
        return this.hasBubbleUpdate || this.floatTexts.size() != 0;
    }
    
    /**
     * Returns the shared screenRect array, rewritten by each call, so a caller that keeps it sees
     * later positions.
     */
    public int[] getScreenRect() {
        if (this.dirty) {
            this.updateBounds();
        }
        this.screenRect[0] = this.bubbleBounds[0] + this.posX;
        this.screenRect[1] = this.bubbleBounds[1] + this.posY;
        this.screenRect[2] = this.bubbleBounds[2];
        this.screenRect[3] = this.bubbleBounds[3];
        return this.screenRect;
    }
    
    public int getTargetIndex() {
        return this.targetIndex;
    }
    
    static {
        // Default bar size and the "not read yet" marker for the bar setting.
        MapActor.barWidth = 20;
        MapActor.barHeight = 3;
        MapActor.needDrawHpMp = -1;
    }
}
