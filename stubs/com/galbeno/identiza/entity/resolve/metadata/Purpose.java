package com.galbeno.identiza.entity.resolve.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the maker's library:  a concept group. Its fields are the
 * definition format: {"purposeName":"Identity","purposeColumns":[concepts]}.
 */
public class Purpose implements IPurpose {
    private String purposeName;
    private List<PurposeColumn> purposeColumns = new ArrayList<>();

    public Purpose() {
    }

    Purpose(String purposeName) {
        this.purposeName = purposeName;
    }

    public String getPurposeName() {
        return purposeName;
    }

    public List<PurposeColumn> getPurposeColumns() {
        return purposeColumns;
    }
}
