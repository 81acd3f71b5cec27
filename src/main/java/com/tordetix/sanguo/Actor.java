/*
 * A map actor whose position, facing and bubbles live in its MapActor body, while this class keeps
 * movement routes, attached animations, attributes and child links. Each tick update advances the
 * animations, then walks either the waypoint list from setPath through advancePath or the
 * pathfinder route from moveToCell through followPath, and counts idle ticks. State changes and
 * arrivals are reported to the script VM by dispatchCommand, so commandBus must be non-null before
 * any method that dispatches runs. Movement, layout and drawing also read shared static state:
 * GameState.hero, GameState.mapView and SanguoCanvas.tileGrid.
 */
package com.tordetix.sanguo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.tordetix.map.Animation;
import com.tordetix.map.FrameListener;
import com.tordetix.map.Loader;
import com.tordetix.map.MapActor;
import com.tordetix.map.MapEntity;
import com.tordetix.map.ResourceCache;
import com.tordetix.sprite.Sprite;
import com.tordetix.sprite.SpriteGroup;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.BeamVm;
import javax.midp.ui.Graphics;

public abstract class Actor implements FrameListener, Loader, MapEntity {

    public int width, height;
    public int anchorX, anchorY;
    public int originX, originY;
    /**
     * tileW and tileH are the size arguments for body.moveTo on each route step; update compares
     * them with anchorTileW and anchorTileH before sending 10170.
     */
    public int tileW, tileH;
    public int anchorTileW, anchorTileH;
    public byte layer;
    public int state;
    public int flags;
    public int extraA;
    public int extraB;
    public boolean visible;
    /**
     * halted resets the idle counter in update and is cleared by clearMovement.
     */
    protected boolean halted;
    public MapActor body;
    /**
     * Filled by setText from the text after the first '|', and null when there is no separator.
     */
    private String[] tokens;
    private boolean active;
    public Actor parent;
    public boolean finished;
    public boolean moving;
    /**
     * Set by moveToCell when positionOnly is true. When the node list empties, false ends the
     * route and sends pendingArgs with 10120; true re-plans towards targetId or, with no target
     * id, ends without a callback.
     */
    protected boolean hasTarget;
    /**
     * Persists across layoutChildren passes: once one child is sent back to the parent's position,
     * later children follow it there until a pass finds a child standing exactly on the parent.
     */
    private boolean blocked;
    /**
     * Filled by moveToCell. targetId -1 means no actor is tracked, and a targetRange of 0 turns
     * off the early-arrival check in followPath.
     */
    protected int stepSize, targetRange, targetId;
    /**
     * The node last handed to body.moveTo; followPath compares it by coordinates so a node is
     * issued once, not every tick.
     */
    protected short[] lastStep;
    /**
     * Payload sent with 10120 when a route without target ends; the hero sends a still-set payload
     * with 10121 when a new route replaces it.
     */
    protected int[] pendingArgs;
    public boolean paused;
    public boolean pathPending;
    /**
     * Name-to-object store behind get, set and removeAttribute; load keeps each Animation here
     * under "vmDataAnimate" plus the resource name.
     */
    private Hashtable attributes = new Hashtable();
    public boolean textSet = false;
    public boolean dirty = false;
    /**
     * Each id is stored as both key and value, so adding one twice keeps one entry. While any
     * entry exists moveToCell refuses to start a route.
     */
    public Hashtable activeIds = new Hashtable();
    /**
     * Plays the role of lastStep for the setPath waypoints.
     */
    private int[] lastWaypoint;
    /**
     * Points from setPath as int pairs, consumed from the front by advancePath.
     */
    private Vector waypoints = new Vector();
    /**
     * Step size for the setPath route; clearPath resets it to the body's current speed.
     */
    private int pathStart;
    /**
     * Ticks since the body was last auto-moving, stepped or halted; see update.
     */
    private int idleTicks;
    protected boolean needsRefresh;
    protected boolean interactive;
    protected boolean enabled = true;
    protected boolean locked;
    protected int spriteIndex;
    /**
     * Read only by the constructor, so changing it affects actors created afterwards.
     */
    public static short moveSpeed = 45;
    /**
     * Route built by moveToCell as short map coordinates: exact start, centres of the inner path
     * cells, exact end.
     */
    protected Vector pathNodes = new Vector();
    public boolean mirrored = false, fixedFacing = false;
    public int[] savedPosition = null;
    public Object[] pendingCommand = null;
    public int[] homePosition = null;
    /**
     * Script VM that receives every dispatchCommand; it is not assigned in this class, so it has
     * to be set before anything dispatches.
     */
    protected BeamVm commandBus;
    /**
     * Followers placed by layoutChildren; addChild, removeChild and detachChildren keep each
     * child's parent field in step with this list.
     */
    protected Vector children = new Vector();
    /**
     * Animations keyed by their Integer id; see addAnimation.
     */
    private Hashtable animSlots = new Hashtable();
    private byte type;
    private int id;
    private int slot;
    private String name;

    /**
     * The body is created with this actor as owner, starting at moveSpeed, facing and walking in
     * direction 0, active and not pathing.
     */
    protected Actor(int type, int id, int slot) {
        this.type = (byte) type;
        this.id = id;
        this.slot = slot;
        // Placeholder name until setText or setLabel replaces it.
        this.name = "\u672a\u77e5";
        this.body = new MapActor(this);
        this.body.setSpeed(moveSpeed);
        this.needsRefresh = false;
        this.body.setDirection(0);
        this.body.setWalkDirection(0);
        this.body.setActive(true);
        this.body.setPathing(false);
    }
    
    public boolean isInteractive() {
        return this.interactive;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Packs thirteen values in a fixed order: facing, walk and idle direction; auto-move, refresh,
     * lock, halt, pause and canMove as 0 or 1; sprite index; moving as 0 or 1; then extraA and
     * extraB. Readers index into this array, so the order must stay as it is.
     */
    public int[] getStateFlags() {
        byte dir    = body.getDirection();
        int  walkDir = body.getWalkDirection();
        int  idle    = body.getIdleDirection();
        int  auto    = body.isAutoMove() ? 1 : 0;
        int  refresh = needsRefresh ? 1 : 0;
        int  lock    = locked      ? 1 : 0;
        int  halt    = halted      ? 1 : 0;
        int  pause   = paused      ? 1 : 0;
        int  canMv   = canMove()   ? 1 : 0;
        int  moving_ = moving      ? 1 : 0;
        return new int[] {
            dir, walkDir, idle,
            auto, refresh, lock, halt, pause, canMv,
            spriteIndex, moving_,
            extraA, extraB
        };
    }

    /**
     * Only clears the body's labels; the route fields used by followPath and advancePath are left
     * alone.
     */
    public void stopMoving() {
        body.clearLabels();
    }

    public Actor getParent() {
        return this.parent;
    }

    /**
     * Only the first call records; later calls keep the first position until homePosition is set
     * back to null.
     */
    public void saveHome() {
        if (this.homePosition == null) {
            this.homePosition = new int[2];
            this.homePosition[0] = body.getX();
            this.homePosition[1] = body.getY();
        }
    }

    public void clearActiveIds() {
        activeIds.clear();
    }

    /**
     * Jumps straight to the final setPath waypoint instead of walking there, then drops the route.
     * With no waypoints only clearPath runs.
     */
    public void finishPath() {
        if (waypoints.size() > 0) {
            int[] pt = (int[]) waypoints.lastElement();
            this.body.setPosition(pt[0], pt[1]);
        }
        clearPath();
    }

    public int getLayer() {
        return layer;
    }

    public int getState() {
        return state;
    }

    public int getWidth() {
        return width;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getHeight() {
        return height;
    }

    public int getAnchorY() {
        return anchorY;
    }

    public int[] getPosition() {
        return new int[] {this.body.getX(), this.body.getY()};
    }

    /**
     * The body's target index serves as the map id; moveTo and layoutChildren compare it with
     * another actor's to tell whether both are on the same map.
     */
    public int getMapId() {
        return this.body.getTargetIndex();
    }

    public int getMoveMode() {
        return this.body.getCurrentValue();
    }

    public int getKindValue() {
        return getKind();
    }

    public int getIdValue() {
        return getId();
    }

    public int getSlotValue() {
        return getSlot();
    }

    public int getBodyDirection() {
        return this.body.getDirection();
    }

    public void resetMovement() {
        clearMovement();
    }

    public String[] getTokens() {
        return this.tokens;
    }

    public int getSpeed() {
        return this.body.getSpeed();
    }

    public int getIdleDirection() {
        return this.body.getIdleDirection();
    }

    public int getSpriteIndex() {
        return this.spriteIndex;
    }

    public int getWalkDirection() {
        return this.body.getWalkDirection();
    }

    public boolean isAutoMove() {
        return this.body.isAutoMove();
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public byte getKind() {
        return this.type;
    }

    /**
     * The slot key is the animation's id, so adding another animation with the same id replaces
     * the earlier one. The returned key is what removeId expects. align becomes the
     * alignment bits read by computeAnchorX and computeAnchorY. drawMode becomes the draw mode read
     * by drawAll.
     */
    public int addAnimation(Animation anim, int align, int drawMode) {
        anim.setAlign(align);
        anim.setDrawMode(drawMode);
        anim.setPlaying(true);

        int key = anim.getId();
        animSlots.put(new Integer(key), anim);
        return key;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Frame callbacks are forwarded to the VM as code 10050 with [frame, id].
     */
    @Override
    public void sendEvent(int frame, int id) {
        dispatchCommand(10050, new int[] {
            frame, id
        });
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * The six values reach the body as one array in parameter order.
     */
    public void setLayout(int anchor, int lineGap, int textStyle, int offsetX, int offsetY, int paintMode) {
        this.body.setLayout(new int[] {
            anchor, lineGap, textStyle, offsetX, offsetY, paintMode
        });
    }

    /**
     * Only when the hero's body has the same target index does the body move and track; otherwise
     * it is parked at x -1000 with the given y, and the other arguments are ignored.
     */
    public void moveTo(int x, int y, int layer, int state, boolean run, int width, int height, int anchorX, int anchorY) {
        if (GameState.hero.body.getTargetIndex() == this.body.getTargetIndex()) {
            this.body.moveAndTrack(x, y, layer, state, run, width, height, anchorX, this, true, anchorY);
        } else {
            this.body.setPosition(-1000, y);
        }
    }

    /**
     * The actor and obj are registered with storeObject, and the handles go to the VM export
     * GameCommand as [actor handle, code, obj handle]. Holding both the method lock and the bus
     * lock keeps calls from several threads from reaching the VM interleaved.
     */
    public synchronized void dispatchCommand(int code, Object obj) {
        synchronized (commandBus) {
            int[] args = {
                commandBus.storeObject(this),
                code,
                commandBus.storeObject(obj)
            };
            commandBus.callExport("GameCommand", args);
        }
    }

    /**
     * idx is narrowed to a byte, so values outside -128..127 wrap.
     */
    public void setSprite(int idx, String id, int w, int col, int row, int anchorX, int anchorY, int flags) {
        this.body.addText((byte) idx, id, w, col, row, anchorX, anchorY, flags);
    }

    public void setSpriteFull(int idx, String id, int w, int col, int row, int anchorX, int anchorY, int flags, int xEnd, int yEnd, int extraX, int extraY) {
        this.body.addTextAnimated((byte) idx, id, w, col, row, anchorX, anchorY, flags, xEnd, yEnd, extraX, extraY);
    }

    /**
     * The computed directions are written into the target's own scratch array, so that buffer
     * is overwritten. Facing changes only while not auto-moving; walk and idle directions always
     * follow. An unknown id does nothing.
     */
    public void followUnit(int targetId, boolean callback) {
        Actor target = GameState.getObjectById(targetId);
        if (target != null) {
            int[] angles = target.body.state.scratch;
            GameUtils.computeFacing(this.body.getDirection(), this.body.getIdleDirection(),
                                       this.body.getX(), this.body.getY(),
                                       target.body.getX(), target.body.getY(), angles);
            if (!this.body.isAutoMove()) {
                this.body.setDirection(angles[0]);
            }
            this.body.setWalkDirection(angles[0]);
            this.body.setIdleDirection(angles[1]);
            if (callback) {
                dispatchCommand(10040, null);
            }
        }
    }

    /**
     * A facing change also resets the walk direction. Auto-move and lock are compared together, so
     * a change in either rewrites both. If anything changed, 10040 then 15050 are sent once,
     * however many fields changed; with no change nothing is sent.
     */
    public void updateState(int dir, boolean auto, boolean refresh, boolean locked) {
        boolean changed = false;
        if (this.body.getDirection() != dir) {
            this.body.setDirection(dir);
            this.body.setWalkDirection(dir);
            changed = true;
        }
        if (this.body.isAutoMove() != auto || this.locked != locked) {
            this.locked = locked;
            this.body.setAutoMove(auto);
            changed = true;
        }
        if (this.needsRefresh != refresh) {
            this.needsRefresh = refresh;
            changed = true;
        }
        if (changed) {
            dispatchCommand(10040, null);
            dispatchCommand(15050, null);
        }
    }

    /**
     * -1 clears the pending command; any other value stores [method, Integer(retVal)].
     */
    public void setPendingCommand(String method, int retVal) {
        if (retVal == -1) {
            this.pendingCommand = null;
        } else {
            this.pendingCommand = new Object[2];
            this.pendingCommand[0] = method;
            this.pendingCommand[1] = new Integer(retVal);
        }
    }

    /**
     * A non-null spriteName must be a String key; GameUtils.getValue resolves it and the result is
     * cast to Sprite. extra is passed only together with a sprite.
     */
    public void setAnimation(String animId, int cycles, Object spriteName, int[] extra) {
        if (spriteName == null) {
            this.body.addLabel(animId, cycles, null, null);
        } else {
            Sprite spr = (Sprite) GameUtils.getValue((String) spriteName);
            this.body.addLabel(animId, cycles, spr, extra);
        }
    }

    /**
     * One body update per entry of indices, paired with levels at the same position, so levels
     * must be at least as long as indices.
     */
    public void setAnimations(String animId, int num, int[] indices, int thickness, int[] levels) {
        for (int i = 0, len = indices.length; i < len; i++) {
            this.body.updateBubbleRect(animId, num, indices[i], thickness, levels[i]);
        }
    }

    /**
     * Loader callback: wraps the loaded group in an Animation, stores it under the key
     * removeAnimData deletes, then reports the name with 10020.
     */
    @Override
    public void load(String name, SpriteGroup grp) {
        Animation data = new Animation(name);
        data.setResource(grp);
        setAttribute("vmDataAnimate" + name, data);
        dispatchCommand(10020, name);
    }

    @Override
    public void setAttribute(String name, Object val) {
        attributes.put(name, val);
    }

    public void setAnimPlaying(String animId, boolean show) {
        if (show) {
            this.body.showBubble(animId);
        } else {
            this.body.hideBubble(animId);
        }
    }

    /**
     * Each line is set in turn on the same bubble id, in array order.
     */
    public void addSounds(String animId, String[] lines) {
        for (int i = 0, len = lines.length; i < len; i++) {
            this.body.setBubbleText(animId, lines[i]);
        }
    }

    public abstract void draw(Graphics g, int clipX, int clipY);

    /**
     * With topLayer set, only draw mode 2 is painted. Otherwise modes 0 and 3 are handed to
     * mapView.addMarker with false and true as its last argument, mode 2 is skipped, and every
     * other mode is drawn at once. Positions are anchor points minus the clip origin. Hashtable
     * enumeration order is unspecified, so the order among animations is not fixed.
     */
    public void drawAll(Graphics g, int clipX, int clipY, boolean topLayer) {
        int[] frame = this.body.getScreenRect();
        Enumeration e = animSlots.elements();
        while (e.hasMoreElements()) {
            Animation anim = (Animation) e.nextElement();
            if (topLayer) {
                if (anim.getDrawMode() == 2) {
                    anim.draw(g, computeAnchorX(anim.getAlign(), frame) - clipX, computeAnchorY(anim.getAlign(), frame) - clipY);
                }
            } else {
                int aax = computeAnchorX(anim.getAlign(), frame);
                int aay = computeAnchorY(anim.getAlign(), frame);
                if (anim.getDrawMode() == 0) {
                    GameState.mapView.addMarker(anim, aax - clipX, aay - clipY, false);
                } else if (anim.getDrawMode() == 3) {
                    GameState.mapView.addMarker(anim, aax - clipX, aay - clipY, true);
                } else if (anim.getDrawMode() != 2) {
                    anim.draw(g, aax - clipX, aay - clipY);
                }
            }
        }
    }

    /**
     * Starts from frame[0]. Bit 8 adds frame[2], bit 16 adds half of it, bit 64 takes the body's x
     * instead; the first matching bit in that order wins. Example: frame {100, 50, 40, 60} with
     * align 16 gives 100 + 20 = 120.
     */
    private int computeAnchorX(int align, int[] frame) {
        int ax = frame[0];
        if ((align & 8) != 0) {
            ax += frame[2];
        } else if ((align & 16) != 0) {
            ax += frame[2] >> 1;
        } else if ((align & 64) != 0) {
            ax = this.body.getX();
        }
        return ax;
    }

    /**
     * Starts from frame[1]. Bit 2 adds frame[3], bit 32 adds half of it, bit 128 takes the body's
     * y, bit 256 subtracts the body's label height; earlier bits win. Example: frame {100, 50, 40,
     * 60} with align 2 | 32 gives 50 + 60 = 110, since bit 2 is checked first.
     */
    private int computeAnchorY(int align, int[] frame) {
        int ay = frame[1];
        if ((align & 2) != 0) {
            ay += frame[3];
        } else if ((align & 32) != 0) {
            ay += frame[3] >> 1;
        } else if ((align & 128) != 0) {
            ay = this.body.getY();
        } else if ((align & 256) != 0) {
            ay -= this.body.getLabelHeight();
        }
        return ay;
    }

    /**
     * pts holds flat x, y pairs; pts.length >> 1 drops an odd trailing value, so {10, 20, 30, 40,
     * 50} yields (10, 20) and (30, 40). speed becomes pathStart, and pathPending makes update
     * prefer this route over a moveToCell route.
     */
    public void setPath(boolean includeTarget, int speed, int targetX, int targetY, int[] pts) {
        clearPath();
        for (int i = 0; i < pts.length >> 1; i++) {
            waypoints.addElement(new int[] {
                pts[i << 1], pts[(i << 1) + 1]
            });
        }
        if (includeTarget) {
            waypoints.addElement(new int[] {
                targetX, targetY
            });
        }
        this.pathStart = speed;
        this.pathPending = true;
    }

    /**
     * Copies pos so later changes to the caller's array don't reach savedPosition.
     */
    public void setSavedPosition(int[] pos) {
        this.savedPosition = new int[pos.length];
        System.arraycopy(pos, 0, this.savedPosition, 0, pos.length);
    }

    /**
     * Each id is requested from ResourceCache separately, with this actor passed as the Loader.
     */
    public void loadAnimations(String[] ids) {
        for (int i = 0, len = ids.length; i < len; i++) {
            ResourceCache.requestResource(this, ids[i]);
        }
    }

    /**
     * Returns false without touching any state while activeIds is non-empty. Pixel coordinates
     * become cells by dividing by the half-tile size, and the pathfinder gets this actor's type.
     * Returns true only when findPath gives a route.
     */
    public boolean moveToCell(int startX, int startY, int endX, int endY, int targetRange, int stepSize, int targetId, int[] pendingArgs, boolean positionOnly) {
        if (activeIds.size() > 0) {
            return false;
        }
        // A hero still holding a payload from an earlier route sends it with 10121 before
        // clearMovement drops it.
        if (this == GameState.hero && this.pendingArgs != null) {
            dispatchCommand(10121, this.pendingArgs);
        }
        clearMovement();
        int cellW = GameState.mapView.halfTileWidth;
        int cellH = GameState.mapView.halfTileHeight;
        // Example: halfTileWidth 16 and startX 40 give column 2.
        int startCol = startX / cellW;
        int startRow = startY / cellH;
        int endCol   = endX   / cellW;
        int endRow   = endY   / cellH;
        short[][] path = GameState.mapView.findPath(startCol, startRow, endCol, endRow, this.type);
        // positionOnly sets moving and hasTarget even when no path is found, in which case the
        // method still returns false.
        if (positionOnly) {
            this.moving = true;
            this.hasTarget = true;
        }
        if (path != null) {
            this.moving = true;
            // The fields take the arguments of the same name, so a re-plan from followPath keeps
            // range, step size, target and payload.
            this.targetRange = targetRange;
            this.stepSize = stepSize;
            this.targetId = targetId;
            this.lastStep = null;
            this.pendingArgs = pendingArgs;
            // The route starts at the exact start point rather than at its cell centre.
            pathNodes.addElement(new short[] {
                (short) startX, (short) startY
            });
            // Inner cells only, since the first and last path cells are replaced by the exact
            // points. Example: cell (3, 2) with half-tiles 16 by 8 becomes (56, 20). A path of one
            // or two cells adds nothing here; all values are cast to short.
            for (int i = 1, last = path.length - 1; i < last; i++) {
                pathNodes.addElement(new short[] {
                    (short) (path[i][0] * cellW + cellW / 2),
                    (short) (path[i][1] * cellH + cellH / 2)
                });
            }
            pathNodes.addElement(new short[] {
                (short) endX, (short) endY
            });
            // tileGrid is static, so it holds the latest route of any actor until a clearMovement
            // resets it.
            SanguoCanvas.tileGrid = path;
            return true;
        }
        return false;
    }

    /**
     * Plans from the body's position. mapId is forwarded as the arrival range, a negative stepSize
     * falls back to the body's speed, and target id -1 means no actor is tracked.
     */
    public boolean moveToPoint(int mapId, int targetX, int targetY, int stepSize, int[] pendingArgs, boolean direction) {
        int speed;
        boolean ret = false;
        clearMovement();
        if (GameState.mapView != null) {
            speed = stepSize < 0 ? this.body.getSpeed() : stepSize;
            ret = moveToCell(this.body.getX(), this.body.getY(), targetX, targetY, mapId, speed, -1, pendingArgs, direction);
        }
        return ret;
    }

    /**
     * Plans towards the target's current position, forwarding targetMapId as the arrival range and
     * the target's slot as the tracked id that followPath looks up each tick. A negative targetZ
     * uses the body's speed.
     */
    public boolean followTo(int targetMapId, int targetZ, Actor target, int[] pendingArgs, boolean direction) {
        int speed;
        boolean ret = false;
        clearMovement();
        if (GameState.mapView != null) {
            speed = targetZ < 0 ? this.body.getSpeed() : targetZ;
            ret = moveToCell(this.body.getX(), this.body.getY(), target.body.getX(), target.body.getY(),
                             targetMapId, speed, target.getSlot(), pendingArgs, direction);
        }
        return ret;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public abstract boolean canMove();

    public void setLayer(int layer) {
        this.layer = (byte) layer;
    }

    public void setState(int field) {
        this.state = field;
    }

    public boolean hasAnim(String animId) {
        return this.body.hasBubble(animId);
    }

    public void removeId(int id) {
        animSlots.remove(new Integer(id));
    }

    public void setLabel(String text) {
        setText(text);
    }

    // A '|' separates the display name from the extra tokens.
    public void setText(String text) {
        this.name = text;
        this.textSet = true;
        // Example: "Guard|a|b" gives name "Guard" and tokens split from "a|b"; text without '|'
        // keeps the whole string as the name and clears tokens. textSet is set either way.
        int sep = text.indexOf(124);
        if (sep >= 0) {
            this.name = text.substring(0, sep);
            sep++;
            this.tokens = GameUtils.splitString(text.substring(sep), '|');
        } else {
            this.tokens = null;
        }
    }

    /**
     * Ignored while fixedFacing is on.
     */
    public void setMirrored(boolean v) {
        if (!fixedFacing) {
            this.mirrored = v;
        }
    }

    public Animation getAnimation(String name) {
        return this.body.getBubble(name);
    }

    /**
     * Sets facing and walk direction together.
     */
    public void setDirection(int value) {
        this.body.setDirection(value);
        this.body.setWalkDirection(value);
    }

    /**
     * Sets the body's visibility; the private blocked field used by layoutChildren is not changed.
     */
    public void setBlocked(boolean v) {
        this.body.setVisible(v);
    }

    public void setSpeed(int speed) {
        this.body.setSpeed(speed);
    }

    public void removeSound(String animId) {
        this.body.activateBubble(animId);
    }

    /**
     * Removes the body's bubble before releasing the cached resource.
     */
    public void unloadAnimation(String animId) {
        this.body.removeBubble(animId);
        ResourceCache.releaseResource(this, animId, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIdleDirection(int value) {
        this.body.setIdleDirection(value);
    }

    /**
     * The body is active only while not paused; clearMovement also copies paused into the body's
     * stepped flag.
     */
    public void setPaused(boolean v) {
        this.paused = v;
        this.body.setActive(!v);
    }

    public void setSpriteIndex(int v) {
        this.spriteIndex = v;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.body.setDrawLabels(drawLabels);
    }

    /**
     * A negative direction copies the current facing.
     */
    public void setWalkDirection(int direction) {
        if (direction < 0) {
            this.body.setWalkDirection(this.body.getDirection());
        } else {
            this.body.setWalkDirection(direction);
        }
    }

    public void setPathing(boolean pathing) {
        this.body.setPathing(pathing);
    }

    public void setHalted(boolean v) {
        this.halted = v;
    }

    public boolean hasActiveId(int id) {
        return activeIds.get(new Integer(id)) != null;
    }

    public void addActiveId(int id) {
        Integer i = new Integer(id);
        activeIds.put(i, i);
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public void removeActiveId(int id) {
        activeIds.remove(new Integer(id));
    }

    /**
     * Re-applies the current facing and lock with auto-move forced off, so commands go out only if
     * auto-move was on or the refresh flag differs.
     */
    public void refresh(boolean flag) {
        updateState(this.body.getDirection(), false, flag, this.locked);
    }

    public void setSpeedBonus(int v) {
        this.body.setSpeedBonus(v);
    }

    public void setLocked(boolean v) {
        this.locked = v;
    }

    public void setActive(boolean v) {
        this.active = v;
    }

    public String getName() {
        return this.name;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isActiveState() {
        return this.active;
    }

    /**
     * Called by update each tick while moving and no setPath route is pending. The goal is the
     * last node, replaced by the tracked actor's current position when targetId is set and that
     * actor exists.
     */
    private void followPath() {
        if (pathNodes.size() > 0) {
            short[] node = (short[]) pathNodes.lastElement();
            short[] last = {
                node[0], node[1]
            };
            if (this.targetId >= 0) {
                Actor target = GameState.getObjectById(this.targetId);
                if (target != null) {
                    last[0] = (short) target.body.getX();
                    last[1] = (short) target.body.getY();
                }
            }
            // Within targetRange of the goal the route is dropped at once, even with nodes left; a
            // range of 0 skips this check.
            if (this.targetRange > 0 && GameUtils.distance(this.body.getX(), this.body.getY(), last[0], last[1]) <= this.targetRange) {
                this.body.state.stepped = false;
                pathNodes.removeAllElements();
            } else {
                short[] waypoint = (short[]) pathNodes.firstElement();
                // Reaching the first node pops it and recurses in the same tick; each call removes
                // one node, so the depth is bounded by the node count.
                if (this.body.getX() == waypoint[0] && this.body.getY() == waypoint[1]) {
                    pathNodes.removeElementAt(0);
                    followPath();
                    return;
                } else if (this.lastStep == null || this.lastStep[0] != waypoint[0] || this.lastStep[1] != waypoint[1]) {
                    this.body.moveTo(waypoint[0], waypoint[1], this.tileW, this.tileH, this.stepSize, this);
                    this.lastStep = waypoint;
                }
            }
        }
        if (pathNodes.size() == 0) {
            if (!this.hasTarget) {
                // The payload is saved before clearMovement nulls it, and the callback fires after
                // the reset.
                int[] cb = this.pendingArgs;
                clearMovement();
                if (cb != null) {
                    dispatchCommand(10120, cb);
                }
            } else if (this.targetId >= 0) {
                // The node list is empty in this branch, so the distance is measured from the
                // actor's own position.
                short[] last = {
                    (short) this.body.getX(), (short) this.body.getY()
                };
                if (pathNodes.size() > 0) {
                    last = (short[]) pathNodes.lastElement();
                }
                Actor target = GameState.getObjectById(this.targetId);
                if (target != null && GameUtils.distance(last[0], last[1],
                        target.body.getX(), target.body.getY()) > this.targetRange) {
                    // Re-plans from here when the target moved beyond range. If activeIds blocks
                    // moveToCell, nothing changes and the check repeats next tick.
                    moveToCell(this.body.getX(), this.body.getY(),
                               target.body.getX(), target.body.getY(),
                               this.targetRange, this.stepSize, this.targetId,
                               this.pendingArgs, this.hasTarget);
                } else if (target == null) {
                    // A vanished target ends the route without a callback.
                    clearMovement();
                }
            } else {
                clearMovement();
            }
        }
    }

    /**
     * Clears every child's parent link before emptying the list.
     */
    public void detachChildren() {
        for (int i = 0, sz = this.children.size(); i < sz; ++i) {
            ((Actor) this.children.elementAt(i)).parent = null;
        }
        this.children.removeAllElements();
    }

    // Moves the attached children to their formation slots around this actor.
    void layoutChildren() {
        // Directions 0 and 3 with exactly two children use spacing 10 by 20; other directions with
        // exactly two children use 20 by 10; every other case uses 20 by 20.
        int dx = 20;
        int sz = children.size();
        if (sz > 0) {
            int dy;
            if (body.getDirection() != 0 && body.getDirection() != 3) {
                if (sz == 2) {
                    dy = 10;
                } else {
                    dy = 20;
                }
            } else if (sz == 2) {
                dx = 10;
                dy = 20;
            } else {
                dy = 20;
            }
            // The pivot is the actor's position offset by the spacing times the dirSignY pair at
            // index direction * 2.
            int pivotX = body.getX() + dx * GameUtils.dirSignY[(body.getDirection() << 1) + 0];
            int pivotY = body.getY() + dy * GameUtils.dirSignY[(body.getDirection() << 1) + 1];
            for (int i = 0; i < sz; ++i) {
                Actor c = (Actor) children.elementAt(i);
                // Children on another map are skipped.
                if (c.body.getTargetIndex() != this.body.getTargetIndex()) {
                    continue;
                }
                // A child standing exactly on its parent clears blocked and ends the whole pass,
                // so later children are not moved this time.
                if (c.body.getX() == c.parent.body.getX() && c.body.getY() == c.parent.body.getY()) {
                    blocked = false;
                    return;
                }
                // Slot i takes the gridOffsets pair at 2i, with its x and y entries swapped for
                // directions other than 0 and 3, scaled by the dirSignX pair.
                int tx = pivotX + GameUtils.gridOffsets[((body.getDirection() != 0 && body.getDirection() != 3) ? 1 : 0) + (i << 1)] * GameUtils.dirSignX[(body.getDirection() << 1) + 0];
                int ty = pivotY + GameUtils.gridOffsets[((body.getDirection() != 0 && body.getDirection() != 3) ? 0 : 1) + (i << 1)] * GameUtils.dirSignX[(body.getDirection() << 1) + 1];
                // Already in its slot: no move is issued.
                if (c.body.getX() == tx && c.body.getY() == ty) {
                    continue;
                }
                // A child on an unwalkable cell, or any child after one was blocked, is sent to
                // the parent's position instead of its slot. The child's originX and originY serve
                // as the size arguments here.
                if (!GameState.mapView.isWalkable(c.body.getX(), c.body.getY()) || this.blocked) {
                    c.body.moveTo(c.parent.body.getX(), c.parent.body.getY(), c.originX, c.originY, c.body.getSpeed(), this);
                    this.blocked = true;
                } else {
                    c.body.moveTo(tx, ty, c.originX, c.originY, c.body.getSpeed(), this);
                }
            }
        }
    }

    /**
     * Releases every bubble resource from the cache, then reports 10180; the bubbles stay
     * registered on the body.
     */
    public void reloadAnimations() {
        Vector keys = this.body.getBubbleKeys();
        for (int i = 0; i < keys.size(); ++i) {
            ResourceCache.releaseResource(this, (String) keys.elementAt(i), false);
        }
        dispatchCommand(10180, null);
    }

    /**
     * Resets the moveToCell route only; setPath waypoints are cleared by clearPath. stepSize falls
     * back to the body's speed, and stepped copies paused.
     */
    public void clearMovement() {
        this.moving = false;
        this.hasTarget = false;
        this.targetRange = 0;
        this.targetId = -1;
        this.stepSize = this.body.getSpeed();
        this.pathNodes.removeAllElements();
        this.lastStep = null;
        this.pendingArgs = null;
        this.body.state.stepped = this.paused;
        this.halted = false;
        // tileGrid is static, so this drops the grid stored by whichever actor planned last.
        SanguoCanvas.tileGrid = (short[][]) null;
    }

    /**
     * Same stepping scheme as followPath over the setPath waypoints, with pathStart as step size
     * and no arrival range or tracked target.
     */
    public void advancePath() {
        if (waypoints.size() > 0) {
            int[] cell = (int[]) waypoints.firstElement();
            if (this.body.getX() == cell[0] && this.body.getY() == cell[1]) {
                waypoints.removeElementAt(0);
                advancePath();
                return;
            } else if (lastWaypoint == null || lastWaypoint[0] != cell[0] || lastWaypoint[1] != cell[1]) {
                this.body.moveTo(cell[0], cell[1], this.tileW, this.tileH, this.pathStart, this);
                lastWaypoint = cell;
            }
        }
        // An empty list also clears pathPending, so update falls back to followPath next tick.
        if (waypoints.size() == 0) {
            clearPath();
        }
    }

    public void clearPath() {
        waypoints.removeAllElements();
        lastWaypoint = null;
        pathPending = false;
        pathStart = this.body.getSpeed();
    }

    public int getSlot() {
        return this.slot;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * The origin is also copied into the body's state offsets; layoutChildren uses originX and
     * originY as this actor's size when moving it as a child.
     */
    public void setOrigin(int x, int y, int tileW, int tileH, int anchorTileW, int anchorTileH) {
        this.originX = x;
        this.originY = y;
        this.tileW   = tileW;
        this.tileH   = tileH;
        this.anchorTileW = anchorTileW;
        this.anchorTileH = anchorTileH;
        this.body.state.bodyOffset = this.originX;
        this.body.state.bodyOffsetAlt = this.originY;
    }

    public void forwardCommand(int command, Object arg) {
        dispatchCommand(command, arg);
    }

    public void setBubbleOrder(String animId, int order) {
        this.body.setBubbleOrder(animId, order);
    }

    /**
     * An empty array returns true.
     */
    public boolean hasAllAnims(String[] ids) {
        for (int i = 0, sz = ids.length; i < sz; ++i) {
            if (!this.body.hasBubble(ids[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Animations advance before movement, and setPath waypoints take precedence over a moveToCell
     * route. idleTicks counts ticks without auto-move, busy or halt. Past SanguoCanvas.idleTickLimit
     * it sends 10170, with anchorTileH while moving or anchorTileW otherwise, and only when that
     * value differs. Then the count restarts.
     */
    public void update() {
        // Each animation advances once per tick before any movement.
        Enumeration anims = animSlots.elements();
        while (anims.hasMoreElements()) {
            ((Animation) anims.nextElement()).advance();
        }
        if (this.pathPending) {
            advancePath();
        } else if (this.moving) {
            followPath();
        }
        // Auto-move, a stepped body or halt clears the counter, and it then rises by one at the
        // end of this tick.
        if (this.body.isAutoMove() || this.body.state.stepped || this.halted) {
            idleTicks = 0;
        }
        // Example: with an idleTickLimit of 3, a busy tick leaves the count at 1, and the fourth
        // idle tick after it sees 4 and fires. moving here means a moveToCell route, not a setPath
        // one.
        if (idleTicks > SanguoCanvas.idleTickLimit) {
            if (this.moving) {
                if (this.tileH != this.anchorTileH) {
                    dispatchCommand(10170, new Integer(this.anchorTileH));
                }
            } else {
                if (this.tileW != this.anchorTileW) {
                    dispatchCommand(10170, new Integer(this.anchorTileW));
                }
            }
            // Returning skips the increment, so counting restarts at 0.
            idleTicks = 0;
            return;
        }
        idleTicks++;
    }

    public void setPosition(int x, int y) {
        this.body.setPosition(x, y);
    }

    public void setLabelLayout(int anchor, int lineGap, int textStyle, int offsetX, int offsetY, int paintMode) {
        setLayout(anchor, lineGap, textStyle, offsetX, offsetY, paintMode);
    }

    public void playEffect(String animId, int frame, int start, int end) {
        this.body.updateBubbleFrame(animId, frame, start, end, this, false);
    }

    /**
     * Capacity is one slot per x, y pair in gridOffsets. Null, the actor's own parent and an
     * existing child are refused. A child of another actor is taken from it first, and the new
     * layout is applied at once.
     */
    public boolean addChild(Actor a) {
        if (a != null && this.children.size() < GameUtils.gridOffsets.length >> 1 && a != this.parent && !this.children.contains(a)) {
            if (a.parent != null) {
                a.parent.removeChild(a);
            }
            this.children.addElement(a);
            a.parent = this;
            layoutChildren();
            return true;
        }
        return false;
    }

    /**
     * Only 1 turns fixed facing on; while it is on, setMirrored has no effect.
     */
    public void setFixedFacing(int value) {
        this.fixedFacing = value == 1;
    }

    public int getFixedFlag() {
        return this.fixedFacing ? 1 : 0;
    }

    public int getMirrorFlag() {
        return this.mirrored ? 1 : 0;
    }

    /**
     * Adds a path point tagged with the current facing.
     */
    public void setCell(int col, int row) {
        this.body.addPathPoint(this.body.getDirection(), col, row);
    }

    /**
     * The parent link is cleared even if actor is not in the list.
     */
    public void removeChild(Actor actor) {
        actor.parent = null;
        children.removeElement(actor);
    }

    /**
     * Removes both the bubble and the "vmDataAnimate" attribute that load stored for this name.
     */
    public void removeAnimData(String name) {
        String key = "vmDataAnimate" + name;
        Animation data = (Animation) this.attributes.get(key);
        this.body.removeBubble(name);
        this.attributes.remove(key);
    }

    public int getSpeedBonus() {
        return this.body.getSpeedBonus();
    }

    public void stepSprite() {
        this.body.sortBubbles();
    }

    public boolean isFinished() {
        return this.finished;
    }

    public int[] getFrameData() {
        return this.body.getScreenRect();
    }

    /**
     * Pending text on the body always means not idle. Without it, the actor is idle unless some
     * animation has a pending trigger, and with no text and no animations it is idle. Example: two
     * animations, one holding a trigger, give false.
     */
    public boolean isIdle() {
        if (this.body.hasPendingText() || this.animSlots.size() != 0) {
            if (!this.body.hasPendingText()) {
                Enumeration anims = animSlots.elements();
                while (anims.hasMoreElements()) {
                    if (((Animation) anims.nextElement()).hasPendingTrigger()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

}
