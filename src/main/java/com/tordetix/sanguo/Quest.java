package com.tordetix.sanguo;

import java.util.Hashtable;

/**
 * A quest known to the client, by id. state 0 and 2 leave the quest's NPCs untargetable.
 */
public class Quest {
    private static Hashtable quests = new Hashtable();
    public int id;
    public int state;
    private boolean tracked;

    private Quest(int id) {
        this.id = id;
    }

    /**
     * With create, an unknown id gets a new quest in state 0; without it, null.
     */
    public static Quest get(int id, boolean create) {
        Quest quest = (Quest) quests.get(new Integer(id));
        if (quest == null && create) {
            quest = new Quest(id);
            quests.put(new Integer(id), quest);
        }
        return quest;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public boolean isTracked() {
        return tracked;
    }

    /**
     * State 2 is a finished quest.
     */
    public boolean isComplete() {
        return state == 2;
    }
}
