package com.galbeno.identiza.entity.resolve.metadata;

import java.util.List;

/**
 * Small working replacement for the maker's library:  a table (record type) of a fuzzy schema.
 */
public interface ITable {
    String getTableName();
    String getKeyField();
    boolean isInternal();
    String getDateFormat();
    List<? extends ITableColumn> getColumns();
    ITableColumn getColumn(String colName);
    void addColumn(ITableColumn column);
    void init();
}
