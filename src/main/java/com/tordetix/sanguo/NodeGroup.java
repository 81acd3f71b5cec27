/*
 * Holds an array of SpriteData nodes with a count; the array starts empty.
 */
package com.tordetix.sanguo;

class NodeGroup {
    int count;
    SpriteData[] nodes;

    NodeGroup() {
        this.nodes = new SpriteData[0];
    }
}
