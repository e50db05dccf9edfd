package com.galbeno.identiza.entity.resolve.metadata;

/**
 * Small working replacement for the maker's library:  a column of a schema table.
 */
public interface ITableColumn {
    String getColName();
    String getDisplayType();
    String getSpecialUse();
    boolean isNotNull();
    boolean isSensitivityField();
}
