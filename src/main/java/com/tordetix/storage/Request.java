/*
 * Holds one queued RequestManager job: its kind, id, inputs, result slot and completion flag.
 */
package com.tordetix.storage;

import com.tordetix.sprite.Sprite;

class Request {
    final RequestManager owner;
    public byte type;
    public boolean done;
    public int id;
    public String key;
    public byte[] payload;
    public Sprite result;
    public Object listener;
    public int extra;

    Request(RequestManager owner) {
        this.owner = owner;
    }
}
