package com.galbeno.monster.db;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders ids by their cluster number, then by id, so ids of one cluster stand together and no two
 * different ids compare equal.
 */
public class ValueComparator implements Comparator<String> {

    private final Map<String, Long> base;

    public ValueComparator(Map<String, Long> base) {
        this.base = base;
    }

    @Override
    public int compare(String a, String b) {
        int byCluster = base.get(a).compareTo(base.get(b));
        return byCluster != 0 ? byCluster : a.compareTo(b);
    }
}
