package com.galbeno.identiza.entity.resolve.metadata;

import java.util.List;

/**
 * Small working replacement for the maker's library:  a concept group.
 */
public interface IPurpose {
    String getPurposeName();
    List<PurposeColumn> getPurposeColumns();
}
