package com.tordetix.storage;

import com.tordetix.map.ResourceCache;
import com.tordetix.sanguo.SanguoCanvas;
import com.tordetix.sprite.Sprite;
import com.tordetix.vm.GameVm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's resource store. Resources the server sends (packets 189 and 190) are kept in record
 * stores through an RmsRecordCache; reads are served from writes still queued on the
 * RequestManager, then from the stores, then from the classpath (GameUtils.loadResource). Loads
 * asked for by ResourceCache run on SanguoCanvas.requestManager and are handed back in poll.
 */
public class ResourceLoader {
    private RmsRecordCache cache = new RmsRecordCache((byte) 12, 512 * 1024, "res", true);
    // request id -> name, for loads started by startLoad
    private Hashtable loads = new Hashtable();
    // names whose load found nothing; the server may still send them
    private Hashtable missing = new Hashtable();
    // name -> {buffer, bytes received} while a resource arrives in chunks
    private Hashtable parts = new Hashtable();
    // missing names already handed to the scripts by nextMissing
    private Hashtable asked = new Hashtable();
    // sprites loaded with keep set, until release
    private Hashtable sprites = new Hashtable();
    // set by packet 190, when the server has sent what was asked for
    public boolean complete;

    /**
     * Reads the store index; a version change wipes the stores.
     */
    public void start() {
        cache.loadIndex();
    }

    /**
     * Hands finished loads to ResourceCache: images through a worker request (type 100), sprite
     * groups directly.
     */
    public void poll() {
        RequestManager requests = SanguoCanvas.requestManager;
        Vector done = new Vector();
        for (Enumeration ids = loads.keys(); ids.hasMoreElements();) {
            Integer id = (Integer) ids.nextElement();
            if (requests.isDone(id.intValue())) {
                done.addElement(id);
            }
        }
        for (int i = 0; i < done.size(); i++) {
            Integer id = (Integer) done.elementAt(i);
            String name = (String) loads.remove(id);
            byte[] data = (byte[]) requests.takeResult(id.intValue());
            if (data != null) {
                deliver(name, data);
            } else {
                missing.put(name, name);
            }
        }
    }

    private void deliver(String name, byte[] data) {
        // PNG (0x89 "PNG") and sprite sheets ("PIP", "PJP", ...) are images; the rest are groups.
        if (data.length > 1 && (data[0] == (byte) 0x89 || data[0] == 'P')
                && (data[1] == 'P' || data[1] == 'I' || data[1] == 'J')) {
            SanguoCanvas.requestManager.addRequest((byte) 100, name, data);
        } else {
            ResourceCache.loadResource(name, data);
        }
    }

    /**
     * Loads in flight and their request ids are gone after a reset; the index is saved.
     */
    public void flush() {
        loads.clear();
        missing.clear();
        cache.saveIndex(false);
    }

    public void flushAll(boolean close) {
        cache.saveIndex(close);
    }

    public byte[] loadBytes(String name) {
        byte[] data = SanguoCanvas.requestManager.getCachedData(name);
        return data != null ? data : cache.get(name);
    }

    /**
     * A kept sprite is returned again until release.
     */
    public Sprite loadSprite(String name, boolean keep) {
        Sprite sprite = (Sprite) sprites.get(name);
        if (sprite == null) {
            try {
                sprite = new Sprite(loadBytes(name));
            } catch (Exception e) {
                return null;
            }
            if (keep) {
                sprites.put(name, sprite);
            }
        }
        return sprite;
    }

    public void startLoad(String name) {
        loads.put(new Integer(SanguoCanvas.requestManager.addRequest((byte) 0, name, null)), name);
    }

    public void release(String name) {
        sprites.remove(name);
    }

    /**
     * Stores a whole resource. A load that found nothing before gets it now, and a script module
     * the VM is waiting for is loaded.
     */
    public void addResource(String name, int version, byte[] data) {
        SanguoCanvas.requestManager.addCallbackRequest((byte) 110, cache, name, data, version);
        asked.remove(name);
        if (missing.remove(name) != null) {
            deliver(name, data);
        }
        if (name.endsWith(".etf") && GameVm.etfState == 1) {
            GameVm.onEtfLoaded(name.substring(0, name.length() - 4), data);
        }
    }

    /**
     * One chunk of a resource total bytes long; the resource is stored once all bytes arrived.
     */
    public void addResource(String name, int version, byte[] data, int total, int offset) {
        Object[] part = (Object[]) parts.get(name);
        if (part == null || ((byte[]) part[0]).length != total) {
            part = new Object[] {new byte[total], new Integer(0)};
            parts.put(name, part);
        }
        System.arraycopy(data, 0, (byte[]) part[0], offset, data.length);
        int received = ((Integer) part[1]).intValue() + data.length;
        if (received < total) {
            part[1] = new Integer(received);
        } else {
            parts.remove(name);
            addResource(name, version, (byte[]) part[0]);
        }
    }

    public void setResourceFlag(boolean complete) {
        this.complete = complete;
    }

    /**
     * Reads of name miss the stored copy until the server sends it again.
     */
    public void deleteResource(String name) {
        cache.markStale(name);
    }

    /**
     * Deletes every stored resource.
     */
    public void clear() {
        cache.reload();
        missing.clear();
        asked.clear();
        parts.clear();
        sprites.clear();
    }

    /**
     * Loads in flight plus names a load found missing.
     */
    public int pendingCount() {
        return loads.size() + missing.size();
    }

    /**
     * A name a load found missing and not handed out before, for the scripts to ask the server
     * for; null when there is none.
     */
    public String nextMissing() {
        for (Enumeration names = missing.keys(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            if (asked.put(name, name) == null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Percent received of the resources arriving in chunks; 100 when none is arriving.
     */
    public int getProgress() {
        long received = 0;
        long total = 0;
        for (Enumeration all = parts.elements(); all.hasMoreElements();) {
            Object[] part = (Object[]) all.nextElement();
            received += ((Integer) part[1]).intValue();
            total += ((byte[]) part[0]).length;
        }
        return total == 0 ? 100 : (int) (received * 100 / total);
    }
}
