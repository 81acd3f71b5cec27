/*
 * The local player's hero: it turns consumed keys into a direction, keeps a current target and
 * sends its position to the server at throttled intervals. Each update advances the body, then
 * takes one of two paths. While a path is pending or GameVm.etfState is not -1, it only syncs
 * movement. Otherwise it reads keys, refreshes the target, cancels movement on a new key, and
 * calls updateMove and then updateState. Targeting goes through setTarget, which notifies
 * worldState with 15020 and sends 10100 with 0 to the old target and 1 to the new one.
 * needsRetarget and retargetPending tell the pickers when to choose again.
 */
package com.tordetix.sanguo;

import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.Hud;
import javax.midp.ui.Graphics;

public class PlayerRole extends Actor {
    /**
     * While autoAttack is on, values 0 to 3 make update act as if that direction's key were held.
     * -1, the start value, matches none.
     */
    private int lastAction;
    private boolean autoAttack;
    public final boolean playable;
    private boolean autoDefend;
    private boolean autoMode;
    /**
     * The elapsed time of the last send or sendCommand; the throttles in updateMove measure from
     * it.
     */
    private int lastCheckTime;
    /**
     * lastX and lastY hold the position at the last send and are compared with the current one
     * against SanguoCanvas.syncDistance.
     */
    private int lastX;
    private int lastY;
    /**
     * Set after a send made while moving, so that stopping forces one more send that reports the
     * stop.
     */
    public boolean sentMoving;
    public boolean needsRetarget;
    /**
     * Set by a key press; it makes resolveTarget try findTarget(false) before stepping.
     */
    public boolean retargetPending;
    public Actor currentTarget;
    public final boolean locked2;
    public int sendInterval;
    public boolean longRange;

    /**
     * Static tuning values shared by every role; setTuning replaces all ten together.
     */
    public static int npcActionBias = 32;
    public static int npcHitBias = 16;
    public static int interactiveActionBias = 0;
    public static int uncachedActionBias = 0;
    public static int cachedActionBias = 0;
    public static int interactiveNpcHitBias = 40;
    public static int interactiveNpcActionBias = 16;
    public static int interactiveHitBias = 120;
    public static int uncachedHitBias = 0;
    public static int cachedHitBias = 0;

    private PlayerRole(int type, int id) {
        // The id also serves as the slot.
        super(type, id, id);
        this.lastAction = -1;
        this.playable = true;
        this.locked2 = false;
        this.autoAttack = false;
        this.autoMode = true;
        this.autoDefend = true;
    }

    /**
     * A type 0 role bound to game_role, with 10005 given the id. sendInterval starts at
     * SanguoCanvas.sendInterval, the minimum gap between throttled sends in updateMove. Also clears the
     * keys held on the canvas.
     */
    public static PlayerRole createPlayerRole(int id, String name) {
        PlayerRole role = new PlayerRole(0, id);
        role.setText(name);
        role.commandBus = GameVm.getByName("game_role").getEngine();
        role.dispatchCommand(10005, new Integer(id));
        role.dispatchCommand(10010, null);
        // Starts true so that the first updateTarget while moving picks a target.
        role.needsRetarget = true;
        role.textSet = true;
        role.sendInterval = SanguoCanvas.sendInterval;
        NetworkTask.resetKeys();
        return role;
    }

    public static boolean isAttackable(Actor target) {
        // Tests against GameState.hero, not against this role: same layer, kind 1, and not
        // interactive.
        return GameState.hero.layer == target.layer && target.getKind() == 1 && !target.interactive;
    }

    public static boolean isSelectMode() {
        // Select mode means varSelectMode reads 0; in that mode restoreTarget skips the
        // last-attacker lookup.
        return GameUtils.getInt("varSelectMode") == 0;
    }

    /**
     * With retargetPending set, it takes findTarget(false) unless that is the current target,
     * in which case it steps to the next one. Without it, it always steps. No map view clears the
     * target. Both retarget flags end cleared.
     */
    private void resolveTarget() {
        this.needsRetarget = false;
        if (GameState.mapView != null) {
            if (this.retargetPending) {
                Actor candidate = GameState.mapView.findTarget(false);
                // Taking the current target again would do nothing in setTarget, so a repeat
                // candidate is stepped past instead.
                if (candidate != this.currentTarget) {
                    setTarget(candidate);
                } else {
                    setTarget(GameState.mapView.nextTarget(this.currentTarget));
                }
            } else {
                setTarget(GameState.mapView.nextTarget(this.currentTarget));
            }
        } else {
            setTarget((Actor) null);
        }
        this.retargetPending = false;
    }

    public void selectById(int objectId) {
        Actor target = GameState.getObjectById(objectId);
        // Does nothing when the id is unknown, names this role, or the current target is
        // interactive, so this call never replaces an interactive target.
        if (!(target == null || target == this || (this.currentTarget != null && this.currentTarget.interactive))) {
            setTarget(target);
            // Clearing the flag lets updateTarget keep this choice while it stays in range and is
            // not paused.
            this.needsRetarget = false;
        }
    }

    /**
     * These are static fields, so the values apply to every PlayerRole. The parameters shadow
     * the statics, hence the class-qualified assignments.
     */
    public void setTuning(int npcActionBias, int npcHitBias, int interactiveActionBias, int uncachedActionBias, int cachedActionBias, int interactiveNpcHitBias, int interactiveNpcActionBias, int interactiveHitBias, int uncachedHitBias, int cachedHitBias) {
        PlayerRole.npcActionBias = npcActionBias;
        PlayerRole.npcHitBias = npcHitBias;
        PlayerRole.interactiveActionBias = interactiveActionBias;
        PlayerRole.uncachedActionBias = uncachedActionBias;
        PlayerRole.cachedActionBias = cachedActionBias;
        PlayerRole.interactiveNpcHitBias = interactiveNpcHitBias;
        PlayerRole.interactiveNpcActionBias = interactiveNpcActionBias;
        PlayerRole.interactiveHitBias = interactiveHitBias;
        PlayerRole.uncachedHitBias = uncachedHitBias;
        PlayerRole.cachedHitBias = cachedHitBias;
    }

    @Override
    public void draw(Graphics g, int baseX, int baseY) {
        drawAll(g, baseX, baseY, true);
        this.body.draw(g, baseX, baseY);
        drawAll(g, baseX, baseY, false);
    }

    public void updateMove(boolean needsRefresh, boolean oldNeedsRefresh, int direction) {
        // Entries 1 and 2 of the returned array are used as x and y.
        int[] midPoint = this.body.positionAhead(0);
        int deltaX = this.lastX - midPoint[1];
        int deltaY = this.lastY - midPoint[2];
        // These are absolute distances from the last sent position; for example, last (100,50) and
        // now (94,58) give distX 6 and distY 8.
        int distX = deltaX >= 0 ? deltaX : -deltaX;
        int distY = deltaY >= 0 ? deltaY : -deltaY;
        // Bit 0 of flags follows the moving argument whenever that differs from the body's
        // auto-move state. The 65534 mask clears bit 0 and also every bit above 15.
        if (needsRefresh != this.body.isAutoMove()) {
            if (needsRefresh) {
                this.flags |= 1;
            } else {
                this.flags &= 65534;
            }
        }
        // Sets or clears bit 2 (value 4), calls sendCommand with the current position and restarts
        // the throttle clock. When called from update, this fires only if needsRefresh changed
        // after update captured it.
        if (oldNeedsRefresh != this.needsRefresh) {
            if (oldNeedsRefresh) {
                this.flags |= 4;
            } else {
                this.flags &= 65531;
            }
            GameUtils.sendCommand(direction, midPoint[1], midPoint[2], oldNeedsRefresh);
            this.lastCheckTime = NetworkTask.getElapsedTime();
        }
        // decide whether the position has to be sent to the server now
        boolean sendNow;
        // A visible role sends once forcedSyncInterval has passed, whatever else holds. Otherwise
        // a send needs a trigger (distance over syncDistance on either axis, syncTimeout, or a
        // change of auto-move or direction) and also more than sendInterval since the last send.
        if (this.visible && NetworkTask.getElapsedTime() - this.lastCheckTime > SanguoCanvas.forcedSyncInterval) {
            sendNow = true;
        } else if ((distX > SanguoCanvas.syncDistance || distY > SanguoCanvas.syncDistance || NetworkTask.getElapsedTime() - this.lastCheckTime > SanguoCanvas.syncTimeout || this.body.isAutoMove() != needsRefresh || this.body.getDirection() != direction) && NetworkTask.getElapsedTime() - this.lastCheckTime > this.sendInterval) {
            sendNow = true;
        } else {
            sendNow = false;
        }
        // A role that was moving at its last send always sends once when it stops, bypassing the
        // throttle.
        if (this.sentMoving && !needsRefresh) {
            sendNow = true;
        }
        if (sendNow) {
            if (needsRefresh) {
                this.sentMoving = true;
            } else {
                this.sentMoving = false;
            }
            if (this.parent != null) {
                GameUtils.sendViewport(direction, midPoint[1], midPoint[2], this.flags);
            } else {
                GameUtils.sendViewport(direction, midPoint[1], midPoint[2], this.flags);
            }
            Hud.notifyEvent(2);
            // The time and position recorded here are what the distance and interval tests measure
            // from on the next call.
            this.lastCheckTime = NetworkTask.getElapsedTime();
            this.lastX = midPoint[1];
            this.lastY = midPoint[2];
        }
    }

    public void setTargetById(int objectId) {
        Actor target = GameState.getObjectById(objectId);
        if (GameState.mapView != null) {
            // filterTarget may swap or drop the looked-up actor before it becomes the target.
            target = GameState.mapView.filterTarget(target);
        }
        setTarget(target);
    }

    public void setTarget(Actor target) {
        // Reselecting the current target sends neither 15020 nor 10100.
        if (target != this.currentTarget) {
            byte targetKind = -1;
            int targetId = -1;
            if (target != null) {
                // On the AndroidSmall UI model kind 5 is not reported; elsewhere kinds 5, 1 and 3
                // are. Any other kind reports {-1,-1}, yet the actor still becomes the target.
                if (!SanguoCanvas.getUiModel().equals("AndroidSmall")) {
                    if (target.getKind() == 5 || target.getKind() == 1 || target.getKind() == 3) {
                        targetKind = target.getKind();
                        targetId = target.getId();
                    }
                } else if (target.getKind() == 1 || target.getKind() == 3) {
                    targetKind = target.getKind();
                    targetId = target.getId();
                }
            }
            GameState.worldState.dispatchCommand(15020, new int[]{targetKind, targetId});
            if (this.currentTarget != null) {
                this.currentTarget.dispatchCommand(10100, new Integer(0));
            }
            if (target != null) {
                target.dispatchCommand(10100, new Integer(1));
            }
            this.currentTarget = target;
        }
    }

    public void setNeedsRetarget(boolean needsRetarget) {
        this.needsRetarget = needsRetarget;
    }

    @Override
    public void update() {
        boolean keyPressed = false;
        super.update();
        this.body.update();
        // In this state no keys are read; the body's own auto-move, refresh flag and direction are
        // synced instead.
        if (this.pathPending || GameVm.etfState != -1) {
            updateMove(this.body.isAutoMove(), this.needsRefresh, this.body.getDirection());
            return;
        }
        byte dir = this.body.getDirection();
        boolean oldRefresh = this.needsRefresh;
        boolean oldLocked = this.locked;
        // The first match wins, trying directions 0, 2, 1 and 3 in turn. For each, the attack key
        // or a replayed lastAction counts only with autoAttack, then the plain key is checked.
        // Each attack key is consumed before the autoAttack test, even when autoAttack is off.
        if (this.autoMode) {
            if ((NetworkTask.consumeKey(19, false) || this.lastAction == 0) && this.autoAttack) {
                keyPressed = true;
                dir = 0;
            } else if (NetworkTask.consumeKey(1, false)) {
                keyPressed = true;
                dir = 0;
            } else if ((NetworkTask.consumeKey(15, false) || this.lastAction == 2) && this.autoAttack) {
                keyPressed = true;
                dir = 2;
            } else if (NetworkTask.consumeKey(2, false)) {
                keyPressed = true;
                dir = 2;
            } else if ((NetworkTask.consumeKey(17, false) || this.lastAction == 1) && this.autoAttack) {
                keyPressed = true;
                dir = 1;
            } else if (NetworkTask.consumeKey(3, false)) {
                keyPressed = true;
                dir = 1;
            } else if ((NetworkTask.consumeKey(13, false) || this.lastAction == 3) && this.autoAttack) {
                keyPressed = true;
                dir = 3;
            } else if (NetworkTask.consumeKey(0, false)) {
                keyPressed = true;
                dir = 3;
            }
        }
        // This reads as autoDefend and key 4 and a target; key 4 is consumed only when autoDefend
        // is on.
        if (!(!this.autoDefend || !NetworkTask.consumeKey(4, true) || this.currentTarget == null)) {
            this.currentTarget.dispatchCommand(10140, null);
        }
        if (keyPressed) {
            this.retargetPending = true;
        }
        // Target upkeep runs only while the body auto-moves or the role is moving.
        if (this.body.isAutoMove() || this.moving) {
            updateTarget();
        }
        if (keyPressed && this.moving) {
            // pendingArgs is read before clearMovement, so the value from before the clear is the
            // one resent as 10121.
            int[] pending = this.pendingArgs;
            clearMovement();
            if (pending != null) {
                dispatchCommand(10121, pending);
            }
        }
        // In auto mode, a key press without auto-move also sends 15040 to worldState.
        if (keyPressed && !this.body.isAutoMove() && this.autoMode) {
            GameState.worldState.dispatchCommand(15040, null);
        }
        // The pressed direction is passed on, or the body's own when no key matched.
        updateMove(keyPressed, oldRefresh, dir);
        updateState(dir, keyPressed, oldRefresh, oldLocked);
    }

    public void setLastAction(int lastAction) {
        this.lastAction = lastAction;
    }

    public void setAutoAttack(boolean autoAttack) {
        this.autoAttack = autoAttack;
    }

    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    public void setAutoDefend(boolean autoDefend) {
        this.autoDefend = autoDefend;
    }

    /**
     * Prefers findNpcTarget and steps from the current target only when that finds nothing.
     */
    public void retarget() {
        this.needsRetarget = false;
        Actor target = null;
        if (GameState.mapView != null) {
            target = GameState.mapView.findNpcTarget();
            if (target != null) {
                setTarget(target);
            } else {
                setTarget(GameState.mapView.nextTarget(this.currentTarget));
            }
        } else {
            setTarget((Actor) null);
        }
        this.retargetPending = false;
    }

    /**
     * sendInterval is the minimum interval between throttled sends in updateMove.
     */
    public void setLongRange(boolean longRange) {
        this.longRange = longRange;
        if (this.longRange) {
            this.sendInterval = SanguoCanvas.longSendInterval;
        } else {
            this.sendInterval = SanguoCanvas.sendInterval;
        }
    }

    /**
     * Unlike retarget, finding no interactive NPC leaves the current target in place and returns
     * null. With no map view, the target is cleared.
     */
    public Actor pickNextTarget() {
        this.needsRetarget = false;
        this.retargetPending = false;
        Actor target = null;
        if (GameState.mapView != null) {
            target = GameState.mapView.findInteractiveNpc();
            if (target != null) {
                setTarget(target);
            }
        } else {
            setTarget((Actor) null);
        }
        return target;
    }

    public void restoreTarget() {
        if (isSelectMode()) {
            resolveTarget();
            return;
        }
        int targetId = GameUtils.getInt("varLastAttacker");
        if (targetId != 0) {
            // The value is removed before selecting, so the stored id is used once even if
            // selectById ignores it.
            GameUtils.removeValue("varLastAttacker");
            selectById(targetId);
            return;
        }
        resolveTarget();
    }

    public int getTargetType() {
        return this.currentTarget != null ? (int) this.currentTarget.getKind() : -1;
    }

    public int getTargetId() {
        return this.currentTarget != null ? this.currentTarget.getId() : -1;
    }

    public String getTargetName() {
        return this.currentTarget != null ? this.currentTarget.getName() : null;
    }

    public Actor getTarget() {
        return this.currentTarget;
    }

    public int getTargetLevel() {
        // Reports the target's slot as its level, or -1 with no target.
        return this.currentTarget != null ? this.currentTarget.getSlot() : -1;
    }

    public boolean isAutoMode() {
        return this.autoMode;
    }

    public boolean isAutoDefend() {
        return this.autoDefend;
    }

    public void resetTarget() {
        clearTarget();
    }

    public void updateTarget() {
        Actor candidate = null;
        // A missing, self or paused target asks for a new one. A target farther than
        // SanguoCanvas.targetRange is dropped first.
        if (this.currentTarget == null || this.currentTarget == this || this.currentTarget.paused) {
            this.needsRetarget = true;
        } else {
            int targetX = this.currentTarget.body.getX();
            int targetY = this.currentTarget.body.getY();
            int ax = this.body.getX();
            int ay = this.body.getY();
            if (GameUtils.distance(targetX, targetY, ax, ay) > SanguoCanvas.targetRange) {
                setTarget((Actor) null);
                this.needsRetarget = true;
            }
        }
        // A null from findTarget(true), or having no map view, clears the target.
        if (this.needsRetarget) {
            if (GameState.mapView != null) {
                candidate = GameState.mapView.findTarget(true);
            }
            setTarget(candidate);
        }
    }

    /**
     * Unlike setTarget(null), this always sets needsRetarget, and it sends nothing when there was
     * no target.
     */
    public void clearTarget() {
        if (this.currentTarget != null) {
            GameState.worldState.dispatchCommand(15020, new int[]{-1, -1});
            this.currentTarget.dispatchCommand(10100, new Integer(0));
            this.currentTarget = null;
        }
        this.needsRetarget = true;
    }
}
