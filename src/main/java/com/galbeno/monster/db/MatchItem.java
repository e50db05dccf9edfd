package com.galbeno.monster.db;

import com.galbeno.identiza.db.WorkTypes;

/**
 * One unit of matching work: runs the MatchCollection action its code names on a match document.
 */
public class MatchItem {

    private final MatchCollection matchCollection;
    private final Document match;
    private final int action;

    public MatchItem(MatchCollection matchCollection, Document match, int action) {
        this.matchCollection = matchCollection;
        this.match = match;
        this.action = action;
    }

    // 3 merge, 5 link, 6 task, 7 eid; any other code does nothing
    public boolean compute() {
        switch (action) {
            case WorkTypes.MERGE:
                return matchCollection.merge(match);
            case WorkTypes.LINK:
                return matchCollection.link(match);
            case WorkTypes.TASK:
                return matchCollection.addTask(match);
            case WorkTypes.EID:
                return matchCollection.eid(match);
            default:
                return false;
        }
    }
}
