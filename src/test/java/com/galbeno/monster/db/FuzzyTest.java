/*
 * Drives a running node through the shared client. Each test creates a fuzzy collection from a
 * definition JSON, saves Person records and then checks fuzzy search, pairwise comparison,
 * clustering, coercion, index analysis, auto-match actions, validation, quality rules and the
 * order in which match rules apply. Calls the client has no method for go through call as raw
 * protocol commands, which briefly repoint the client's database and collection. Auto-match runs
 * on a worker thread, so those checks poll with waitFor instead of reading at once.
 * fuzzyCollection leaves the client pointed at the new collection, and the calls after it rely on
 * that.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Test;

import com.galbeno.identiza.wordlist.RuleSetMap;

/** Fuzzy collections, comparison, auto-match, validation and quality rules, through a node. */
public class FuzzyTest extends NodeTestBase {

    // a table Person; concept Name (WordSet of First and Last, rules MatchPersonName), concept Town (Exact of City)
    static String definition(boolean autoMatch, String action, int low, int high) {
        // Callers vary only autoMatch, the rule's action and its score band. actionText "Same"
        // becomes the relationship type that later checks look up, First's notNull and Code's
        // pattern [A-Z]+ drive the validation test, and NameIdx serves both search and match.
        return "{\"name\":\"People\",\"autoMatch\":" + autoMatch + ",\"tables\":[{\"tableName\":\"Person\",\"keyField\":\"_id\","
                + "\"internal\":true,\"columns\":[{\"colName\":\"First\",\"displayType\":\"string\",\"notNull\":true},"
                + "{\"colName\":\"Last\",\"displayType\":\"string\"},{\"colName\":\"City\",\"displayType\":\"string\"},"
                + "{\"colName\":\"Code\",\"displayType\":\"string\",\"specialUse\":\"[A-Z]+\"},{\"colName\":\"Age\",\"displayType\":\"number\"}]},"
                + "{\"tableName\":\"Outside\",\"keyField\":\"_id\",\"columns\":[]}],"
                + "\"purposes\":[{\"purposeName\":\"Identity\",\"purposeColumns\":["
                + "{\"column\":\"Name\",\"matchType\":\"WordSet\",\"rulePurpose\":\"MatchPersonName\",\"purposeColumnMaps\":["
                + "{\"tableName\":\"Person\",\"tableColumn\":\"First\"},{\"tableName\":\"Person\",\"tableColumn\":\"Last\"},"
                + "{\"tableName\":\"Outside\",\"tableColumn\":\"First\"},{\"tableName\":\"Outside\",\"tableColumn\":\"Last\"}]},"
                + "{\"column\":\"Town\",\"matchType\":\"Exact\",\"purposeColumnMaps\":[{\"tableName\":\"Person\",\"tableColumn\":\"City\"},"
                + "{\"tableName\":\"Outside\",\"tableColumn\":\"City\"}]}]}],"
                + "\"rules\":[{\"order\":1,\"concepts\":[\"Name\",\"Town\"],\"lowScore\":" + low + ",\"highScore\":" + high
                + ",\"action\":\"" + action + "\",\"actionText\":\"Same\"}],"
                + "\"indexes\":[{\"indexName\":\"NameIdx\",\"instance\":1,\"search\":true,\"match\":true,\"concepts\":[\"Name\"]}]}";
    }

    // a call the client has no method for, sent as the protocol's JSON to the node, a database or a collection
    static List<Document> call(String db, String coll, String method, Object... args) {
        // Arguments go under the keys "1", "2" and so on in order, so call(db, coll, "f", a, b)
        // sends {"MethodName":"f","1":a,"2":b}.
        Document cmd = new Document("MethodName", method);
        for (int i = 0; i < args.length; i++)
            cmd.append((i + 1) + "", args[i]);
        // The client's own database and collection are restored in finally, so a command that
        // throws does not leave later calls pointed elsewhere.
        String d = client.database, c = client.collection;
        client.database = db;
        client.collection = coll;
        try {
            return all(client.executeCommand(cmd.toJson(), null, null));
        } finally {
            client.database = d;
            client.collection = c;
        }
    }

    static void fuzzyCollection(String db, String name, String definition) {
        // The database is selected before the create command runs, and the collection only once it
        // exists.
        client.useDatabase(db);
        call(db, null, "createFuzzyCollection", name, Document.parse(definition));
        client.useCollection(name);
    }

    static Document person(String id, String first, String last, String city) {
        return new Document("_id", id).append("Table", "Person").append("First", first).append("Last", last).append("City", city);
    }

    static Set<String> set(String... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    static List<Document> all(DBCursor c) {
        List<Document> out = new ArrayList<>();
        // Drains the cursor fully, so each result is read exactly once.
        c.forEachRemaining(out::add);
        return out;
    }

    static List<Document> run(Document... stages) {
        return client.aggregate(Arrays.asList(stages)).collect(Collectors.toList());
    }

    static Document byId(List<Document> docs, String id) {
        return docs.stream().filter(d -> id.equals(d.getString("_id"))).findFirst().orElse(null);
    }

    // the matching worker runs on its own thread: wait until what it gives is there
    static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        // Polls up to 150 times, 100 ms apart, which is about 15 seconds; null or an empty list
        // counts as not there yet.
        for (int i = 0; i < 150; i++) {
            T t = what.get();
            if (t != null && !(t instanceof List && ((List<?>) t).isEmpty()))
                return t;
            Thread.sleep(100);
        }
        // After the last try, whatever the supplier gives is returned as it is, even null, so the
        // assertion reports the real state.
        return what.get();
    }

    @Test(timeout = 60000)
    public void fuzzyCollectionFindsSimilarRecords() {
        // A LINK rule with low score 60 and high score 90, and no auto-matching, so comparing
        // happens only when asked.
        fuzzyCollection("fuzzy", "People", definition(false, "LINK", 60, 90));
        client.saveMany(Arrays.asList(person("p1", "John", "Smith", "Leeds"), person("p2", "Jon", "Smith", "Leeds"),
                person("p3", "Mary", "Jones", "York"), person("p4", "John", "Smith", "Hull")));

        List<Document> found = all(client.findFuzzy(person("q", "John", "Smith", "Leeds")));
        // p3 shares no name word and no town with the query, so only the three Smiths come back.
        assertEquals(set("p1", "p2", "p4"), ids(found));
        Document p1 = byId(found, "p1");
        assertEquals(100.0, p1.getDouble("score"), 0.001);
        // p1 equals the query in both concepts, so it scores 100, above the high score of 90, and
        // carries the rule's LINK action.
        assertEquals("LINK", p1.getString("action"));
        assertEquals("John", p1.getAsDocument("_data").getString("First"));
        // a search reaching no rule keeps the mean score of the query's concepts: Name 100, Town 0
        assertEquals(50.0, byId(found, "p4").getDouble("score"), 0.001);
        // p4 reaches no rule, so it comes back with no action.
        assertNull(byId(found, "p4").getString("action"));

        // A plain string searches by words regardless of case: "jones" finds only p3.
        assertEquals(set("p3"), ids(all(client.findFuzzy("jones"))));
        assertEquals(set("p1", "p2", "p4"), ids(run(new Document("$fuzzySearch", "smith"))));
        // over a stream, only candidates reaching a rule: p2 (Name 33, Town 100), not p4 (Name 100, Town 0)
        List<Document> matched = run(new Document("$match", new Document("_id", "p1")), new Document("$fuzzy", new Document()));
        assertEquals(1, matched.size());
        // The result lists p2 and not p1 itself.
        assertEquals(set("p2"), ids(matched.get(0).getList("Matches")));

        // Each part of a definition can be saved on its own: a table, a concept in the Identity
        // group, a mapping, a rule, an index and a whole new concept group.
        client.saveTable(Document.parse("{\"tableName\":\"Firm\",\"keyField\":\"Code\",\"columns\":[{\"colName\":\"Code\"}]}"));
        client.saveConcept(Document.parse("{\"purposeName\":\"Identity\",\"column\":\"Trade\",\"matchType\":\"Edit\"}"));
        client.saveConceptMapping(Document.parse("{\"column\":\"Trade\",\"tableName\":\"Firm\",\"tableColumn\":\"Code\"}"));
        client.saveMatchRule(Document.parse("{\"order\":2,\"concepts\":[\"Trade\"],\"lowScore\":80,\"highScore\":95,\"action\":\"MERGE\"}"));
        client.saveFuzzyIndex(Document.parse("{\"indexName\":\"TradeIdx\",\"match\":true,\"concepts\":[\"Trade\"]}"));
        client.saveConceptGroup(Document.parse("{\"purposeName\":\"Place\",\"purposeColumns\":[{\"column\":\"Post\","
                + "\"purposeColumnMaps\":[{\"tableName\":\"Person\",\"tableColumn\":\"Zip\"}]}]}"));
        Document def = definition();
        // 3 tables (Person, Outside, Firm), 2 rules, 2 indexes and 2 groups once the parts above
        // are added.
        assertEquals(3, def.getList("tables").size());
        assertEquals(2, def.getList("rules").size());
        assertEquals(2, def.getList("indexes").size());
        assertEquals(2, def.getList("purposes").size());
        assertEquals("Firm", client.getTable("Firm").getString("tableName"));
        Document trade = concept(def, "Identity", "Trade");
        assertEquals("Code", ((Map<?, ?>) ((List<?>) trade.get("purposeColumnMaps")).get(0)).get("tableColumn"));
        assertEquals("Zip", ((Map<?, ?>) ((List<?>) concept(def, "Place", "Post").get("purposeColumnMaps")).get(0)).get("tableColumn"));

        client.deleteConceptMapping(Document.parse("{\"column\":\"Trade\",\"tableName\":\"Firm\",\"tableColumn\":\"Code\"}"));
        // Deleting the mapping leaves the Trade concept in place with an empty mapping list.
        assertEquals(0, ((List<?>) concept(definition(), "Identity", "Trade").get("purposeColumnMaps")).size());
        // Each remaining part is deleted by its own key: table name, rule order, index name, group
        // and concept name.
        client.deleteTable("Firm");
        client.deleteMatchRule(2);
        client.deleteFuzzyIndex("TradeIdx");
        client.deleteConcept("Identity", "Trade");
        client.deleteConceptGroup("Place");
        def = definition();
        // The counts are back to those of the original definition.
        assertEquals(2, def.getList("tables").size());
        assertEquals(1, def.getList("rules").size());
        assertEquals(1, def.getList("indexes").size());
        assertEquals(1, def.getList("purposes").size());
        assertNull(concept(def, "Identity", "Trade"));
        assertNull(client.getTable("Firm"));
        // a fuzzy index saved on a collection that holds records is filled from them
        client.saveFuzzyIndex(Document.parse("{\"indexName\":\"TownIdx\",\"instance\":1,\"search\":true,\"match\":true,\"concepts\":[\"Town\"]}"));
        // "york" is only a Town value, so finding p3 shows the new index was built from records
        // saved before it.
        assertEquals(set("p3"), ids(all(client.findFuzzy("york"))));

        List<String> types = all(client.getMatchTypes()).stream().map(d -> d.getString("Name")).collect(Collectors.toList());
        // The node lists its match types in this order.
        assertEquals(Arrays.asList("Exact", "WordSet", "Edit"), types);
    }

    @Test(timeout = 60000)
    public void recordsAreComparedClusteredCoercedAndAnalysed() {
        fuzzyCollection("compare", "People", definition(false, "LINK", 60, 90));
        client.saveMany(Arrays.asList(person("a1", "John", "Smith", "Leeds"), person("a2", "John A", "Smith", "Leeds"),
                person("a3", "Smith", "John", "Leeds"), person("b1", "Mary", "Jones", "York"), person("b2", "Mary Ann", "Jones", "York")));
        // Matching on Table feeds every Person record into the stage that follows.
        Document all = new Document("$match", new Document("Table", "Person"));

        List<Document> pairs = run(all, new Document("$compare", new Document()));
        Document a12 = pairs.stream().filter(d -> d.getString("from").equals("a1") && d.getString("to").equals("a2")
                || d.getString("from").equals("a2") && d.getString("to").equals("a1")).findFirst().get();
        // Name: 2 shared words of 3, Town the same
        assertEquals((200.0 / 3 + 100) / 2, a12.getDouble("score"), 0.001);
        // No pair joins an a record to a b record, since the two groups share no name word and no
        // town.
        assertTrue(pairs.stream().noneMatch(d -> d.getString("from").charAt(0) != d.getString("to").charAt(0)));

        List<Document> clusters = run(all, new Document("$cluster", new Document("score", 60)));
        // At a threshold of 60 the Smith records and the Jones records form two clusters; a3 has
        // John and Smith swapped, which a word set ignores.
        assertEquals(2, clusters.size());
        assertEquals(Arrays.asList(set("a1", "a2", "a3"), set("b1", "b2")),
                clusters.stream().map(c -> ids(c.getList("cluster"))).sorted((x, y) -> x.toString().compareTo(y.toString())).collect(Collectors.toList()));

        List<Document> coerced = run(all, new Document("$cluster", new Document("score", 60)),
                new Document("$coerce", new Document("projection", new Document("City", "first"))));
        // Town comes out upper-cased, the standardised form of concept values, while City below
        // keeps its original case.
        assertEquals(set("LEEDS", "YORK"), coerced.stream().map(d -> d.getString("Town")).collect(Collectors.toCollection(TreeSet::new)));
        // every cluster takes its own first City
        assertEquals(Arrays.asList("Leeds", "York"), coerced.stream().map(d -> "" + d.get("City")).sorted().collect(Collectors.toList()));

        Document counts = new Document();
        // Each result document holds one index key and the number of entries under it.
        run(new Document("$analyze", new Document("Index", "NameIdx"))).forEach(d -> counts.append(d.getString("key"), d.get("count")));
        // the index is both search and match: each record holds an S: key and a NameIdx: key per word
        assertEquals(6L, ((Number) counts.get("SMITH")).longValue());
        assertEquals(4L, ((Number) counts.get("JONES")).longValue());
        assertEquals(2L, ((Number) counts.get("ANN")).longValue());
        // InspectKey lists the records that hold the given key.
        assertEquals(set("a1", "a2", "a3"), ids(run(new Document("$analyze", new Document("Index", "NameIdx").append("InspectKey", "SMITH")))));
        // a2 is "John A" "Smith", so its keys come out sorted as A, JOHN, SMITH.
        assertEquals(Arrays.asList("A", "JOHN", "SMITH"), run(new Document("$analyze", new Document("Index", "NameIdx").append("GenerateKeyForID", "a2")))
                .stream().map(d -> d.getString("Key")).collect(Collectors.toList()));
        Document std = run(new Document("$analyze", new Document("Standardize", "STD_1").append("StandardizeForID", "b2"))).get(0);
        // b2's Name words are standardised to upper case and sorted.
        assertEquals(Arrays.asList("ANN", "JONES", "MARY"), ((Map<?, ?>) std.getList("Name").get(0)).get("words"));
        List<Document> inspect = run(new Document("$analyze", new Document("Standardize", "STD_1").append("InspectStandardized", "b2")));
        // The last entry of the inspection for b2 has Action NONE.
        assertEquals("NONE", inspect.get(inspect.size() - 1).getString("Action"));
    }

    @Test(timeout = 90000)
    public void autoMatchLinksMergesSharesEidsAndMakesTasks() throws Exception {
        // LINK over highScore 90; a score from 60 to 90 makes a task
        fuzzyCollection("automatch", "Links", definition(true, "LINK", 60, 90));
        // Each save is queued for the auto-match worker, which compares the record with those
        // already saved.
        client.save(person("l1", "John", "Smith", "Leeds"));
        client.save(person("l2", "John", "Smith", "Leeds"));
        client.save(person("t1", "Mary", "Jones", "York"));
        client.save(person("t2", "Mary Ann", "Jones", "York"));
        List<Document> rels = waitFor(() -> all(client.findRelationships(new Document("relType", "Same"))));
        // l1 and l2 are identical and score 100, above the high score of 90, so exactly one Same
        // relationship joins them.
        assertEquals(1, rels.size());
        Document rel = rels.get(0);
        assertEquals(set("l1", "l2"), set(rel.getString("fromCol"), rel.getString("toCol")));
        List<Document> tasks = waitFor(() -> all(client.findTasks(new Document())));
        assertEquals(1, tasks.size());
        Document task = tasks.get(0);
        assertEquals(set("t1", "t2"), new TreeSet<>(task.getList("Nodes")));
        // t1 and t2 score (66.7 + 100) / 2 = 83.3, between 60 and 90, so they get a task and no
        // link.
        assertEquals((200.0 / 3 + 100) / 2, task.getDouble("Score"), 0.001);
        // The queue is empty once both results are in.
        assertEquals(0, all(client.peekQueue()).size());

        // After the task is resolved with _action 5, the wait below expects a second Same
        // relationship.
        client.resolveTask(task.append("_action", 5));
        assertEquals(2, waitFor(() -> {
            List<Document> r = all(client.findRelationships(new Document("relType", "Same")));
            return r.size() == 2 ? r : null;
        }).size());

        String from = rel.getString("fromCol"), to = rel.getString("toCol");
        // $getRelated puts the record at the other end of the relationship under children.
        Document related = run(new Document("$match", new Document("_id", from)), new Document("$getRelated", new Document("relType", "Same"))).get(0);
        assertEquals(set(to), ids(related.getList("children")));
        Document spun = run(new Document("$match", new Document("_id", from)),
                new Document("$spinOut", new Document("relationshipType", "Same").append("into", "same").append("fields", List.of("City")))).get(0);
        assertEquals("Leeds", ((Map<?, ?>) spun.getList("same").get(0)).get("City"));
        // traverseTop from one end lists that record first and then the record related to it.
        assertEquals(Arrays.asList(from, to), call("automatch", "Links", "traverseTop", new Document("_id", from), "Same").stream()
                .map(d -> d.getString("_id")).collect(Collectors.toList()));
        // w2's Boss is w1, and with direction TO the relationship written below runs from w2 to
        // w1.
        client.saveMany(Arrays.asList(new Document("_id", "w1"), new Document("_id", "w2").append("Boss", "w1")));
        run(new Document("$match", new Document("_id", "w2")),
                new Document("$writeRel", new Document("idField", "_id").append("parentField", "Boss").append("relType", "reports").append("direction", "TO")));
        Document reports = all(client.findRelationships(new Document("relType", "reports"))).get(0);
        assertEquals("w2", reports.getString("fromCol"));
        assertEquals("w1", reports.getString("toCol"));
        // with recurse 2, each record related to w1 gets its own related records, for each input document
        client.saveMany(Arrays.asList(new Document("_id", "w3").append("Boss", "w1"), new Document("_id", "w4").append("Boss", "w2"),
                new Document("_id", "w5").append("Boss", "w3")));
        run(Document.parse("{\"$match\":{\"$or\":[{\"_id\":\"w3\"},{\"_id\":\"w4\"},{\"_id\":\"w5\"}]}}"),
                new Document("$writeRel", new Document("idField", "_id").append("parentField", "Boss").append("relType", "reports").append("direction", "TO")));
        // Four identical w1 inputs are fed through one stage. w2 and w3 report to w1, w4 reports
        // to w2 and w5 to w3, so the second level must hold w4 and w5 every time.
        for (Document top : client.aggregate(java.util.Collections.nCopies(4, new Document("_id", "w1")),
                List.of(new Document("$getRelated", new Document("relType", "reports").append("recurse", 2).append("direction", 1)))).collect(Collectors.toList()))
            assertEquals(set("w4", "w5"), top.getList("children").stream().flatMap(w -> ids(new Document(w).getList("children")).stream()).collect(Collectors.toSet()));

        // MERGE: one record survives, filled from the other
        fuzzyCollection("automatch", "Merges", definition(true, "MERGE", 60, 90));
        client.save(person("m1", "John", "Smith", "Leeds").append("Age", 30));
        // m1 alone holds Age and m2 alone holds Code, so a survivor holding both shows the merge
        // filled it from the other record.
        client.save(person("m2", "John", "Smith", "Leeds").append("Code", "X"));
        // the other record goes before the survivor is saved filled
        List<Document> left = waitFor(() -> {
            List<Document> l = all(client.find(new Document("Table", "Person")));
            // Checking the size alone could pass while the survivor still lacks the other record's
            // field.
            return l.size() == 1 && l.get(0).containsKey("Age") && l.get(0).containsKey("Code") ? l : null;
        });
        assertEquals(1, left.size());
        assertEquals(30L, ((Number) left.get(0).get("Age")).longValue());
        assertEquals("X", left.get(0).getString("Code"));

        // EID: both records take the lower EID
        fuzzyCollection("automatch", "Eids", definition(true, "EID", 60, 90));
        // EIDs 42 and 17 on identical records: both should end up with 17.
        client.save(person("e1", "John", "Smith", "Leeds").append("EID", 42));
        client.save(person("e2", "John", "Smith", "Leeds").append("EID", 17));
        // waitFor counts the empty string as found and null as not yet.
        assertNotNull(waitFor(() -> client.getDocument("e1").getLong("EID") == 17 ? "" : null));
        assertEquals(17L, client.getDocument("e2").getLong("EID"));
        // an internal record that inherits the lower EID brings the rest of its group along
        client.save(person("e3", "Sue", "Green", "Hull").append("EID", 50));
        client.save(person("e4", "Paul", "Brown", "York").append("EID", 50));
        client.save(person("e5", "Paul", "Brown", "York").append("Table", "Outside").append("EID", 20));
        assertNotNull(waitFor(() -> client.getDocument("e4").getLong("EID") == 20 ? "" : null));
        assertNotNull(waitFor(() -> client.getDocument("e3").getLong("EID") == 20 ? "" : null));

        // a record the SAVE trigger fails on (its Age is text) leaves the queue open to the records after it
        client.setScriptCode("var Doc = Java.type('com.galbeno.monster.db.Document'); function init(db) { }\n"
                + "function onEvent(action, json) { Doc.parse(json).getInteger('Age'); }");
        // The trigger script reads Age as an integer, which fails for a1's text value "old".
        fuzzyCollection("automatch", "Ages", definition(true, "LINK", 60, 90));
        client.addTrigger("onEvent");
        client.save(person("a1", "Sam", "Low", "Bath").append("Age", "old"));
        Thread.sleep(500); // the worker has taken a1; a client of its own saves a2, in case the queue stays locked
        // A connection of its own, so the save of a2 does not go through the client whose call may
        // still be waiting.
        MonsterClient later = connect(port, "guest", "guest");
        later.useDatabase("automatch");
        later.useCollection("Ages");
        later.save(person("a2", "Sam", "Low", "Bath"));
        later.disconnect();
        // a1 and a2 are identical, so one relationship shows a2 was matched after the trigger
        // failed on a1.
        assertEquals(1, waitFor(() -> all(client.findRelationships(new Document()))).size());
    }

    @Test(timeout = 60000)
    public void recordsAreValidatedAgainstTheirTableAndTasksSaved() {
        fuzzyCollection("validate", "People", definition(false, "LINK", 60, 90));
        // v1's Age "30" is text made of digits and still counts as a number; v2's Code "ab1"
        // breaks the pattern [A-Z]+; v3 has no First and a non-numeric Age.
        List<Document> in = Arrays.asList(person("v1", "Ann", "Lee", "Leeds").append("Code", "AB").append("Age", "30"),
                person("v2", "Bob", "Lee", "Leeds").append("Code", "ab1").append("Age", 41),
                person("v3", null, "Lee", "York").append("Code", "CD").append("Age", "old"));
        List<Document> out = client.aggregate(in, List.of(new Document("$validate", "Person"))).collect(Collectors.toList());
        assertEquals("Valid", byId(out, "v1").getString("Status"));
        // A pattern mismatch gives only a Warning, while a missing mandatory value or a wrong type
        // gives Invalid.
        assertEquals("Warning", byId(out, "v2").getString("Status"));
        assertTrue(byId(out, "v2").getString("Error").contains("Code does not match required text pattern"));
        assertEquals("Invalid", byId(out, "v3").getString("Status"));
        assertTrue(byId(out, "v3").getString("Error").contains("First is Mandatory"));
        assertTrue(byId(out, "v3").getString("Error").contains("Age is not a number"));

        // After $validate, $task makes a task for each record that is not Valid; $_id in the
        // message is replaced by the record's id.
        client.aggregate(in, List.of(new Document("$validate", "Person"), new Document("$task", new Document("Message", "Fix $_id")
                .append("TimeFrameDays", "2")))).collect(Collectors.toList());
        List<Document> tasks = all(client.findTasks(new Document()));
        // v1 is Valid, so it gets no task.
        assertEquals(set("Fix v2", "Fix v3"), tasks.stream().map(t -> t.getString("Task")).collect(Collectors.toCollection(TreeSet::new)));
        // A task's Type is the record's Status, and Nodes holds the record id.
        assertEquals(List.of("v3"), all(client.findTasks(new Document("Type", "Invalid"))).get(0).getList("Nodes"));

        // a boolean column holding a number is reported, and the columns after it are still checked
        fuzzyCollection("validate", "Flags", definition(false, "LINK", 60, 90).replace("\"Last\",\"displayType\":\"string\"", "\"Last\",\"displayType\":\"boolean\""));
        String error = client.aggregate(List.of(person("f1", "Ann", null, "Leeds").append("Last", 1).append("Age", "old")),
                List.of(new Document("$validate", "Person"))).findFirst().get().getString("Error");
        assertTrue(error, error.contains("Last is not a boolean") && error.contains("Age is not a number"));
    }

    @Test(timeout = 60000)
    public void qualityRulesChangeStandardisingAndTravel() throws Exception {
        Document purpose = new Document("rulePurpose", "MatchPersonName");
        client.setRuleSet(RuleSetMap.toMap(Document.parse("{\"MatchPersonName\":[{\"word\":\"Mr\"}]}")));
        // A rule's word comes back upper-cased: "Mr" is listed as MR.
        assertEquals(List.of("MR"), words(call(null, null, "findQualityRules", purpose)));

        fuzzyCollection("quality", "People", definition(false, "LINK", 60, 90));
        client.save(person("r1", "Mr Jon", "Smith", "Leeds"));
        Document standardize = new Document("$analyze", new Document("Standardize", "STD_1").append("StandardizeForID", "r1"));
        // The Mr rule has no replacement, and the standardised words of "Mr Jon" "Smith" are JON
        // and SMITH.
        assertEquals(List.of("JON", "SMITH"), ((Map<?, ?>) run(standardize).get(0).getList("Name").get(0)).get("words"));
        call(null, null, "saveQualityRule", new Document("rulePurpose", "MatchPersonName").append("word", "jon").append("replacement", "John"));
        assertEquals(List.of("JON", "MR"), words(call(null, null, "findQualityRules", purpose)));
        // With the new rule, jon is replaced and the name standardises to JOHN SMITH.
        assertEquals(List.of("JOHN", "SMITH"), ((Map<?, ?>) run(standardize).get(0).getList("Name").get(0)).get("words"));

        File saved = new File(dataDir, "saved-rules");
        // The rules are written to the file, then cleared, then read back from the same path: the
        // same two words return.
        call(null, null, "saveRuleSet", saved.getPath());
        client.setRuleSet(new RuleSetMap());
        assertEquals(List.of(), words(call(null, null, "findQualityRules", purpose)));
        call(null, null, "setRuleSetPath", saved.getPath());
        assertEquals(List.of("JON", "MR"), words(call(null, null, "findQualityRules", purpose)));

        // installRules reads the rule files of the folder that stands in for the rules service
        File folder = new File(dataDir, "service");
        new File(folder, "rule").mkdirs();
        Files.write(new File(folder, "rule/MatchCompanyName.json").toPath(),
                "[{\"word\":\"Ltd\",\"replacement\":\"Limited\"}]".getBytes(StandardCharsets.UTF_8));
        System.setProperty("rules.folder", folder.getPath());
        // Only MatchCompanyName has a file in the folder, so only its rule is installed.
        call(null, null, "installRules", "MatchCompanyName,MatchCountry");
        // An empty purpose lists every rule, and only LTD is left, so the Mr and jon rules are
        // gone after the install.
        assertEquals(List.of("LTD"), words(call(null, null, "findQualityRules", new Document())));
        // The installed rule file is copied under the node's data folder, and MatchPersonName has
        // no file there.
        assertTrue(new File(dataDir, "rules/MatchCompanyName.json").isFile());
        assertTrue(!new File(dataDir, "rules/MatchPersonName.json").exists());
    }

    static List<String> words(List<Document> rules) {
        // Sorted, so the order in which the node returns rules does not matter.
        return rules.stream().map(r -> r.getString("word")).sorted().collect(Collectors.toList());
    }

    @Test(timeout = 60000)
    public void theFirstRuleByOrderThatReachesItsLowScoreDecides() {
        // Rule order 1 now needs 90. The two rules added next are order 2 (Town, low 50, EID) and
        // order 0 (Name only, exactly 100, MERGE).
        fuzzyCollection("rules", "People", definition(false, "LINK", 90, 95));
        client.saveMatchRule(Document.parse("{\"order\":2,\"concepts\":[\"Town\"],\"lowScore\":50,\"highScore\":60,\"action\":\"EID\"}"));
        client.saveMatchRule(Document.parse("{\"order\":0,\"concepts\":[\"Name\"],\"lowScore\":100,\"highScore\":100,\"action\":\"MERGE\"}"));
        List<Document> in = Arrays.asList(person("x1", "John", "Smith", "Leeds"), person("x2", "Jon", "Smith", "Leeds"),
                person("x3", "John", "Smith", null), person("x4", "Ann", "Lee", null));
        List<Document> pairs = client.aggregate(in, List.of(new Document("$compare", new Document()))).collect(Collectors.toList());
        // Keyed by the sorted id pair, so the direction of a pair does not matter; a duplicate
        // pair keeps the first.
        Map<String, Document> byPair = pairs.stream().collect(Collectors.toMap(d -> set(d.getString("from"), d.getString("to")).toString(), d -> d, (a, b) -> a));
        // order 0 wants the same name, order 1 (66 of 90) falls short, order 2 compares the towns
        Document x12 = byPair.get(set("x1", "x2").toString());
        // x1 against x2: Name is 33, below order 0's 100; the mean (33 + 100) / 2 is about 66,
        // below order 1's 90; Town is 100, at least order 2's 50, so EID decides.
        assertEquals("EID", x12.getString("action"));
        // The score is the deciding rule's own, here Town alone at 100.
        assertEquals(100.0, x12.getDouble("score"), 0.001);
        assertEquals(2L, ((Number) x12.getAsDocument("rule").get("order")).longValue());
        // x1 and x3 have the same name, so order 0 reaches 100 and MERGE decides.
        assertEquals("MERGE", byPair.get(set("x1", "x3").toString()).getString("action"));
        // no town on either side and no shared word: no rule is reached, so no pair
        assertNull(byPair.get(set("x3", "x4").toString()));
        assertNull(byPair.get(set("x1", "x4").toString()));
    }

    static Document definition() {
        // The node's answer holds the collection's current definition under "Definition".
        return call(client.database, client.collection, "getDefinition").get(0).getAsDocument("Definition");
    }

    /**
     * Finds a concept by group name and concept name, copied into a Document; null when there is
     * none.
     */
    static Document concept(Document def, String group, String name) {
        for (Object p : def.getList("purposes")) {
            if (group.equals(((Map<?, ?>) p).get("purposeName"))) {
                for (Object c : (List<?>) ((Map<?, ?>) p).get("purposeColumns")) {
                    if (name.equals(((Map<?, ?>) c).get("column")))
                        return new Document((Map<String, Object>) c);
                }
            }
        }
        return null;
    }
}
