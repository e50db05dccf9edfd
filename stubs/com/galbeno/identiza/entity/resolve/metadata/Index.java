package com.galbeno.identiza.entity.resolve.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the maker's library:  a fuzzy index. Its fields are the
 * definition format: {"indexName":"NameIdx","instance":1,"search":true,"match":true,
 * "concepts":["Name"]}; no concepts means every concept of the schema.
 */
public class Index implements IIndex {
    private String indexName;
    private int instance;
    private boolean search;
    private boolean match;
    private List<String> concepts = new ArrayList<>();

    public String getIndexName() {
        return indexName;
    }

    public int getInstance() {
        return instance;
    }

    public boolean isSearch() {
        return search;
    }

    public boolean isMatch() {
        return match;
    }

    public List<String> getConcepts() {
        return concepts;
    }
}
