/*
 * A mutable record for one sprite node: size, screen and map position, frame and tick, four image
 * slots, a parent link, a group, and a handle and type set at construction. slot starts at -1.
 */
package com.tordetix.sanguo;

class SpriteData {
    public short width;
    public short height;
    SpriteData parent;
    public int id;
    public byte kind;
    public byte state;
    public short x;
    public short y;
    public int frame;
    public int tick;
    public Object imageA;
    public Object imageB;
    public Object imageC;
    public Object imageD;
    public int mapX;
    public int mapY;
    int slot;
    public boolean dirty;
    int type;
    public byte group;
    public int handle;

    public SpriteData(int handle, int type) {
        this.slot = -1;
        this.dirty = false;
        this.handle = handle;
        this.type = type;
    }
}
