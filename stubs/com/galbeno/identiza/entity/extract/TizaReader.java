package com.galbeno.identiza.entity.extract;

import au.com.bytecode.opencsv.CSVReader;
import com.galbeno.monster.db.Document;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Small working replacement for the maker's library: reads a CSV file (first row the headings) or
 * a JSON-lines file (one object a line) record by record. Options: type (CSV or JSON; the file's
 * extension when absent), delimiter, quote and charset (UTF-8 when absent).
 */
public class TizaReader {
    private CSVReader csv;
    private BufferedReader lines;
    private String[] headings = new String[0];
    private String[] names;
    private Map<String, Object> next;

    // the last argument is part of the callers' signature and is not used
    public static TizaReader createReader(String filename, Properties props, String unused) {
        TizaReader r = new TizaReader();
        try {
            File f = new File(filename);
            String type = props.getProperty("type", filename.substring(filename.lastIndexOf('.') + 1));
            Reader in = new InputStreamReader(new FileInputStream(f), props.getProperty("charset", "UTF-8"));
            if (type.equalsIgnoreCase("CSV")) {
                String delimiter = props.getProperty("delimiter", ",");
                String quote = props.getProperty("quote", "\"");
                r.csv = new CSVReader(in, delimiter.charAt(0), quote.charAt(0));
                String[] row = r.csv.readNext();
                if (row != null) {
                    r.headings = row;
                    r.names = new String[row.length];
                    for (int i = 0; i < row.length; i++)
                        r.names[i] = row[i].split("\\(")[0].trim();
                }
            } else if (type.equalsIgnoreCase("JSON") || type.equalsIgnoreCase("JSONL")) {
                r.lines = new BufferedReader(in);
                r.next = r.readJson();
                if (r.next != null)
                    r.headings = r.next.keySet().toArray(new String[0]);
            } else {
                in.close();
            }
        } catch (Exception e) {
            System.out.println("Can't read " + filename + ": " + e);
        }
        return r;
    }

    public boolean isValid() {
        return csv != null || lines != null;
    }

    public String[] getHeadings() {
        return headings;
    }

    // the next record keyed by column name, or null at the end
    public Map<String, Object> readNext() throws Exception {
        if (csv != null) {
            String[] row;
            do {
                row = csv.readNext();
            } while (row != null && row.length == 1 && row[0].trim().isEmpty());
            if (row == null) {
                csv.close();
                return null;
            }
            Map<String, Object> record = new LinkedHashMap<>();
            for (int i = 0; i < row.length && i < names.length; i++)
                record.put(names[i], row[i]);
            return record;
        }
        if (lines != null) {
            Map<String, Object> record = next;
            next = record == null ? null : readJson();
            return record;
        }
        return null;
    }

    private Map<String, Object> readJson() throws Exception {
        String line;
        while ((line = lines.readLine()) != null) {
            if (!line.trim().isEmpty())
                return new Document(JsonParser.parseString(line).getAsJsonObject());
        }
        lines.close();
        return null;
    }
}
