package com.galbeno.identiza.db;

import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.identiza.entity.resolve.metadata.ITableColumn;
import com.galbeno.monster.db.Document;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the maker's library: flattening documents to dotted keys and
 * back, and typing a loaded record by its table.
 */
public class Node {

    /**
     * Puts each leaf of o into out under its dotted key ("a.b", "list[0]", "a.list[1].c"). The
     * last argument is part of the callers' signature and is not used.
     */
    public static void flattenDoc(String prefix, Object o, Map<String, Object> out, String unused) {
        if (o instanceof Map) {
            for (Object k : ((Map<?, ?>) o).keySet())
                flattenDoc(prefix.isEmpty() ? String.valueOf(k) : prefix + "." + k, ((Map<?, ?>) o).get(k), out, unused);
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++)
                flattenDoc(prefix + "[" + i + "]", list.get(i), out, unused);
        } else if (o != null) {
            out.put(prefix, o);
        }
    }

    // appends the leaf values of o to sb, separated by spaces (the prefix and last argument are not used)
    public static void flattenDocToString(String prefix, Object o, StringBuilder sb, String unused) {
        if (o instanceof Map) {
            for (Object v : ((Map<?, ?>) o).values())
                flattenDocToString(prefix, v, sb, unused);
        } else if (o instanceof List) {
            for (Object v : (List<?>) o)
                flattenDocToString(prefix, v, sb, unused);
        } else if (o != null) {
            sb.append(sb.length() > 0 ? " " : "").append(o);
        }
    }

    /**
     * The record as a Document: text values of number, boolean and date columns become numbers,
     * Booleans and Dates (by the table's date format, yyyy-MM-dd when it has none); a value that
     * does not parse stays text. A dotted name "a.b" nests under "a". Empty values are left out.
     */
    public static Document expandDoc(Map<String, Object> record, ITable table) {
        Document doc = new Document();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object v = e.getValue();
            if (v == null || (v instanceof String && ((String) v).isEmpty()))
                continue;
            ITableColumn col = table == null ? null : table.getColumn(e.getKey());
            if (col != null && col.getDisplayType() != null && v instanceof String)
                v = typed(((String) v).trim(), col.getDisplayType(), table.getDateFormat());
            Map<String, Object> parent = doc;
            String[] parts = e.getKey().split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(parent.get(parts[i]) instanceof Map))
                    parent.put(parts[i], new Document());
                parent = (Map<String, Object>) parent.get(parts[i]);
            }
            parent.put(parts[parts.length - 1], v);
        }
        return doc;
    }

    private static Object typed(String v, String type, String dateFormat) {
        try {
            if (type.equalsIgnoreCase("number"))
                return v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : (Object) Double.valueOf(v);
            if (type.equalsIgnoreCase("boolean") && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")))
                return Boolean.valueOf(v);
            if (type.equalsIgnoreCase("date"))
                return new SimpleDateFormat(dateFormat == null ? "yyyy-MM-dd" : dateFormat).parse(v);
        } catch (Exception e) {
            // left as text
        }
        return v;
    }
}
