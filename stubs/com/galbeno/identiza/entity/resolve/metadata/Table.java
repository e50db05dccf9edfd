package com.galbeno.identiza.entity.resolve.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small working replacement for the maker's library:  a table (record type). Its fields are
 * the definition format: {"tableName":"Person","keyField":"_id","internal":false,
 * "dateFormat":"yyyy-MM-dd","columns":[table columns]}.
 */
public class Table implements ITable {
    private String tableName;
    private String keyField;
    private boolean internal;
    private String dateFormat;
    private List<TableColumn> columns = new ArrayList<>();
    // column by name, built by init
    private transient Map<String, TableColumn> byName;

    public String getTableName() {
        return tableName;
    }

    public String getKeyField() {
        return keyField;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    public ITableColumn getColumn(String colName) {
        if (byName == null)
            init();
        return byName.get(colName);
    }

    public void addColumn(ITableColumn column) {
        columns.add((TableColumn) column);
        byName = null;
    }

    public void init() {
        Map<String, TableColumn> map = new ConcurrentHashMap<>();
        for (TableColumn c : columns) {
            if (c.getColName() != null)
                map.put(c.getColName(), c);
        }
        byName = map;
    }
}
