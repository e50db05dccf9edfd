package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Set;

import com.google.gson.Gson;

import org.junit.Test;

/** MonsterLoadCLI loads files into collections on a running node. */
public class LoaderTest extends NodeTestBase {

    private static final String PEOPLE = "{'name':'People','tables':[{'tableName':'Person','keyField':'_id',"
            + "'dateFormat':'dd/MM/yyyy','columns':[{'colName':'Name','displayType':'text'},"
            + "{'colName':'Age','displayType':'number'},{'colName':'Born','displayType':'date'}]}]}";

    // starts the load like a caller does, waits for the thread it starts and gives what it printed
    private static String load(String coll, File file, String table, String pbp, String plp) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(System.out);
        try {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            new MonsterLoadCLI("localhost", port, "guest", "guest", coll, "loads", file.getPath(), table, null, pbp, plp, false, false);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) {
                    t.join(60000);
                }
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        out.print(printed);
        return printed.toString();
    }

    @Test
    public void filesLoadInBatchesWithTypesTablesAndPipelines() throws Exception {
        client.createDatabase("loads");
        client.executeCommand("{\"MethodName\":\"createFuzzyCollection\",\"1\":\"fuzzy\",\"2\":" + PEOPLE.replace('\'', '"') + "}", null, null);
        File dir = Files.createTempDirectory("load").toFile();

        StringBuilder csv = new StringBuilder("Name,Age(number),Joined(date),address.city\n");
        for (int i = 0; i < 2500; i++) {
            csv.append("P").append(i).append(',').append(20 + i % 50).append(",2020-01-").append(10 + i % 20)
                    .append(',').append(i % 2 == 0 ? "Leeds" : "York").append('\n');
        }
        File csvFile = new File(dir, "people.csv");
        Files.writeString(csvFile.toPath(), csv);

        String log = load("people", csvFile, null, "{\"$count\":\"n\"}",
                "{\"$match\":{\"address.city\":\"Leeds\"}},{\"$out\":\"leeds\"}");
        client.useCollection("people");
        assertEquals(2500, client.count(new Document()));
        Document p7 = client.find(new Document("Name", "P7")).next();
        assertEquals(27L, ((Number) p7.get("Age")).longValue());
        // a date crosses the wire as Gson's text of the Date
        assertEquals(new Gson().toJson(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-17")), "\"" + p7.get("Joined") + "\"");
        assertEquals("York", ((Document) p7.get("address")).getString("city"));
        assertEquals(1250, client.count(new Document("address.city", "Leeds")));
        assertEquals(50, client.count(new Document("Age", 27)));
        assertEquals(log, 2, log.split("\\{\"count\":1000}").length - 1);
        assertTrue(log, log.contains("{\"count\":500}") && log.contains("Post Load Pipeline Completed"));
        // no options given: no options, and no trace
        assertTrue(log, !log.contains("Exception"));
        // the post-load pipeline gets the last batch: its 250 Leeds rows
        client.useCollection("leeds");
        assertEquals(250, client.count(new Document()));

        File json = new File(dir, "people.json");
        Files.writeString(json.toPath(), "{\"Name\":\"Ann\",\"Age\":\"41\",\"Born\":\"03/04/1983\"}\n\n"
                + "{\"Name\":\"Bob\",\"Age\":\"52\",\"Born\":\"\"}\n");
        load("fuzzy", json, "Person", null, null);
        client.useCollection("fuzzy");
        Document ann = client.find(new Document("Name", "Ann")).next();
        assertEquals(41L, ((Number) ann.get("Age")).longValue());
        assertEquals(new Gson().toJson(new SimpleDateFormat("dd/MM/yyyy").parse("03/04/1983")), "\"" + ann.get("Born") + "\"");
        assertEquals(null, client.find(new Document("Name", "Bob")).next().get("Born"));
        assertEquals("Person", ann.getString("Table"));
        assertEquals(2, client.count(new Document("Table", "Person")));
        assertTrue(load("fuzzy", json, "Nobody", null, null).contains("Unknown table Nobody"));
        assertEquals(2, client.count(new Document()));

        log = load("missing", new File(dir, "none.csv"), null, null, null);
        assertTrue(log, log.contains("Can't read") && !log.contains("loadFile"));
        client.useCollection("missing");
        assertEquals(0, client.count(new Document()));
    }
}
