/*
 * Drives a node through the shared client from NodeTestBase across five features. A delta feed
 * returns the matching documents saved after a filter is registered. Server-side script code, set
 * directly or by file path, has its init and trigger functions run. $applyType builds output
 * fields from script expressions. A classifier is built, stored and applied through aggregation
 * stages. Flow and book files are listed from a collection's folder. Script effects show up as
 * documents in an events collection, and the tests poll for them rather than reading once, since
 * they may not be there yet when a call returns.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

/** Delta feed, server-side JavaScript, classifiers and resources, through a node. */
public class ScriptClassifierTest extends NodeTestBase {

    /**
     * Runs the stages as one aggregation on the client's current database and collection and
     * gathers the whole result, so the caller must select both first.
     */
    private static List<Document> run(Document... stages) {
        return client.aggregate(Arrays.asList(stages)).collect(Collectors.toList());
    }

    /**
     * Keeps the result order, so assertions on it also check order, as in ["o3","o1"].
     */
    private static List<Object> ids(List<Document> docs) {
        return docs.stream().map(d -> d.get("_id")).collect(Collectors.toList());
    }

    /**
     * Switches the client's current collection to coll as a side effect, so a caller that goes on
     * with another collection must select it again. It polls up to 100 times at 100 ms, about 10
     * s, and returns the first match or null when none appears.
     */
    private static Document waitFor(String coll, Document filter) throws InterruptedException {
        client.useCollection(coll);
        for (int i = 0; i < 100; i++) {
            Document d = client.find(filter).first();
            if (d != null) {
                return d;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test(timeout = 60000)
    public void deltasGiveTheMatchingDocumentsSavedSinceUpdateDelta() {
        client.useDatabase("feed");
        client.useCollection("orders");
        client.save(new Document("_id", "o0").append("state", "new"));
        // The filter is registered after o0 is saved, so o0 never enters the feed, and o2 never
        // matches state "new".
        client.updateDelta(new Document("state", "new"));
        client.save(new Document("_id", "o1").append("state", "new"));
        client.save(new Document("_id", "o2").append("state", "done"));
        client.save(new Document("_id", "o3").append("state", "new"));

        Document deltas = new Document("$deltas", new Document());
        // Of o1 and o3, the two matches saved since registration, the feed gives o3 first, so the
        // newest comes first.
        assertEquals(Arrays.asList("o3", "o1"), ids(run(deltas, new Document("$limit", 2))));
        // taken documents leave the feed: the next one is only the newly saved match
        client.save(new Document("_id", "o4").append("state", "new"));
        // Only o4 is left, because o1 and o3 were taken by the previous read.
        List<Document> next = run(deltas, new Document("$limit", 1));
        assertEquals(Collections.singletonList("o4"), ids(next));
        assertEquals("new", next.get(0).getString("state"));
    }

    /**
     * Builds a fuzzy collection definition with autoMatch on: one Person table keyed by _id with a
     * Name column, an Identity purpose matching Name exactly, one rule on Name scored 50 to 90
     * whose action is the argument, and a NameIdx index used for search and match. The action is
     * spliced into the JSON unescaped, so it must hold no quote or backslash.
     */
    static Document people(String action) {
        return Document.parse("{\"name\":\"People\",\"autoMatch\":true,\"tables\":[{\"tableName\":\"Person\",\"keyField\":\"_id\","
                + "\"columns\":[{\"colName\":\"Name\",\"displayType\":\"string\"}]}],\"purposes\":[{\"purposeName\":\"Identity\","
                + "\"purposeColumns\":[{\"column\":\"Name\",\"matchType\":\"Exact\",\"purposeColumnMaps\":[{\"tableName\":\"Person\","
                + "\"tableColumn\":\"Name\"}]}]}],\"rules\":[{\"order\":1,\"concepts\":[\"Name\"],\"lowScore\":50,\"highScore\":90,"
                + "\"action\":\"" + action + "\",\"actionText\":\"Same\"}],\"indexes\":[{\"indexName\":\"NameIdx\",\"instance\":1,"
                + "\"search\":true,\"match\":true,\"concepts\":[\"Name\"]}]}");
    }

    @Test(timeout = 120000)
    public void scriptsRunInitTriggersAndMappings() throws Exception {
        client.useDatabase("js");
        // The shared prefix defines onEvent, which saves the action and its JSON into events
        // through DB. DB is only set by init, so onEvent depends on init having run first.
        String head = "var Doc = Java.type('com.galbeno.monster.db.Document'); var DB;\n"
                + "function onEvent(action, json) { DB.getCollection('events').save(new Doc('action', action).append('data', json)); }\n";
        String code = head + "function init(db) { DB = db; db.getCollection('events').save(new Doc('_id', 'code')); }\n";
        client.setScriptCode(code);
        // The "code" document can only come from init, so finding it shows init ran and was given
        // the database.
        assertNotNull(waitFor("events", new Document("_id", "code")));
        // Code set for database "js" is stored byte for byte as db/js.js under the data folder.
        assertEquals(code, new String(Files.readAllBytes(new File(dataDir, "db/js.js").toPath()), StandardCharsets.UTF_8));

        File script = new File(dataDir, "fromPath.js");
        Files.write(script.toPath(), (head + "function init(db) { DB = db; db.getCollection('events').save(new Doc('_id', 'path')); }\n")
                .getBytes(StandardCharsets.UTF_8));
        client.setScriptPath(script.getPath());
        // The "path" document shows the script read from the file replaced the one set as code.
        assertNotNull(waitFor("events", new Document("_id", "path")));
        // a path that can't be read leaves the script as it was
        client.setScriptPath(new File(dataDir, "missing.js").getPath());
        // The stored script still holds the 'path' marker after the unreadable path is set.
        assertTrue(new String(Files.readAllBytes(new File(dataDir, "db/js.js").toPath()), StandardCharsets.UTF_8).contains("'path'"));

        // auto-matching fuzzy collections call the named trigger with SAVE and with their rule's action
        List<String> actions = Arrays.asList("LINK", "MERGE", "EID");
        // Sorted sets make the comparison independent of the order in which saves and events
        // arrive.
        Set<Object> records = new TreeSet<>();
        for (String action : actions) {
            // Each action gets its own fuzzy collection named after it, with onEvent as its
            // trigger. The two records share a name so the rule pairs them, and their EIDs differ,
            // 1 and 2.
            client.createFuzzyCollection(action, people(action));
            client.addTrigger("onEvent");
            client.save(new Document("_id", action + "1").append("Table", "Person").append("Name", "Ann Lee").append("EID", 1));
            client.save(new Document("_id", action + "2").append("Table", "Person").append("Name", "Ann Lee").append("EID", 2));
            records.addAll(Arrays.asList(action + "1", action + "2"));
        }
        Set<Object> saved = new TreeSet<>();
        // Polls up to about 10 s until the ids carried by SAVE events equal the six saved records.
        // The data field is JSON text, so it is parsed to read _id.
        for (int i = 0; i < 100 && !saved.equals(records); i++) {
            Thread.sleep(100);
            client.useCollection("events");
            saved = client.find(new Document("action", "SAVE")).list().stream()
                    .map(e -> Document.parse(e.getString("data")).get("_id")).collect(Collectors.toCollection(TreeSet::new));
        }
        assertEquals(records, saved);
        for (String action : actions) {
            // waitFor leaves events as the current collection.
            Document event = waitFor("events", new Document("action", action));
            assertNotNull(action, event);
            Document data = Document.parse(event.getString("data"));
            // Which record is left and which is right is not fixed, so the pair is compared as a
            // set.
            assertEquals(new TreeSet<>(Arrays.asList(action + "1", action + "2")),
                    new TreeSet<>(Arrays.asList(data.getAsDocument("left").get("_id"), data.getAsDocument("right").get("_id"))));
            if (action.equals("MERGE")) { // the surviving record is given too
                assertTrue(data.getAsDocument("result").getString("_id").startsWith("MERGE"));
            }
            if (action.equals("EID")) { // both records now share the lower EID
                // Both EIDs come back as Long 1, the lower of 1 and 2.
                assertEquals(Arrays.asList(1L, 1L), Arrays.asList(data.getAsDocument("left").get("EID"), data.getAsDocument("right").get("EID")));
            }
        }
        // each pair reaches the trigger once, not again from its other side
        Thread.sleep(1000);
        // After the one-second pause any second event for a pair would have had time to be
        // written, so a count of exactly one per action is meaningful.
        client.useCollection("events");
        for (String action : actions) {
            assertEquals(action, 1, client.count(new Document("action", action)));
        }

        // $applyType computes each output document's fields by script from the input's fields
        client.useCollection("LINK");
        // These input documents are handed to aggregate directly rather than read from the LINK
        // collection.
        List<Document> in = Arrays.asList(new Document("first", "Ann").append("last", "Lee").append("price", 2).append("qty", 3),
                new Document("first", "Bob").append("last", "Ray").append("price", 5).append("qty", 4));
        // A dotted target such as name.full builds a nested document, and the metadata declares
        // full as text. The total is price * qty: 2*3 = 6 and 5*4 = 20.
        List<Document> out = client.aggregate(in, Collections.singletonList(new Document("$applyType",
                new Document("mappings", new Document("name.full", "first + ' ' + last").append("total", "price * qty"))
                        .append("metadata", new Document("name", new Document("full", "text"))))))
                .collect(Collectors.toList());
        assertEquals(2, out.size());
        assertEquals("Ann Lee", out.get(0).getAsDocument("name").getString("full"));
        // The total is read as a Number and compared as a double, so an integral or a floating
        // result both pass.
        assertEquals(6.0, ((Number) out.get(0).get("total")).doubleValue(), 0.0);
        assertEquals("Bob Ray", out.get(1).getAsDocument("name").getString("full"));
        assertEquals(20.0, ((Number) out.get(1).get("total")).doubleValue(), 0.0);
        // without metadata every mapped field is a plain value
        out = client.aggregate(in, Collections.singletonList(new Document("$applyType",
                new Document("mappings", new Document("label", "last.toUpperCase() + '/' + qty"))))).collect(Collectors.toList());
        // For the first input, "Lee" upper-cased plus '/' plus qty 3 gives "LEE/3"; for the second
        // it gives "RAY/4".
        assertEquals(Arrays.asList("LEE/3", "RAY/4"), out.stream().map(d -> d.get("label")).collect(Collectors.toList()));
        // mappings into the elements of a list
        out = client.aggregate(in, Collections.singletonList(new Document("$applyType", new Document("mappings",
                new Document("parts[0].name", "first").append("parts[1].name", "last"))
                .append("metadata", Document.parse("{\"parts\":[{\"name\":\"text\"}]}"))))).collect(Collectors.toList());
        assertEquals(2, out.size());
        // The output holds only the mapped fields: two elements of parts, filled by position, and
        // none of the input's first, last, price or qty.
        assertEquals("{\"parts\":[{\"name\":\"Ann\"},{\"name\":\"Lee\"}]}", out.get(0).toJson());
        // and into a list inside a list element
        out = client.aggregate(in, Collections.singletonList(new Document("$applyType", new Document("mappings",
                new Document("a[0].parts[0].name", "first").append("a[0].parts[1].name", "last").append("a[1].parts[0].name", "last"))
                .append("metadata", Document.parse("{\"a\":[{\"parts\":[{\"name\":\"text\"}]}]}"))))).collect(Collectors.toList());
        // a[0] gets two parts and a[1] one, since only parts[0].name is mapped for a[1].
        assertEquals("{\"a\":[{\"parts\":[{\"name\":\"Ann\"},{\"name\":\"Lee\"}]},{\"parts\":[{\"name\":\"Lee\"}]}]}", out.get(0).toJson());
    }

    @Test(timeout = 120000)
    public void classifiersAreBuiltStoredAndUsed() {
        client.useDatabase("ml");
        client.useCollection("parts");
        List<Document> parts = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Sizes 0 to 9 are "small" and 110 to 119 are "big". The wide gap lets a classifier
            // separate them, which the later accuracy check of at least 90 relies on.
            parts.add(new Document("size", i < 10 ? i : 100 + i).append("kind", i < 10 ? "small" : "big"));
        }
        client.insertMany(parts);

        Document arrf = new Document("$arrf", new Document("className", "kind"));
        // $arrf folds all matched documents into one dataset document with a header of attributes
        // and one data row per document, here 20.
        List<Document> set = run(new Document("$match", new Document()), arrf);
        assertEquals(1, set.size());
        List<Map<?, ?>> attrs = set.get(0).getAsDocument("header").getList("attributes");
        // Names are sorted because the attribute order is not fixed by the test.
        assertEquals(Arrays.asList("kind", "size"), attrs.stream().map(a -> a.get("name")).sorted().collect(Collectors.toList()));
        assertEquals(20, set.get(0).getList("data").size());
        // a date value gives a date attribute with the pattern of its values, which a classifier reads
        Document dated = new Document("$evaluate", new Document("size", "$size").append("kind", "$kind").append("when", "$date"));
        Map<?, ?> when = ((List<Map<?, ?>>) run(new Document("$match", new Document()), dated, arrf).get(0).getAsDocument("header")
                .getList("attributes")).stream().filter(a -> "when".equals(a.get("name"))).findFirst().get();
        assertEquals("date", when.get("type"));
        // The expected pattern comes from DateFormat.getDateTimeInstance() in this JVM's default
        // locale.
        assertEquals(((java.text.SimpleDateFormat) java.text.DateFormat.getDateTimeInstance()).toPattern(), when.get("dateformat"));
        // Building on the set with the date attribute still yields one result document.
        assertEquals(1, run(new Document("$match", new Document()), dated, arrf,
                new Document("$classifierBuild", new Document("trees.J48", new Document("className", "kind")))).size());

        // $out stores the built model document in models and also passes it on, so built holds it
        // too.
        List<Document> built = run(new Document("$match", new Document()), arrf,
                new Document("$classifierBuild", new Document("trees.J48", new Document("className", "kind"))),
                new Document("$out", "models"));
        assertEquals(1, built.size());
        assertEquals("trees.J48", built.get(0).getString("classifier"));
        // The accuracy is on a 0 to 100 scale.
        assertTrue(built.get(0).getDouble("accuracy") >= 90);
        assertNotNull(built.get(0).getAsDocument("header"));
        assertNotNull(built.get(0).getAsDocument("model"));

        // The modelFilter tells $classifierPredict and $classifierTree which stored model to use:
        // the collection to read and the filter that selects the document.
        Document model = new Document("modelFilter", new Document("from", "models").append("filter", new Document("classifier", "trees.J48")));
        // "?" marks the class as unknown for both rows, which are sizes 3 and 150.
        List<Document> asked = Arrays.asList(new Document("size", 3).append("kind", "?"), new Document("size", 150).append("kind", "?"));
        List<Document> predicted = client.aggregate(asked, Arrays.asList(arrf, new Document("$classifierPredict", model)))
                .collect(Collectors.toList());
        assertEquals(2, predicted.size());
        for (Document p : predicted) {
            // The threshold of 50 lies in the training gap, so 3 must come back "small" and 150
            // "big". The size is read back as a double after the $arrf round trip.
            assertEquals(p.getDouble("size") < 50 ? "small" : "big", p.getString("kind"));
        }

        // As the only stage, $classifierTree yields the stored tree as DOT graph text whose splits
        // mention size.
        List<Document> tree = run(new Document("$classifierTree", model));
        assertTrue(tree.get(0).getString("dotNotation").startsWith("digraph J48Tree"));
        assertTrue(tree.get(0).getString("dotNotation").contains("size"));

        assertTrue(client.listClassifiers().contains("trees.J48"));
    }

    @Test(timeout = 60000)
    public void flowsAndBooksAreReadFromTheCollectionFolder() throws Exception {
        client.useDatabase("res");
        // $custom holds the per-file metadata. The entry names database res, collection work and
        // file a.FLW, and its title is merged into that flow's listing.
        client.useCollection("$custom");
        client.save(new Document("collection", "work").append("database", "res").append("name", "a.FLW").append("title", "First"));
        // A collection's files live under root/<database>/<collection> in the data folder.
        File dir = new File(dataDir, "root/res/work");
        dir.mkdirs();
        // The extensions are matched regardless of case: a.FLW and b.flw are flows, c.GML is a
        // book and d.txt is neither. The line break in a.FLW is JSON whitespace.
        Files.write(new File(dir, "a.FLW").toPath(), "{\"steps\":\n[{\"$match\":{}}]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.flw").toPath(), "{\"steps\":[]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "c.GML").toPath(), "{\"graph\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "d.txt").toPath(), "{}".getBytes(StandardCharsets.UTF_8));

        client.useCollection("work");
        List<Document> flows = new ArrayList<>(client.getFlows().list());
        // Sorted by Name because the listing order is not asserted.
        flows.sort((x, y) -> x.getString("Name").compareTo(y.getString("Name")));
        assertEquals(Arrays.asList("a.FLW", "b.flw"), flows.stream().map(f -> f.get("Name")).collect(Collectors.toList()));
        assertEquals("First", flows.get(0).getString("title"));
        // Path is the absolute path of the file.
        assertEquals(new File(dir, "b.flw").getAbsolutePath(), flows.get(1).getString("Path"));
        List<Document> books = new ArrayList<>(client.getBooks().list());
        assertEquals(1, books.size());
        assertEquals("c.GML", books.get(0).getString("Name"));

        // getFlow returns the parsed file content, so steps holds the one $match stage. An unknown
        // name gives an empty result rather than an error.
        Document flow = client.getFlow("a.FLW").first();
        assertEquals(1, flow.getList("steps").size());
        assertEquals(0, client.getFlow("missing.FLW").count());
    }
}
