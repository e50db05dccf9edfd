/*
 * Command-line loader: it connects to a server, selects a database and collection, reads a file
 * through TizaReader and saves its records in batches of 1000. The table layout comes from a table
 * fetched by getTable or, without one, from the file's column headings. An optional pipeline is
 * aggregated over each saved batch, and another runs after the load; both print their results as
 * JSON. It runs through picocli from main, or on its own thread from the full constructor.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.db.Node;
import com.galbeno.identiza.entity.extract.TizaReader;
import com.galbeno.identiza.entity.resolve.metadata.ITable;
import com.galbeno.identiza.entity.resolve.metadata.Table;
import com.galbeno.identiza.entity.resolve.metadata.TableColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import picocli.CommandLine;

public class MonsterLoadCLI extends MonsterClient implements Runnable {

    @CommandLine.Option(names = {"-h", "--host"}, required = true, description = "Remote host IP or DNS Name")
    private String host;

    @CommandLine.Option(names = {"-p", "--port"}, required = false, description = "Remote host port (default 27018)")
    private int port;

    @CommandLine.Option(names = {"-u", "--user"}, required = false, description = "The username to connect with")
    private String username;

    @CommandLine.Option(names = {"-pw", "--password"}, required = false, description = "The usernames password")
    private String password;

    @CommandLine.Option(names = {"-c", "--collection"}, required = true, description = "Collection to load")
    private String collection;

    @CommandLine.Option(names = {"-d", "--db"}, required = true, description = "DB to load")
    private String db;

    @CommandLine.Option(names = {"-f", "--file"}, required = true, description = "File to load")
    private String filename;

    @CommandLine.Option(names = {"-r", "--recordType"}, required = false, description = "Record Type to load (fuzzy tables only)")
    private String tableName;

    @CommandLine.Option(names = {"-o", "--options"}, required = false, description = "Load options")
    private String propertiestr;

    @CommandLine.Option(names = {"-pbp", "--postBatchPipeline"}, required = false, description = "Post Batch Pipeline")
    private String postBatchPipeline;

    @CommandLine.Option(names = {"-plp", "--postLoadPipeline"}, required = false, description = "Post Load Pipeline")
    private String postLoadPipeline;

    @CommandLine.Option(names = {"-q", "--quiet"}, description = "Be less verbose")
    private boolean quiet = false;

    private boolean terminate = false;

    /**
     * Used by picocli, which fills the option fields before calling run.
     */
    public MonsterLoadCLI() throws NoDatabaseException {
    }

    /**
     * Starts the load on its own thread at once. With terminate set, run exits the JVM with status
     * 0, or -1 when the load fails.
     */
    public MonsterLoadCLI(String host, int port, String username, String password, String collection, String database, String fileName, String tableName, String options, String postBatchPipeline, String postLoadPipeline, boolean quiet, boolean terminate) throws NoDatabaseException {
        this.host = host;
        this.collection = collection;
        this.port = port;
        this.username = username;
        this.password = password;
        this.db = database;
        this.filename = fileName;
        this.tableName = tableName;
        this.propertiestr = options;
        this.postBatchPipeline = postBatchPipeline;
        this.postLoadPipeline = postLoadPipeline;
        this.quiet = quiet;
        this.terminate = terminate;
        new Thread(this).start();
    }

    public static void main(String... args) {
        // CommandLine.run parses args into the annotated fields, calls run, and writes usage
        // errors to System.err.
        CommandLine.run(new MonsterLoadCLI(), System.err, args);
    }

    @Override
    public void run() {
        try {
            connect(host, port, username, password);
            useDatabase(db);
            useCollection(collection);
            // Without -o the options are an empty document.
            if (propertiestr == null)
                propertiestr = "{}";
            System.out.println(propertiestr);
            Document properties = Document.parse(propertiestr);
            BasicDBList postBatch = null;
            if (postBatchPipeline != null)
                postBatch = (BasicDBList) Document.parseListOrDoc(postBatchPipeline);
            BasicDBList postLoad = null;
            if (postLoadPipeline != null)
                postLoad = (BasicDBList) Document.parseListOrDoc(postLoadPipeline);
            Properties props = new Properties();
            if (properties != null)
                props.putAll(properties.toMap());

            TizaReader tiza = TizaReader.createReader(filename, props, "");

            if (tiza != null && tiza.isValid()) {
                try {
                    long start = System.currentTimeMillis();
                    Object table = null;
                    // Without -r, columns come from headings: "Amount(Number)" gives column Amount
                    // of type Number, "Address(Group)" becomes Structure, and a heading without a
                    // parenthesis is text. A repeated name keeps the last type, and columns are
                    // added in HashMap order.
                    if (tableName == null) {
                        // Use tiza.getHeadings to generate a Table
                        Map<String, String> headings = new HashMap<String, String>();
                        for (String headingText : tiza.getHeadings()) {
                            String[] p = headingText.split("\\(");
                            String type = "text";
                            if (p.length > 1) {
                                type = p[1].replaceAll("\\)", "");
                                if (type.equalsIgnoreCase("Group"))
                                    type = "Structure";
                            }
                            headings.put(p[0].trim(), type.trim());
                        }
                        table = new Table();
                        for (String heading : headings.keySet()) {
                            TableColumn tc = new TableColumn();
                            tc.setColName(heading);
                            tc.setDisplayType(headings.get(heading));
                            ((ITable) table).addColumn(tc);
                        }
                        ((ITable) table).init();
                    } else {
                        Document tableDoc = getTable(tableName);
                        if (tableDoc != null)
                            table = tableDoc.toObject(Table.class);
                        // This return also skips the System.exit at the end, so terminate does not
                        // end the JVM here.
                        if (table == null) {
                            System.out.println("Unknown table " + tableName);
                            return;
                        }
                    }

                    // A new reader is opened, so records are read by a different reader from the
                    // one used for headings.
                    tiza = TizaReader.createReader(filename, props, "");
                    System.out.println(new Date().toLocaleString() + " loadFile Process starting  (" + filename + ")");
                    Map<String, Object> record;
                    List<Document> records = new ArrayList<Document>(1000);
                    int count = 0;

                    while ((record = tiza.readNext()) != null) {
                        count++;
                        Document doc = Node.expandDoc(record, (ITable) table);
                        // Without -r, tableName is null and each record gets a null Table.
                        doc.append("Table", tableName);
                        records.add(doc);
                        // Example: 2500 records save as batches of 1000 and 1000, then the last
                        // 500 after the loop.
                        if (count % 1000 == 0) {
                            saveMany(records);
                            if (postBatch != null)
                                postBatch(postBatch.toList(), records);
                            records = new ArrayList<Document>(1000);
                            // count resets along with the list, so count always equals
                            // records.size().
                            count = 0;
                        }
                    }
                    if (records.size() > 0) {
                        saveMany(records);
                        if (postBatch != null)
                            postBatch(postBatch.toList(), records);
                    }

                    if (!quiet)
                        System.out.println(new Date().toLocaleString() + " loadFile Process completed (" + filename + ") in " + (System.currentTimeMillis() - start) + "ms");
                    if (postLoad != null) {
                        long postLoadStart = System.currentTimeMillis();
                        if (!quiet)
                            System.out.println(new Date().toLocaleString() + " Post Load Pipeline Commencing...");
                        // At this point records holds only the last partial batch, e.g. 500 of
                        // 2500, or nothing when the total is a multiple of 1000.
                        aggregate(records, postLoad.toList()).forEach(d -> System.out.println(((Document) d).toJson()));
                        if (!quiet)
                            System.out.println(new Date().toLocaleString() + " Post Load Pipeline Completed (" + filename + ") in " + (System.currentTimeMillis() - postLoadStart) + "ms");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (terminate)
                        System.exit(-1);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            if (terminate)
                System.exit(-1);
        }
        // Reached after success, after an invalid reader, or after a caught exception when
        // terminate is false; with terminate set it exits with 0.
        if (terminate)
            System.exit(0);
    }

    /**
     * Aggregates the pipeline over the records just saved and prints each result, with its timing
     * unless quiet is set.
     */
    private void postBatch(List<Document> postBatch, List<Document> records) {
        if (postBatch != null) {
            long batchStart = System.currentTimeMillis();
            aggregate(records, postBatch).forEach(d -> System.out.println(d.toJson()));
            if (!quiet)
                System.out.println(new Date().toLocaleString() + " Post Batch Completed in " + (System.currentTimeMillis() - batchStart) + " ms");
        }

    }

}
