package com.galbeno.identiza.entity.resolve.match;

import com.galbeno.monster.db.Document;

/**
 * Small working replacement for the maker's library: the result of comparing two records.
 */
public interface MatchRecordInterface {
    // {"score":0..100,"scores":{concept:score}} plus, when a rule fired, "action", "actionText" and "rule"
    Document toDocument();
}
