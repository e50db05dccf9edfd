package com.galbeno.identiza.entity.resolve.metadata;

import java.util.Objects;

/**
 * Small working replacement for the maker's library:  which table column feeds a concept. Its
 * fields are the definition format: {"purposeName":"Identity","column":"Name","tableName":"Person",
 * "tableColumn":"FirstName"} (purposeName and column name the concept group and concept; inside a concept they may be left
 * out).
 */
public class PurposeColumnMap {
    private String purposeName;
    private String column;
    private String tableName;
    private String tableColumn;

    public String getPurposeName() {
        return purposeName;
    }

    public String getColumn() {
        return column;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableColumn() {
        return tableColumn;
    }

    void setConcept(String purposeName, String column) {
        this.purposeName = purposeName;
        this.column = column;
    }

    // the same concept, table and table column
    public boolean sameAs(PurposeColumnMap o) {
        return Objects.equals(column, o.column) && Objects.equals(tableName, o.tableName) && Objects.equals(tableColumn, o.tableColumn);
    }
}
