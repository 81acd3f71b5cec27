/*
 * Moves a MapActor along straight segments and keeps its facing and head bubble in step. Setting
 * targetX, targetY and pending queues a move; advance starts it from the current position, and
 * nextPosition measures it and sets its deadline. step is called repeatedly and interpolates the
 * position along the segment. For actors of kind 0 it advances by a per-call move step; for others
 * it follows elapsed synced time. At the end of a segment it snaps to the end point and calls
 * advance again.
 */
package com.tordetix.map;

import com.tordetix.sanguo.Actor;
import com.tordetix.sanguo.PlayerRole;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;

public class SpriteMover {

    public boolean pending;
    public int targetX;
    public int targetY;
    final MapActor sprite;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int speed;
    public int startTime;
    public int deadline;
    public int totalSteps;
    /**
     * Shared output {direction, idle direction} for every facing computation; nextPosition returns
     * this same array.
     */
    public int[] scratch;
    public Actor actor;
    public Actor owner;
    public boolean stepped;
    public int defaultSpeed;
    /**
     * Added to the facing to choose the head bubble during a move; bodyOffsetAlt is used when
     * advance starts none.
     */
    public int bodyOffset;
    public boolean paused;
    public int angle;
    public boolean steering;
    public int bodyOffsetAlt;

    public SpriteMover(MapActor sprite) {
        this.sprite = sprite;
        pending = false;
        steering = false;
        scratch = new int[2];
    }

    /**
     * With a queued move, starts a segment and faces the target; owner must be non-null on this
     * path. Otherwise, while steering, it faces a point one steeringStep along angle. It refreshes
     * the bubble only if updateHead is set and an owner exists.
     */
    public void advance(boolean updateHead) {
        int dir[];
        if(pending) {
            startX = sprite.posX;
            startY = sprite.posY;
            endX = targetX;
            endY = targetY;
            speed = defaultSpeed;
            pending = false;
            stepped = true;
            dir = nextPosition();
            sprite.setDirection(dir[0]);
            sprite.setWalkDirection(dir[0]);
            sprite.setIdleDirection(dir[1]);
            if(owner.canMove())
                sprite.showHeadBubble(bodyOffset + sprite.direction);
            else
                sprite.showHeadBubble(bodyOffset + sprite.idleDirection);
        } else {
            stepped = false;
            if(steering) {
                // This point only sets the facing; the sprite's position is not changed here.
                int nextX = sprite.posX
                        + (int)((long)SanguoCanvas.steeringStep * GameUtils.cosDegrees(angle) / 10000L);
                int nextY = sprite.posY
                        + (int)((long)SanguoCanvas.steeringStep * GameUtils.sinDegrees(angle) / 10000L);
                GameUtils.computeFacing(sprite.direction, sprite.idleDirection, sprite.posX,
                        sprite.posY, nextX, nextY, scratch);
                sprite.setDirection(scratch[0]);
                sprite.setWalkDirection(scratch[0]);
                sprite.setIdleDirection(scratch[1]);
            }
            if(updateHead && owner != null)
                if(owner.canMove())
                    sprite.showHeadBubble(bodyOffsetAlt + sprite.direction);
                else
                    sprite.showHeadBubble(bodyOffsetAlt + sprite.idleDirection);
        }
    }

    /**
     * For a nonzero length it stamps startTime, resets sprite.index and sets the deadline. E.g.
     * speed 100 and bonus 50 scale to 150, so 300 units take 2000 and the deadline is startTime +
     * 2000. A bonus of -100 or less, or a zero scaled speed, leaves the deadline at startTime. A
     * zero-length segment keeps the timing and returns the current facing.
     */
    public int[] nextPosition() {
        scratch[0] = sprite.direction;
        scratch[1] = sprite.idleDirection;
        totalSteps = GameUtils.distance(startX, startY, endX, endY);
        if(totalSteps > 0) {
            startTime = NetworkTask.getSyncedTime();
            deadline = startTime;
            sprite.index = 0;
            if(sprite.speedBonus > -100 && scaledSpeed() != 0)
                deadline += (1000 * totalSteps) / scaledSpeed();
            GameUtils.computeFacing(sprite.direction, sprite.idleDirection, startX, startY,
                    endX, endY, scratch);
        }
        return scratch;
    }

    // The speed scaled by the sprite's bonus percentage, in distance units per second.
    private int scaledSpeed() {
        return speed * (sprite.speedBonus + 100) / 100;
    }

    /**
     * actor must be set. For kind 0, position follows sprite.index, grown by the body's moveStep
     * each call and capped at totalSteps. Facing then goes to actor.body. Other kinds follow
     * elapsed time, and a passed deadline or a paused actor snaps to the end and calls advance so
     * a queued target starts at once.
     */
    public void step() {
        if(actor.getKind() == 0)
            if(actor.paused) {
                sprite.posX = endX;
                sprite.posY = endY;
                advance(true);
            } else {
                int deltaX = endX - startX;
                int deltaY = endY - startY;
                sprite.index += ((PlayerRole)actor).body.moveStep;
                int scaledTime = sprite.index;
                if(scaledTime > totalSteps)
                    scaledTime = totalSteps;
                int milestoneX;
                int milestoneY;
                // A zero-length segment jumps to the end, which also avoids dividing by zero.
                if(totalSteps == 0) {
                    milestoneX = endX;
                    milestoneY = endY;
                } else {
                    // E.g. from (0, 0) to (300, 0) with totalSteps 300 and index 150 this gives
                    // (150, 0).
                    milestoneX = (deltaX * scaledTime) / totalSteps + startX;
                    milestoneY = (scaledTime * deltaY) / totalSteps + startY;
                }
                sprite.posX = milestoneX;
                sprite.posY = milestoneY;
                if(!actor.body.state.paused) {
                    GameUtils.computeFacing(actor.body.direction, actor.body.idleDirection,
                            sprite.posX, sprite.posY, endX, endY, scratch);
                    actor.body.setDirection(scratch[0]);
                    actor.body.setWalkDirection(scratch[0]);
                    actor.body.setIdleDirection(scratch[1]);
                    actor.body.showHeadBubble(bodyOffset + sprite.direction);
                }
            }
        else if(NetworkTask.getSyncedTime() > deadline || actor.paused) {
            sprite.posX = endX;
            sprite.posY = endY;
            advance(true);
        } else if(sprite.posX != endX || sprite.posY != endY) {
            int elapsed = NetworkTask.getSyncedTime() - startTime;
            int deltaX = endX - startX;
            int deltaY = endY - startY;
            // Progress is in distance units: elapsed time times speed / 1000, the speed scaled by
            // the bonus as for the deadline.
            int progress = (elapsed * scaledSpeed()) / 1000;
            int newX;
            int newY;
            if(totalSteps == 0) {
                newX = endX;
                newY = endY;
            } else {
                newX = (deltaX * progress) / totalSteps + startX;
                newY = (progress * deltaY) / totalSteps + startY;
            }
            sprite.posX = newX;
            sprite.posY = newY;
            if(!sprite.state.paused) {
                GameUtils.computeFacing(sprite.direction, sprite.idleDirection, sprite.posX,
                        sprite.posY, endX, endY, scratch);
                sprite.setDirection(scratch[0]);
                sprite.setWalkDirection(scratch[0]);
                sprite.setIdleDirection(scratch[1]);
                if(owner.canMove())
                    sprite.showHeadBubble(bodyOffset + sprite.direction);
                else
                    sprite.showHeadBubble(bodyOffset + sprite.idleDirection);
            }
        }
    }
}
