package com.galbeno.monster.db;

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
            case 3:
                return matchCollection.merge(match);
            case 5:
                return matchCollection.link(match);
            case 6:
                return matchCollection.addTask(match);
            case 7:
                return matchCollection.eid(match);
            default:
                return false;
        }
    }
}
