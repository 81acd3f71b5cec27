/*
 * Extends Sprite with a group id and weight per frame, read from the last four bytes per frame of
 * the sprite data, and picks frames by weighted chance. buildGroups must run before pick; it sorts
 * frame indexes into six groups by id. pick maps a four-bit neighbour mask through PATTERNS to a
 * group and frame, then draws a frame index from that group with chance proportional to its
 * weight.
 */
package com.tordetix.map;

import com.tordetix.sprite.Sprite;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class WeightedSelector extends Sprite {

    protected short[] groupIds;
    protected short[] weights;
    // Neighbour mask -> {group id, frame}
    protected static final int PATTERNS[][] = {
            {-1, 0}, // 0
            {5, 0},  // 1
            {5, 2},  // 2
            {2, 0},  // 3
            {5, 1},  // 4
            {3, 0},  // 5
            {4, 2},  // 6
            {1, 0},  // 7
            {5, 3},  // 8
            {4, 0},  // 9
            {3, 2},  // 10
            {1, 2},  // 11
            {2, 1},  // 12
            {1, 1},  // 13
            {1, 3},  // 14
            {0, 0}   // 15
        };
    public int[][] groups;

    public WeightedSelector(byte[] data) throws IOException {
        super(data);
        int count = getFrameCount();
        ByteArrayInputStream stream = new ByteArrayInputStream(data, data.length - count * 4, count * 4);
        DataInputStream reader = new DataInputStream(stream);
        groupIds = new short[count];
        weights = new short[count];
        for(int i = 0; i < count; i++) {
            groupIds[i] = reader.readShort();
            weights[i] = reader.readShort();
        }
    }

    private int pickIndex(LcgRandom rng, int selectedId) {
        if(selectedId == -1)
            return -1;
        int indices[] = groups[selectedId];
        // An empty group falls back to group 0.
        if(indices.length == 0)
            indices = groups[0];
        int weightSum = 0;
        for(int i = 0; i < indices.length; i++)
            weightSum += weights[indices[i]] & 0xffff;
        if(weightSum == 0)
            return -1;
        // E.g. indices {2, 5} weighing 3 and 1 sum to 4; rolls 0 to 2 return 2, roll 3 returns 5.
        int roll = rng.nextInt(weightSum);
        for(int j = 0; j < indices.length; j++) {
            roll -= weights[indices[j]] & 0xffff;
            if(roll < 0)
                return indices[j];
        }
        return -1;
    }

    public void buildGroups() {
        groups = new int[6][];
        int total = groupIds.length;
        // Frames whose id is outside 0 to 5 join no group and are never picked.
        for(int groupId = 0; groupId < 6; groupId++) {
            int tmp[] = new int[total];
            int count = 0;
            for(int i = 0; i < total; i++)
                if(groupIds[i] == groupId)
                    tmp[count++] = i;

            groups[groupId] = new int[count];
            System.arraycopy(tmp, 0, groups[groupId], 0, count);
        }

    }

    public int[] pick(LcgRandom rng, int pattern) {
        int index = pickIndex(rng, PATTERNS[pattern][0]);
        int frame = PATTERNS[pattern][1];
        return (new int[] {
            index, frame
        });
    }
}
