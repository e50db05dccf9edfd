package com.galbeno.identiza.entity.resolve.metadata;

import java.util.List;

/**
 * Small working replacement for the maker's library:  a fuzzy index, keyed on the words of its concepts.
 */
public interface IIndex {
    String getIndexName();
    int getInstance();
    boolean isSearch();
    boolean isMatch();
    List<String> getConcepts();
}
