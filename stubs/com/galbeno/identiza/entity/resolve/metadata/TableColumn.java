package com.galbeno.identiza.entity.resolve.metadata;

/**
 * Small working replacement for the maker's library:  a table column. Its fields are the
 * definition format: {"colName":"Age","displayType":"number","specialUse":"0<130","notNull":true,
 * "sensitivityField":false}. displayType is text/string, number, date, boolean, List, Structure,
 * image or table:<collection>!<table>; specialUse is a text pattern or a number range.
 */
public class TableColumn implements ITableColumn {
    private String colName;
    private String displayType;
    private String specialUse;
    private boolean notNull;
    private boolean sensitivityField;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getSpecialUse() {
        return specialUse;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public boolean isSensitivityField() {
        return sensitivityField;
    }
}
