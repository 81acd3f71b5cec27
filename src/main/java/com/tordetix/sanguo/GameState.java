/*
 * Holds the shared world state as statics: the current map and its renderer, the hero, the camera,
 * and the live actors with lookup tables by packed kind/id and by slot. The constructor sets the
 * instance, loads the "game_world" script VM and attaches the Hud. Each frame, update() flushes
 * queued removals, updates every actor, icon and exit button, and then ticks the Hud and the
 * screen. handleMessage() routes the canvas's current packet to handlers or queues. loadMap()
 * needs setSpawnInfo(), a resourceLoader and a hero to be set first, and most instance methods
 * forward to these statics, the Hud or the attribute table.
 */
package com.tordetix.sanguo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.tordetix.core.Registry;
import com.tordetix.map.FrameListener;
import com.tordetix.map.MapEntity;
import com.tordetix.map.MapData;
import com.tordetix.map.MapStore;
import com.tordetix.map.ResourceCache;
import com.tordetix.map.ResourceLoader;
import com.tordetix.net.PacketBuffer;
import com.tordetix.storage.RequestManager;
import com.tordetix.util.GameUtils;
import com.tordetix.util.NetworkTask;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;
import com.tordetix.vm.Hud;
import javax.midp.ui.Graphics;

public class GameState implements MapEntity, MapStore
{
    /**
     * Per-instance key/value store behind getAttribute/setAttribute/removeAttribute and the
     * get/put/remove forwarders.
     */
    private Hashtable attributes = new Hashtable();
    /**
     * Created by the constructor. Its drawAll and tick run after the map in draw() and update().
     */
    public static GameScreen worldState;
    public static GameState instance;
    public static Registry imageCache;
    public BeamVm vm;
    public static ResourceLoader resourceLoader;
    public static MapData currentMap;
    public static MapRenderer mapView;
    public static PlayerRole hero;
    public static int	cameraX, cameraY;
    /**
     * Only spawnDir is given an initial value here (-1). loadMap reads all four, taking the map
     * index from the low four bits of spawnInfo.
     */
    public static int spawnInfo, spawnX, spawnY, spawnDir = -1;
    /**
     * Packets of types 193 to 195 are appended here by handleMessage without being parsed.
     */
    public static Vector rawPackets = new Vector();
    /**
     * Icons keyed by their own id, so a new icon with the same id replaces the old one. Cleared on
     * reset and when transient objects are dropped.
     */
    public static Hashtable avatars = new Hashtable();
    public static Vector exitButtons = new Vector();
    /**
     * Live actors, in update order. sortEntities moves players with later lastActiveTime toward
     * the front.
     */
    public static Vector objects = new Vector();
    /**
     * Actors waiting for removal. flushPendingObjects removes each one only once isIdle() is true.
     */
    public static Vector pendingObjects = new Vector();
    /**
     * Actors updated each frame until they stop moving, then reloaded and dropped from this list.
     */
    public static Vector deferredObjects = new Vector();
    /**
     * Keyed by GameUtils.packLong(kind, id). Only one actor per key is kept.
     */
    public static Hashtable objectsByPosition = new Hashtable();
    /**
     * Keyed by an Integer of the actor's slot.
     */
    public static Hashtable objectsById = new Hashtable();
    public static boolean active = true;
    /**
     * Built lazily from currentMap by getEdgeBand. loadMap sets it back to null so the bands
     * follow the new map's size.
     */
    public static int edgeBounds[][] = null;
    public static int lastSelected = -1;
    public static boolean suspended = false;
    public static byte pendingBytes[] = null;
    
    public GameState()
    {
        // Set before the VM loads, so the static instance is already in place while the rest of
        // the constructor runs.
        instance = this;
        GameVm.load("game_world", (byte) 0, true);
        // The VM must be loaded under "game_world" before this lookup. Otherwise getByName finds
        // nothing to take the engine from.
        vm = GameVm.getByName("game_world").getEngine();
        Hud.attach(vm);
        worldState = new GameScreen();
        worldState.loadPanelAssets();
    }
    
    /**
     * Returns {x, y, width, height} for one of four areas past the map edges, or null for a
     * direction outside 0 to 3. Each row first holds a start and an end corner, and the loop turns
     * the end into a size. Row 0 starts at y = worldHeight - 1. Row 1 starts at x = worldWidth -
     * 1. Row 2 ends at x = 0, and row 3 ends at y = 0. currentMap must be set whenever the table
     * is rebuilt.
     */
    private static int[] getEdgeBand(int direction)
    {
        if (edgeBounds == null)
        {
            // Areas beyond each map edge, converted below to x, y, width, height
            edgeBounds = new int[4][];
            edgeBounds[0] = new int[] {0xe0000000, currentMap.worldHeight - 1, 0x1fffffff, 0x1fffffff};
            edgeBounds[2] = new int[] {0xe0000000, 0xe0000000, 0, 0x1fffffff};
            edgeBounds[1] = new int[] {currentMap.worldWidth - 1, 0xe0000000, 0x1fffffff, 0x1fffffff};
            edgeBounds[3] = new int[] {0xe0000000, 0xe0000000, 0x1fffffff, 0};

            // Example: for row 2 the width is 0 - 0xe0000000 = 536870912. For row 0 with
            // worldHeight 480 the height is 0x1fffffff - 479 = 536870432, which stays within int
            // range.
            for (int i = 0; i < edgeBounds.length; ++i)
            {
                edgeBounds[i][2] -= edgeBounds[i][0];
                edgeBounds[i][3] -= edgeBounds[i][1];
            }
        }

        int bounds[] = null;

        switch (direction)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                bounds = edgeBounds[direction];
                break;
        }

        return bounds;
    }
    
    /**
     * Finds how far a box may move in a direction. The first gap comes from the edge band: if the
     * start box's edgeGap is 0 or less, the gap is measured at the end position instead. Otherwise
     * the gap is the full maxValue. The renderer then narrows the result against terrain and
     * objects.
     */
    public static int clipMove(int startX, int startY, int width, int height, int direction, int maxValue, int endX, int endY)
    {
        int band[] = getEdgeBand(direction);
        int gap;
        int result;

        if (band != null)
        {
            if (GameUtils.edgeGap(band[0], band[1], band[2], band[3], startX, startY, width, height, direction) <= 0)
            {
                gap = GameUtils.edgeGap(band[0], band[1], band[2], band[3], endX, endY, width, height, direction);
            }
            else
            {
                gap = maxValue;
            }
        }
        else
        {
            // A direction with no band, that is outside 0 to 3, allows no edge gap.
            gap = 0;
        }

        // The gap is clamped to the range 0 to maxValue. With maxValue 8, an edge gap of 12
        // becomes 8 and a gap of -3 becomes 0.
        if (gap > maxValue)
        {
            gap = maxValue;
        }
        else if (gap < 0)
        {
            gap = 0;
        }

        result = maxValue;
        // clipMoveByTerrain narrows the gap first, and clipMoveByObjects then uses it, so these two
        // calls must stay in this order.
        gap = mapView.clipMoveByTerrain(startX, startY, width, height, direction, result, endX, endY, gap);
        result = mapView.clipMoveByObjects(startX, startY, width, height, direction, result, endX, endY, gap);
        return result;
    }
    
    /**
     * Casts the actor at this kind/id key. A missing key gives null, and an actor that isn't a
     * FrameListener throws ClassCastException.
     */
    public static FrameListener getFrameAt(byte kind, int count)
    {
        Actor actor = getObjectAt(kind, count);
        return (FrameListener) actor;
    }
    
    /**
     * targets holds one script name per line. The result is always null.
     */
    public static Object sendToNamed(int code, Object data, String targets, String function)
    {
        String names[] = GameUtils.splitLines(targets);
        return sendToScripts(code, data, names, function);
    }
    
    /**
     * Calls function on each named script with an Integer code and data. Names with no loaded VM
     * are skipped, and the return values are discarded.
     */
    public static Object sendToScripts(int code, Object data, String names[], String function)
    {
        for (int i = 0; i < names.length; ++i)
        {
            GameVm script = GameVm.getByName(names[i]);

            if (script != null)
            {
                script.callScript(function, new Object[] {new Integer(code), data});
            }
        }

        return null;
    }
    
    /**
     * Removes the actor at once. It unlinks the actor from its parent and children, drops its
     * lookup entries and removes it from objects. If the hero was targeting it, the target is
     * cleared, so hero must not be null. A null actor returns at once.
     */
    public static void removeObject(Actor actor, boolean flag, boolean checkDuplicates)
    {
        if (actor == null)
        {
            return;
        }
        else if (actor.parent != null)
        {
            actor.parent.removeChild(actor);
        }

        actor.detachChildren();
        boolean isUnique = false;
        // The actor is still in objects during this scan, so finding one pair with its kind and id
        // means one other actor shares the key. Example: with A and B both at kind 3 and id 7,
        // removing A leaves the entry, which holds whichever of the two was added last.
        if (checkDuplicates)
        {
            // Keep the position entry while two objects still share actor's position key
            int size = objects.size();
            boolean found = false;
            isUnique = true;
            // The inner break ends only the inner loop, and found stops the outer one. The scan
            // compares every pair, so its cost grows with the square of objects.size().
            for (int i = 0; i < size && !found; ++i)
            {
                Actor first = (Actor) objects.elementAt(i);

                for (int j = i + 1; j < size; ++j)
                {
                    Actor second = (Actor) objects.elementAt(j);

                    if (first.getKind() == second.getKind() && first.getId() == second.getId()
                            && first.getKind() == actor.getKind() && first.getId() == actor.getId())
                    {
                        found = true;
                        isUnique = false;
                        break;
                    }
                }
            }
            
            if (isUnique)
            {
                objectsByPosition.remove(GameUtils.packLong(actor.getKind(), actor.getId()));
            }
        }
        else
        {
            objectsByPosition.remove(GameUtils.packLong(actor.getKind(), actor.getId()));
        }
        
        objects.removeElement(actor);
        // The slot entry is removed whether or not the position entry was kept.
        objectsById.remove(new Integer(actor.getSlot()));

        if (hero.currentTarget == actor)
        {
            hero.clearTarget();
        }

        // Runs last, after the actor has left every list.
        actor.reloadAnimations();
    }
    
    /**
     * Finishes and rewinds the buffer and clears hasTag before it is queued. The same buffer
     * object goes into NetworkTask.pendingRequests, so later writes to it by the caller change the
     * queued request.
     */
    public static void queueOutgoing(PacketBuffer packet)
    {
        packet.finish();
        packet.rewind();
        packet.hasTag = false;
        NetworkTask.pendingRequests.addElement(packet);
    }
    
    public static Actor getObjectAt(int kind, int count)
    {
        long key = GameUtils.packLong(kind, count);
        return (Actor) objectsByPosition.get(key);
    }
    
    public static void setSpawnInfo(int info, int dir, int x, int y)
    {
        spawnInfo = info;
        spawnDir = dir;
        spawnX = x;
        spawnY = y;
    }
    
    /**
     * Null is ignored. The actor stays in objects until flushPendingObjects finds it idle.
     */
    public static void addPendingObject(Actor actor)
    {
        if (actor == null)
        {
            return;
        }

        pendingObjects.addElement(actor);
    }
    
    public static void addObject(Actor actor)
    {
        objects.addElement(actor);
        // A second actor with the same kind and id replaces the first in objectsByPosition. The
        // same happens in objectsById when getSlot matches.
        objectsByPosition.put(GameUtils.packLong(actor.getKind(), actor.getId()), actor);
        objectsById.put(new Integer(actor.getSlot()), actor);
    }
    
    /**
     * getFighter and getEntity cast the slot lookup. A null result passes through, and an actor of
     * another type throws ClassCastException.
     */
    public static FrameListener getFighter(int id)
    {
        FrameListener fighter = (FrameListener) getObjectById(id);
        return fighter;
    }
    
    public static NetPlayer getEntity(int id)
    {
        NetPlayer player = (NetPlayer) getObjectById(id);
        return player;
    }
    
    /**
     * Queues the player for removal instead of removing it at once. An unknown id does nothing.
     */
    public static void removeEntity(int id)
    {
        NetPlayer player = (NetPlayer) getObjectById(id);

        if (player != null)
        {
            addPendingObject(player);
        }
    }
    
    public static Actor getObjectById(int id)
    {
        return (Actor) objectsById.get(new Integer(id));
    }
    
    /**
     * Drops the map, loader, renderer, hero, lookups, icons and exit buttons, and clears the
     * static instance. A new GameState and map load are needed before the world is used again.
     */
    public static void reset()
    {
        imageCache = null;
        resourceLoader = null;
        lastSelected = -1;
        currentMap = null;
        mapView = null;
        hero = null;
        objectsByPosition.clear();
        objectsById.clear();
        objects.removeAllElements();
        avatars.clear();
        exitButtons.removeAllElements();
        GameUtils.pendingPackets.clear();
        instance = null;
    }
    
    /**
     * Centres the camera on the hero, then clamps it to the map. Nothing changes unless both hero
     * and currentMap are set.
     */
    public static void clampCamera()
    {
        if (hero != null && currentMap != null)
        {
            // Example: worldWidth 1000, screen 240, hero x 900 gives 780. That is above maxX =
            // 760, so the camera stops at 760.
            cameraX = (short) (hero.body.getX() - SanguoCanvas.screenWidth / 2);
            cameraY = (short) (hero.body.getY() - SanguoCanvas.screenHeight / 2);

            if (cameraX < 0)
            {
                cameraX = 0;
            }

            if (cameraY < 0)
            {
                cameraY = 0;
            }

            // The & 65535 and short cast keep a negative size negative. With worldWidth 200 and
            // screen 240, -40 becomes 65496 and then -40 again.
            short maxX = (short) ((currentMap.worldWidth - SanguoCanvas.screenWidth) & 65535);
            short maxY = (short) ((currentMap.worldHeight - SanguoCanvas.screenHeight) & 65535);

            if (cameraX > maxX)
            {
                cameraX = maxX;
            }

            if (cameraY > maxY)
            {
                cameraY = maxY;
            }

            // Maps smaller than the view are centred
            if (maxX < 0)
            {
                cameraX = (short) (maxX / 2);
            }

            if (maxY < 0)
            {
                cameraY = (short) (maxY / 2);
            }
        }
    }
    
    /**
     * Removes actors that belong to the map being left. Removal is collected first so objects
     * isn't changed while it is being walked. Afterwards exit buttons and icons are cleared and
     * the hero's target is dropped, so hero must be set.
     */
    public static void removeTransientObjects()
    {
        Vector toRemove = new Vector();

        for (int i = 0; i < objects.size(); ++i)
        {
            Actor actor = (Actor) objects.elementAt(i);
            byte kind = actor.getKind();
            int count = actor.getId();

            // Kind 1 actors are NetPlayers. Disconnected ones are only flagged finished and kept,
            // and all others are removed.
            if (kind == 1)
            {
                if (((NetPlayer) actor).disconnected)
                {
                    actor.finished = true;
                }
                else
                {
                    toRemove.addElement(actor);
                }
            }
            else if ((kind == 3 || kind == 5) && currentMap != null &&
                     currentMap.version == (count >> 12))
            {
                toRemove.addElement(actor);
            }
        }

        for (int i = 0; i < toRemove.size(); ++i)
        {
            // No duplicate check here, so each removed actor's position entry is always dropped.
            removeObject((Actor) toRemove.elementAt(i), false, false);
        }

        exitButtons.removeAllElements();
        avatars.clear();
        hero.clearTarget();
    }
    
    /**
     * For each position holding a kind 1 actor, swaps in the later player with the highest
     * lastActiveTime, which orders players newest first. Positions holding other kinds stay where
     * they are. update calls this every tenth frame.
     */
    public static void sortEntities()
    {
        for (int i = 0; i < objects.size() - 1; ++i)
        {
            Actor actor = (Actor) objects.elementAt(i);

            if (actor.getKind() == 1)
            {
                NetPlayer best = (NetPlayer) actor;

                for (int j = i + 1; j < objects.size(); ++j)
                {
                    Actor other = (Actor) objects.elementAt(j);

                    if (other.getKind() == 1)
                    {
                        NetPlayer player = (NetPlayer) other;

                        if (player.lastActiveTime > best.lastActiveTime)
                        {
                            objects.setElementAt(player, i);
                            objects.setElementAt(best, j);
                            // Tracking the swapped-in player makes later comparisons in the inner
                            // loop use the current maximum.
                            best = player;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Splits the queue into idle actors, which are removed now, and busy ones, which wait for a
     * later frame.
     */
    public static void flushPendingObjects()
    {
        int count = pendingObjects.size();
        Vector idle = new Vector();
        Vector remaining = new Vector();

        for (int i = 0; i < count; ++i)
        {
            Actor actor = (Actor) pendingObjects.elementAt(i);

            if (actor.isIdle())
            {
                idle.addElement(actor);
            }
            else
            {
                remaining.addElement(actor);
            }
        }

        count = idle.size();

        for (int i = 0; i < count; ++i)
        {
            // The duplicate check stays on here, so a position entry survives while another object
            // shares its key.
            removeObject((Actor) idle.elementAt(i), false, true);
        }

        // The queue is replaced by the busy actors, so each idle actor leaves the queue once it
        // has been removed.
        pendingObjects = remaining;
    }
    
    /**
     * Switches to the map selected by spawnInfo and places the hero at the spawn point. Any
     * exception is only printed. mapView was set to null first, so it can stay null, in which case
     * draw paints nothing and isReady reports false.
     */
    public static void loadMap()
    {
        try
        {
            mapView = null;
            removeTransientObjects();

            if (SanguoCanvas.phase == 1)
            {
                ResourceCache.flushDeferred();
            }

            // Example: spawnInfo 0x23 selects map index 3.
            int mapIndex = spawnInfo & 15;
            currentMap = resourceLoader.loadMap(mapIndex);
            mapView = new MapRenderer(currentMap);
            // The loader is dropped after one use, so the next map change needs a new
            // resourceLoader.
            resourceLoader = null;
            // config is cleared only after MapRenderer has been built from the map.
            currentMap.config = null;
            hero.clearMovement();
            hero.body.setTargetIndex(currentMap.version);
            hero.body.setDirection(spawnDir);
            hero.clearTarget();
            hero.body.setPosition(spawnX, spawnY);
            // Makes getEdgeBand rebuild the bands for the new map's size.
            edgeBounds = null;
            worldState.stage = 1;
            // Tells the "game_panel" script, with code 20, that the map is ready.
            sendToNamed(20, null, "game_panel", "GameNotify");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Both overloads return 1 when Hud.sendRaw completes and -1 on any exception.
     */
    public int sendPacket(int channel, int first, int second, int third, byte[] data)
    {
        try
        {
            Hud.sendRaw(channel, first, second, third, data);
            return 1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
    
    public int sendPacket(int channel, byte[] data)
    {
        try
        {
            Hud.sendRaw(channel, data);
            return 1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Returns -1 if either actor is null, otherwise the absolute value of GameUtils.distance
     * between the two bodies.
     */
    public int actorDistance(Actor from, Actor to)
    {
        if (from != null && to != null)
        {
            int distance = Math.abs(GameUtils.distance(from.body.getX(),
                                                       from.body.getY(),
                                                       to.body.getX(),
                                                       to.body.getY()));
            return distance;
        }

        return -1;
    }
    
    /**
     * Looks the actor up by its kind/id key. An unknown key returns null, and a null icon is
     * returned without being stored.
     */
    public AvatarIcon createAvatarAt(int kind, int count, int type)
    {
        long key = GameUtils.packLong(kind, count);
        Actor actor = (Actor) objectsByPosition.get(key);

        if (actor != null)
        {
            AvatarIcon icon = AvatarIcon.createAvatarIcon(actor, type);

            if (icon != null)
            {
                avatars.put(new Integer(icon.getId()), icon);
            }

            return icon;
        }
        else
        {
            return null;
        }
    }
    
    public AvatarIcon createAvatar(Actor actor, int type)
    {
        if (actor != null)
        {
            AvatarIcon icon = AvatarIcon.createAvatarIcon(actor, type);

            if (icon != null)
            {
                avatars.put(new Integer(icon.getId()), icon);
            }

            return icon;
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }
    
    public String lookupText(int id, String defaultText)
    {
        return Hud.lookupString(id, defaultText);
    }
    
    /**
     * Builds a new Vector of the kind 1 actors, in their current order in objects.
     */
    public Vector getNetPlayers()
    {
        Vector players = new Vector();

        for (int i = 0; i < objects.size(); ++i)
        {
            Actor actor = (Actor) objects.elementAt(i);

            if (actor.getKind() == 1)
            {
                players.addElement(actor);
            }
        }

        return players;
    }
    
    public void setTickOffset(int offset)
    {
        SanguoCanvas.tickOffset = offset;
    }
    
    /**
     * Does nothing if either slot id has no actor.
     */
    public void linkObjects(int parentId, int childId)
    {
        Actor parent = getObjectById(parentId);
        Actor child = getObjectById(childId);

        if (parent != null && child != null)
        {
            parent.addChild(child);
        }
    }
    
    public void setSpawn(int info, int dir, int x, int y)
    {
        setSpawnInfo(info, dir, x, y);
    }
    
    /**
     * Removes at once with no duplicate check. An unknown id passes null on, and removeObject then
     * returns early.
     */
    public void removeObjectById(int ignored, int id, boolean flag)
    {
        Actor actor = getObjectById(id);
        removeObject(actor, flag, false);
    }
    
    /**
     * Stores this object and the argument in the VM and calls its exported GameCommand with
     * {selfRef, command, argumentRef}. Locking vm keeps the two stores and the call from
     * interleaving with other code that locks the same VM.
     */
    public synchronized void sendGameCommand(int command, Object argument)
    {
        synchronized (vm)
        {
            int selfRef = vm.storeObject(this);
            int argumentRef = vm.storeObject(argument);
            int[] args = new int[] {selfRef, command, argumentRef};
            vm.callExport("GameCommand", args);
        }
    }
    
    /**
     * Finishing and rewinding first lets loadColorData read the packet from its start.
     */
    public void forwardPacket(PacketBuffer packet)
    {
        packet.finish();
        packet.rewind();
        MapRenderer.loadColorData(packet);
    }
    
    public void sendHudCommand(Hud hud, int[] values)
    {
        hud.send(values);
    }
    
    public void notifyObject(Actor actor)
    {
        Hud.sendPair(actor.getId(), actor.getSlot());
    }
    
    @Override
    public void setAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }
    
    /**
     * Draws only once a renderer exists. The map is painted at the camera position first, so the
     * screen's drawAll appears on top.
     */
    public void draw(Graphics graphics, int x, int y)
    {
        if ( mapView != null )
        {
            mapView.paint(graphics, cameraX, cameraY);
            worldState.drawAll(graphics, x, y);
        }
    }
    
    /**
     * Marking the buffer dirty makes the renderer redraw with the new setting.
     */
    public void setAllowMultiFrame(boolean allow)
    {
        MapRenderer.allowMultiFrame = allow;

        if (mapView != null)
        {
            mapView.bufferDirty = true;
        }
    }
    
    /**
     * Returns count pairs as {x0, y0, x1, y1, ...}. Each coordinate is the centre plus minOffset
     * plus GameUtils.randomRange(0, maxOffset - minOffset). Example: count 2 gives an array of 4.
     */
    public int[] randomPoints(int centerX, int centerY, int minOffset, int maxOffset, int count)
    {
        int range = maxOffset - minOffset;
        int points[] = new int[count * 2];

        for (int i = 0; i < count; ++i)
        {
            points[i << 1] = GameUtils.randomRange(0, range) + minOffset + centerX;
            points[(i << 1) + 1] = GameUtils.randomRange(0, range) + minOffset + centerY;
        }

        return points;
    }
    
    /**
     * Returns -1 when the hero has no target. hero itself must not be null.
     */
    public int getHeroTargetDistance()
    {
        return hero.currentTarget == null ? -1 : Math.abs(GameUtils.distance(hero.body.getX(),
                                                                             hero.body.getY(),
                                                                             hero.currentTarget.body.getX(),
                                                                             hero.currentTarget.body.getY()));
    }
    
    /**
     * Only element 0 is written. The minimap is rebuilt at once if a renderer exists, and
     * otherwise it picks up the setting when one is built.
     */
    public void setMinimapConfig(final int config)
    {
        MapRenderer.minimapConfig[0] = config;

        if (mapView != null)
        {
            mapView.buildMinimap();
        }
    }
    
    /**
     * The flag is cut to a byte, so 300 becomes 44. Unknown handles are ignored.
     */
    public void setHudFlag(int id, int flag)
    {
        Hud hud = Hud.getHandle(id, true);

        if (hud != null)
        {
            hud.setFlag((byte) flag);
        }
    }
    
    public void sendHudTriple(int first, int second, int third)
    {
        Hud.sendTriple(first, second, third);
    }
    
    public void sendHudQuad(int first, int second, int third, int fourth)
    {
        Hud.sendQuad(first, second, third, fourth);
    }
    
    public void queueObject(Actor actor)
    {
        addPendingObject(actor);
    }
    
    @Override
    public void removeAttribute(String key)
    {
        attributes.remove(key);
    }

    // The scripts' value store natives (4613-4615) reach the attributes through these.
    public Object get(String key)
    {
        return getAttribute(key);
    }

    public void put(String key, Object value)
    {
        setAttribute(key, value);
    }

    public void remove(String key)
    {
        removeAttribute(key);
    }
    
    public void setShowMinimap(boolean show)
    {
        MapRenderer.showMinimap = show;
    }
    
    public void detachFromParent()
    {
        Actor parent = hero.parent;

        if (parent != null)
        {
            parent.removeChild(hero);
        }
    }
    
    public void sendHudAlt(int first, int second, int third)
    {
        Hud.sendTripleAlt(first, second, third);
    }
    
    public void setSuspended(boolean value)
    {
        suspended = value;
    }
    
    /**
     * Needs imageCache to be set, and reset() sets it back to null.
     */
    public boolean hasImage(int id)
    {
        return imageCache.get(new Integer(id)) != null;
    }
    
    /**
     * Returns -1 when no handle exists for id.
     */
    public int getHudValue(int id)
    {
        Hud hud = Hud.getHandle(id, true);
        return hud != null ? (int) hud.getValue() : -1;
    }
    
    public void setActive(boolean value)
    {
        active = value;
    }
    
    public boolean hasInteractiveTarget()
    {
        return hero.currentTarget != null && hero.currentTarget.interactive;
    }
    
    /**
     * Returns the live list itself, so changes made by the caller affect the world directly.
     */
    public Vector getObjects()
    {
        return objects;
    }
    
    public int getMapVersion()
    {
        return currentMap != null ? currentMap.version : -1;
    }
    
    public String getMapTitle()
    {
        String title = "";

        if (currentMap != null)
        {
            // The title ends at the first '|'
            title = currentMap.name;
            // Example: a name "Town|2" gives "Town". With no map the title is empty.
            int separator = title.indexOf(124);
            if (separator >= 0)
            {
                title = title.substring(0, separator);
            }
        }

        return title;
    }
    
    /**
     * Both panel counts are 0 when there is no screen or its image list is null. imageA is cast to
     * Vector.
     */
    public int getLeftPanelCount()
    {
        int count = 0;

        if (worldState != null)
        {
            Vector items = (Vector) worldState.leftPanel.imageA;
            count = items == null ? 0 : items.size();
        }

        return count;
    }
    
    public int getRightPanelCount()
    {
        int count = 0;

        if (worldState != null)
        {
            Vector items = (Vector) worldState.rightPanel.imageA;
            count = items == null ? 0 : items.size();
        }

        return count;
    }
    
    /**
     * Returns {0, 0} when no renderer exists.
     */
    public int[] getMapViewSize()
    {
        return mapView != null ? mapView.getMinimapSize() : new int[] {0, 0};
    }
    
    public void flushHud()
    {
        Hud.flush();
    }
    
    /**
     * True only once every VM is ready and both the renderer and the hero exist.
     */
    public boolean isReady()
    {
        return GameVm.allReady(true) && mapView != null && hero != null;
    }
    
    /**
     * Runs one frame. The order matters: pending removals are flushed first so that removed actors
     * are not updated, the renderer updates at the current camera before the actors, and the Hud
     * and screen tick last.
     */
    public void update()
    {
        flushPendingObjects();

        // Sorting runs on frames 0, 10, 20 and so on.
        if (SanguoCanvas.frameCounter % 10 == 0)
        {
            sortEntities();
        }

        if (mapView != null)
        {
            mapView.update(cameraX, cameraY);
        }

        int i;

        for (i = 0; i < objects.size(); ++i)
        {
            Actor actor = (Actor) objects.elementAt(i);
            actor.update();
        }

        Enumeration icons = avatars.elements();

        while (icons.hasMoreElements())
        {
            AvatarIcon icon = (AvatarIcon) icons.nextElement();
            icon.update();
        }

        for (i = 0; i < exitButtons.size(); ++i)
        {
            ExitButton button = (ExitButton) exitButtons.elementAt(i);
            button.update();
        }

        // Each deferred actor is updated until it stops moving. It is then reloaded and removed,
        // and i is stepped back so that the next element isn't skipped.
        for (i = 0; i < deferredObjects.size(); ++i)
        {
            Actor actor = (Actor) deferredObjects.elementAt(i);
            actor.update();

            if (!actor.moving)
            {
                actor.reloadAnimations();
                deferredObjects.removeElementAt(i);
                --i;
            }
        }

        Hud.update();
        worldState.tick();
    }
    
    /**
     * Dispatches SanguoCanvas.instance.currentPacket on msgType. Most types go to GameUtils
     * handlers, some are queued for later, and unknown types are ignored.
     */
    public void handleMessage()
    {
        PacketBuffer packet = SanguoCanvas.instance.currentPacket;

        switch (packet.msgType)
        {
            case 104:
                // Type 104 rewinds the packet and prints its length and every byte in hex to
                // standard output.
                packet.rewind();
                System.out.println("length=" + packet.data.length);

                for (int i = 0; i < packet.data.length; ++i)
                {
                    System.out.print("0x" +
                                     Integer.toHexString(packet.data[i] & 255));
                    System.out.print(",");
                }

                System.out.println();
                break;
            case 114:
                GameUtils.handleUnitUpdate(packet);
                break;
            case 115:
                GameUtils.handleUnitUpdates(packet);
                break;
            case 134:
                GameUtils.handleRemoveUnit(packet);
                break;
            case 136:
                GameUtils.handleUnitRemoval(packet);
                break;
            case 186:
                GameUtils.handleUnitAction(packet, false);
                break;
            case 187:
                GameUtils.handleUnitOrder(packet);
                break;
            case 189:
                GameUtils.handleResource(packet);
                break;
            case 190:
                SanguoCanvas.resourceLoader.setResourceFlag(true);
                break;
            case 193:
            case 194:
            case 195:
                rawPackets.addElement(packet);
                break;
            case 297:
                GameUtils.handleUnitAction(packet, true);
                break;
            case 336:
                GameUtils.handleUnitPosition(packet);
                break;
            // This type is handed to RequestManager's queue instead of being handled here.
            case 2382:
                RequestManager.pendingMessages.addElement(packet);
                break;
            default:
                break;
            // Being the last label, this case needs no break. The default above it does break.
            case -1:
                // Error reply: two header values precede the message text
                packet.readInt();
                packet.readShort();
                String message = packet.readString();
                System.out.println("Unhandled Error found by GameWorld java: " +
                                   message);
        }
    }
}
