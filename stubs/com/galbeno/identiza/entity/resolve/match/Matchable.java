package com.galbeno.identiza.entity.resolve.match;

/**
 * Small working replacement for the maker's library: marks the classes that match records.
 */
public interface Matchable {
}
