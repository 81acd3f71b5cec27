/*
 * Runs queued loading and storage jobs on one background thread and lets callers poll for results
 * by id. Callers submit through addRequest or addCallbackRequest into a pending list. On each pass
 * the worker moves pending requests either into a FIFO of ready ids, handled one per pass, or into
 * a list of cache callbacks. The callbacks run together once the game state is ready. Requests
 * stay mapped by id until they are taken or finished, and pending cache writes can be read back by
 * key before they run.
 */
package com.tordetix.storage;

import com.tordetix.map.ResourceCache;
import com.tordetix.map.ResourceLoader;
import com.tordetix.net.PacketBuffer;
import com.tordetix.sanguo.GameState;
import com.tordetix.sanguo.MapRenderer;
import com.tordetix.sanguo.PlayerRole;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sprite.Sprite;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.BeamVm;
import com.tordetix.vm.GameVm;

import java.util.Hashtable;
import java.util.Vector;

public class RequestManager implements Runnable {
    /**
     * Filled from outside; the worker takes one message per pass and acts only on type 2382.
     */
    public static Vector pendingMessages = new Vector();
    private GameUtils idGenerator = new GameUtils();
    /**
     * Submitted requests, guarded by their own monitor, until drainPending moves them.
     */
    private Vector pendingRequests = new Vector();
    /**
     * Ids handled one per pass from the head; this Vector's monitor also guards draining, the
     * callback pass and clearAll.
     */
    private Vector readyIds = new Vector();
    /**
     * Every known request by id; an entry leaves when its result is taken, its callback runs, a
     * type 100 or 101 request finishes, or clearAll runs.
     */
    private Hashtable requestsById = new Hashtable();
    /**
     * Ids of type 110 requests (RecordCache.put) and type 111 requests (saveIndex) that wait for
     * runCallbacks.
     */
    private Vector callbackIds = new Vector();
    /**
     * Maps a key to the id of its pending type 110 write, so getCachedData can return the payload
     * before it reaches the cache.
     */
    private Hashtable idsByKey = new Hashtable();

    private Thread worker;

    public RequestManager() {
        start();
    }

    /**
     * The worker runs while SanguoMIDlet.started, so a game started again in the same process
     * needs it started anew.
     */
    public void start() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Requests keep their submission order. Type 110 ids are also mapped by key, so for a repeated
     * key the later write wins the lookup.
     */
    private void drainPending() {
        synchronized(this.pendingRequests) {
            int count = this.pendingRequests.size();
            if(count > 0) {
                for(int i = 0; i < count; ++i) {
                    Request req = (Request)this.pendingRequests.elementAt(i);
                    switch(req.type) {
                        case 110:
                        case 111:
                            this.callbackIds.addElement(new Integer(req.id));
                            if(req.type == 110) {
                                this.idsByKey.put(req.key, new Integer(req.id));
                            }
                            break;
                        default:
                            this.readyIds.addElement(new Integer(req.id));
                    }

                    this.requestsById.put(new Integer(req.id), req);
                }

                this.pendingRequests.removeAllElements();
            }

        }
    }

    /**
     * Runs every waiting callback in submission order, then flushes the resource loader and
     * empties both callback structures. Finished requests leave requestsById, so isDone on their
     * ids returns false afterwards; isDone(-2) reports when all of them have run.
     */
    private void runCallbacks() {
        int count = this.callbackIds.size();

        for(int i = 0; i < count; ++i) {
            Integer key = (Integer)this.callbackIds.elementAt(i);
            Request req = (Request)this.requestsById.get(key);
            switch(req.type) {
                // extra carries the version that is passed to put.
                case 110:
                    ((RecordCache)req.listener).put(req.key, req.payload, req.extra);
                    this.requestsById.remove(key);
                    req.done = true;
                    break;
                // An extra of 1 makes saveIndex close the stores after writing.
                case 111:
                    ((RecordCache)req.listener).saveIndex(req.extra == 1);
                    this.requestsById.remove(key);
                    req.done = true;
            }
        }

        SanguoCanvas.resourceLoader.flushAll(true);
        this.callbackIds.removeAllElements();
        this.idsByKey.clear();
    }

    /**
     * Only type 100 keeps the payload; the other types take their input from the key. The returned
     * id is what isDone and takeResult accept.
     */
    public int addRequest(byte type, String key, byte[] payload) {
        synchronized(this.pendingRequests) {
            Request req = new Request(this);
            req.id = this.idGenerator.nextId();
            req.type = type;
            req.done = false;
            req.key = key;
            req.payload = null;
            req.result = null;
            req.listener = null;
            switch(type) {
                case 100:
                    req.payload = payload;
            }

            this.pendingRequests.addElement(req);
            return req.id;
        }
    }

    /**
     * Runs the waiting callbacks first, so pending cache writes are applied, then forgets every
     * drained request. Requests not yet drained stay pending and are queued on the next pass.
     */
    public void clearAll() {
        synchronized(this.readyIds) {
            this.runCallbacks();
            this.readyIds.removeAllElements();
            this.callbackIds.removeAllElements();
            this.idsByKey.clear();
            this.requestsById.clear();
        }
    }

    /**
     * extra is the version for type 110 and the close flag for type 111. A type 110 request is
     * registered by key at once, so getCachedData sees its payload before the worker drains it;
     * drainPending registers it again under the same id.
     */
    public void addCallbackRequest(byte type, RecordCache listener, String key, byte[] payload, int extra) {
        synchronized(this.pendingRequests) {
            Request req = new Request(this);
            req.id = this.idGenerator.nextId();
            req.type = type;
            req.done = false;
            req.key = key;
            req.payload = payload;
            req.listener = listener;
            req.extra = extra;
            this.pendingRequests.addElement(req);
            if(req.type == 110) {
                this.idsByKey.put(req.key, new Integer(req.id));
                this.requestsById.put(new Integer(req.id), req);
            }

        }
    }

    /**
     * For an id of 0 or more this is the request's done flag, or false once the request has left
     * requestsById. For -2 it is true when no callback waits; any other negative id gives false.
     */
    public boolean isDone(int id) {
        if(id >= 0) {
            Request req = (Request)this.requestsById.get(new Integer(id));
            return req != null ? req.done : false;
        } else {
            return id == -2 ? this.callbackIds.size() <= 0 : false;
        }
    }

    public byte[] getCachedData(String key) {
        Integer id = (Integer)this.idsByKey.get(key);
        // A key still mapped after the callback pass took its request gives null; the record
        // cache holds the payload by then.
        Request req = id != null ? (Request)this.requestsById.get(id) : null;
        return req != null ? req.payload : null;
    }

    /**
     * Removes the request whether or not it is done, so a second call gives null. Type 0 gives the
     * bytes, types 1 and 2 give the sprite, and any other type gives null.
     */
    public Object takeResult(int id) {
        Request req = (Request)this.requestsById.get(new Integer(id));
        if(req != null) {
            this.requestsById.remove(new Integer(id));
            switch(req.type) {
                case 0:
                    return req.payload;
                case 1:
                case 2:
                    return req.result;
            }
        }

        return null;
    }

    @Override
    public void run() {
        // In low power mode two of every three passes sleep 80 ms and skip all work.
        int pauseCounter = 0;

        while (SanguoMIDlet.started) {
            if(SanguoCanvas.lowPowerMode) {
                if(pauseCounter < 2) {
                    ++pauseCounter;

                    try {
                        Thread.sleep(80L);
                    } catch (Exception e) {
                        ;
                    }
                   continue;
                }

                pauseCounter = 0;
            }

            long now = System.currentTimeMillis();

            try {
                // Handles at most one message per pass; messages of other types are removed
                // without effect.
                if(pendingMessages.size() > 0) {
                    PacketBuffer msg = (PacketBuffer)pendingMessages.elementAt(0);
                    pendingMessages.removeElementAt(0);
                    switch(msg.msgType) {
                        case 2382:
                            GameUtils.sendLocaleRequest(msg.readString());
                    }
                }

                boolean removeFromQueue = true;
                synchronized(this.readyIds) {
                    this.drainPending();
                    if(this.readyIds.size() > 0) {
                        // Only the head request is handled on each pass.
                        Integer idx = (Integer)this.readyIds.firstElement();
                        Request req = (Request)this.requestsById.get(idx);
                        try {
                            switch(req.type) {
                                case 0:
                                    req.payload = SanguoCanvas.resourceLoader.loadBytes(req.key);
                                    req.done = true;
                                    break;
                                case 1:
                                    req.result = SanguoCanvas.resourceLoader.loadSprite(req.key, false);
                                    req.done = true;
                                    break;
                                case 2:
                                    req.result = SanguoCanvas.resourceLoader.loadSprite(req.key, true);
                                    req.done = true;
                                    break;
                                case 3:
                                    // The key, stored as an object in the game_world engine, and
                                    // the loaded VM's id are passed to that engine's LoadEtfEnd1
                                    // export. Without that VM the load still happens and the
                                    // request completes.
                                    int vmId = GameVm.load(req.key, (byte)0, true);
                                    GameVm vm = GameVm.getByName("game_world");
                                    BeamVm engine;
                                    if(vm != null) {
                                        engine = vm.getEngine();
                                        synchronized(engine) {
                                            int[] args = new int[]{engine.storeObject(req.key), vmId};
                                            engine.callExport("LoadEtfEnd1", args);
                                        }
                                    }

                                    req.done = true;
                                    break;
                                case 4:
                                    SanguoCanvas.world = new GameState();
                                    req.done = true;
                                    break;
                                case 5:
                                    // The attribute is removed before it is read, so it is used
                                    // once. The fields are read in a fixed order: an int type, a
                                    // string name, a byte layer, two ints for sendEvent, an int
                                    // for the body's current value, then the flags int.
                                    PacketBuffer rolePacket = (PacketBuffer)GameState.instance.getAttribute("game_role_create");
                                    GameState.instance.removeAttribute("game_role_create");
                                    rolePacket.rewind();
                                    int type = rolePacket.readInt();
                                    String name = rolePacket.readString();
                                    PlayerRole role = PlayerRole.createPlayerRole(type, name);
                                    role.layer = rolePacket.readByte();
                                    role.sendEvent(rolePacket.readInt(), rolePacket.readInt());
                                    role.body.setCurrentValue(rolePacket.readInt());
                                    role.setState(role.getId());
                                    role.flags = rolePacket.readInt();
                                    GameState.hero = role;
                                    GameState.addObject(GameState.hero);
                                    req.done = true;
                                    break;
                                case 6:
                                    try {
                                        // Stays queued until the pending map is available: the map
                                        // package the request names, once the resource store holds it
                                        if(GameState.pendingBytes == null && req.key != null) {
                                            GameState.pendingBytes = SanguoCanvas.resourceLoader.loadBytes(req.key);
                                        }
                                        // While this request waits at the head, later ready
                                        // requests wait too, and each pass sleeps only 20 ms
                                        // because the queue is not empty.
                                        if(GameState.pendingBytes == null) {
                                            removeFromQueue = false;
                                            break;
                                        }

                                        GameState.resourceLoader = new ResourceLoader(GameState.pendingBytes);
                                        MapRenderer.tileCacheStale = true;
                                        GameState.pendingBytes = null;
                                        req.done = true;
                                    } catch (Exception e) {
                                        // A map package that cannot be read is dropped, so the
                                        // next request loads its own; this one still completes.
                                        GameState.pendingBytes = null;
                                        req.done = true;
                                    }
                                    break;
                                case 7:
                                    GameState.loadMap();
                                    req.done = true;
                                    break;
                                // The request leaves requestsById here, so takeResult on its id
                                // gives null; the sprite reaches callers only through
                                // ResourceCache.notifyLoaded.
                                case 100:
                                    req.result = new Sprite(req.payload);
                                    ResourceCache.notifyLoaded(req.key, req.result);
                                    this.requestsById.remove(idx);
                                    req.done = true;
                                    break;
                                case 101:
                                    SanguoCanvas.resourceLoader.release(req.key);
                                    this.requestsById.remove(idx);
                                    req.done = true;
                            }
                        } catch (Exception e) {
                            // A request whose handling fails still completes and leaves the
                            // queue, without a result, so it holds back no later request.
                            req.done = true;
                        }

                        // A request of an unknown type matches no case and is removed here without
                        // being marked done.
                        if(removeFromQueue) {
                            this.readyIds.removeElementAt(0);
                        }
                    }
                }

                // Callbacks wait until a game state exists and reports ready, so cache writes
                // build up until then.
                if(this.callbackIds.size() > 0) {
                    if(GameState.instance != null && GameState.instance.isReady()) {
                        // Under the same lock as clearAll, which runs them too.
                        synchronized(this.readyIds) {
                            this.runCallbacks();
                        }
                    }
                }
            } catch (Exception e) {
                // Errors outside a single request are ignored, so the worker keeps running.
                ;
            } finally {
                try {
                    // Sleeps 20 ms while ready work remains, and 80 ms otherwise.
                    if(this.readyIds.size() > 0) {
                        Thread.sleep(20L);
                    } else {
                        Thread.sleep(80L);
                    }
                } catch (Exception e) {
                    ;
                }
            }
        }

    }
}
