/*
 * Runs aggregation pipelines on one node through the shared client. The stages tested cover
 * grouping and paging, joins, context substitution, union, `$out` and `$split`, logging and
 * peeking, and reading and writing JSON and CSV files. `fill` loads the "pipe" database once;
 * every test then sends JSON pipelines, written with single quotes, through `run`, which always
 * starts from "sales". Some checks aggregate an inline list of documents instead of a collection,
 * or send a raw command with chained parts. Results are compared either as ordered lists or, where
 * order is not fixed, as sets.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pipeline stages on one node and file stages through MonsterClient.aggregate.
 */
public class PipelineTest extends NodeTestBase {

    /**
     * Runs once for the class, so every test reads the same data. Sage's "herb" dept has no entry
     * in depts, leek has no tags, and carrot's tags are empty, and the join and unwind checks rely
     * on these gaps.
     */
    @BeforeClass
    public static void fill() {
        client.useDatabase("pipe");
        client.useCollection("depts");
        client.insertMany(docs("[{'code':'fruit','floor':1},{'code':'veg','floor':2}]"));
        client.useCollection("recalled");
        client.insertMany(docs("[{'item':'banana'}]"));
        client.useCollection("sales");
        client.insertMany(docs("[{'item':'apple','dept':'fruit','qty':5,'price':2.0,'tags':['red','sweet']},"
                + "{'item':'banana','dept':'fruit','qty':10,'price':1.0,'tags':['yellow']},"
                + "{'item':'carrot','dept':'veg','qty':3,'price':0.5,'tags':[]},"
                + "{'item':'leek','dept':'veg','qty':7,'price':3.0},"
                + "{'item':'sage','dept':'herb','qty':1,'price':4.0}]"));
    }

    // JSON written with ' for " into a list of documents
    private static List<Document> docs(String json) {
        // `Document.parse` takes an object, so the array is wrapped under "l" and taken back out.
        // Because every ' becomes ", the text cannot hold a literal apostrophe.
        return (List<Document>) Document.parse("{\"l\":" + json.replace('\'', '"') + "}").get("l");
    }

    /**
     * Resets the collection first, because tests switch the client to other collections and the
     * pipelines assume "sales" as their source.
     */
    private static List<Document> run(String pipeline) {
        client.useCollection("sales");
        return client.aggregate(docs(pipeline)).collect(Collectors.toList());
    }

    /**
     * Keeps the document order and yields null where a document lacks the field, which lets set
     * checks include null.
     */
    private static List<Object> values(List<Document> docs, String field) {
        return docs.stream().map(d -> d.get(field)).collect(Collectors.toList());
    }

    private static HashSet<Object> set(Object... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static HashSet<Object> valueSet(String pipeline, String field) {
        return new HashSet<>(values(run(pipeline), field));
    }

    @Test
    public void groupsSortsAndPages() {
        // The sort by item runs before the group, which is why fruit gets first = apple, last =
        // banana and items [apple, banana]. Fruit's total is 5+10 = 15 and its avg price is
        // (2.0+1.0)/2 = 1.5. After sorting by _id, veg is at index 2 with avg (0.5+3.0)/2 = 1.75.
        List<Document> g = run("[{'$match':{'dept':{'$exists':1}}},{'$sort':{'item':1}},{'$group':{'_id':'$dept',"
                + "'total':{'$sum':'$qty'},'avg':{'$avg':'$price'},'max':{'$max':'$qty'},'min':{'$min':'$qty'},"
                + "'items':{'$push':'$item'},'first':{'$first':'$item'},'last':{'$last':'$item'}}},{'$sort':{'_id':1}}]");
        assertEquals(Arrays.asList("fruit", "herb", "veg"), values(g, "_id"));
        Document fruit = g.get(0);
        assertEquals(15.0, fruit.getDouble("total"), 0);
        assertEquals(1.5, fruit.getDouble("avg"), 0);
        assertEquals(10.0, fruit.getDouble("max"), 0);
        assertEquals(5.0, fruit.getDouble("min"), 0);
        assertEquals(Arrays.asList("apple", "banana"), fruit.get("items"));
        assertEquals("apple", fruit.get("first"));
        assertEquals("banana", fruit.get("last"));
        assertEquals(1.75, g.get(2).getDouble("avg"), 0);
        // keys whose hash codes are the same (-1 and 0 as whole numbers, "Aa" and "BB") stay apart
        Map<String, Object> counts = new TreeMap<>();
        // Aggregates an inline list rather than a collection. The TreeMap orders the keys as text
        // ("-1" < "0" < "1" < "Aa" < "BB"), so the expected string is fixed, and the counts come
        // back as doubles.
        client.aggregate(docs("[{'c':-1},{'c':0},{'c':1},{'c':0},{'c':-1},{'c':'Aa'},{'c':'BB'}]"),
                docs("[{'$group':{'_id':'$c','n':{'$sum':1}}}]")).forEach(d -> counts.put("" + d.get("_id"), d.get("n")));
        assertEquals("{-1=2.0, 0=2.0, 1=1.0, Aa=1.0, BB=1.0}", counts.toString());

        // Sorted by qty descending, the order is banana 10, leek 7, apple 5, carrot 3, sage 1.
        // Skipping 1 and taking 2 leaves leek and apple. The key set shows that `_id` is dropped
        // as well.
        List<Document> page = run("[{'$find':{}},{'$project':{'item':1,'qty':1}},{'$sort':{'qty':-1}},{'$skip':1},{'$limit':2}]");
        assertEquals(Arrays.asList("leek", "apple"), values(page, "item"));
        assertEquals(set("item", "qty"), page.get(0).keySet());

        // `$count` gives a long, here 2 for carrot and leek.
        assertEquals(2L, run("[{'$match':{'dept':'veg'}},{'$count':{}}]").get(0).get("count"));
        assertEquals("apple", run("[{'$sort':{'item':1}},{'$first':{}}]").get(0).get("item"));
        assertEquals("sage", run("[{'$sort':{'item':1}},{'$last':{}}]").get(0).get("item"));
        // Over apple, banana, carrot, leek, sage, start 1 to end 2 picks positions 1 and 2, so the
        // end is inclusive and counting starts at 0. With no end given, all 5 pass.
        assertEquals(Arrays.asList("banana", "carrot"), values(run("[{'$sort':{'item':1}},{'$between':{'start':1,'end':2}}]"), "item"));
        assertEquals(5, run("[{'$between':{'start':0}}]").size());
        assertEquals(set("fruit", "veg", "herb"), valueSet("[{'$project':{'dept':1}},{'$distinct':{}}]", "dept"));
        // After projecting to dept alone, five documents collapse to three.
        assertEquals(3, run("[{'$project':{'dept':1}},{'$distinct':{}}]").size());
        // qty > 4 keeps apple 5, banana 10 and leek 7.
        assertEquals(set("apple", "banana", "leek"), valueSet("[{'$filter':{'qty':{'$gt':4}}}]", "item"));

        // apple's value is qty 5 × price 2.0 = 10.0.
        Document value = run("[{'$match':{'item':'apple'}},{'$evaluate':{'item':'$item','value':{'$multiply':['$qty','$price']}}}]").get(0);
        assertEquals(10.0, value.getDouble("value"), 0);
        // a dotted key is evaluated inside the nested document, or inside each document of the list
        Document dotted = client.aggregate(docs("[{'address':{'street':'High St','city':'Leeds'},'items':[{'p':2,'q':3}]}]"),
                docs("[{'$evaluate':{'address.full':{'$concat':['$street',' ','$city']},'items.total':{'$multiply':['$p','$q']}}}]")).findFirst().get();
        // "$street" and "$city" resolve inside address, existing keys such as city stay, and each
        // list element gets p×q = 2×3 = 6.
        assertEquals("High St Leeds", dotted.getAsDocument("address").get("full"));
        assertEquals("Leeds", dotted.getAsDocument("address").get("city"));
        assertEquals(6.0, new Document(((List<?>) dotted.get("items")).get(0)).getDouble("total"), 0);

        // [2,5) holds 3, [5,10) holds 5 and 7; 1 and 10 go to the default bucket, which comes last
        List<Document> buckets = run("[{'$bucket':{'groupBy':'$qty','boundaries':[2,5,10],'default':'other','output':{'n':{'$sum':1}}}}]");
        // The counts are doubles, and the default bucket follows the numbered ones.
        assertEquals(Arrays.asList(1.0, 2.0, 2.0), values(buckets, "n"));
        assertEquals("other", buckets.get(2).get("_id"));
        // with no default, 1 and 10 stay out
        assertEquals(Arrays.asList(1.0, 2.0), values(run("[{'$bucket':{'groupBy':'$qty','boundaries':[2,5,10],'output':{'n':{'$sum':1}}}}]"), "n"));

        // a missing key sorts first, then numbers, then text, whatever order the documents come in
        List<Document> mixed = docs("[{'n':1,'k':2},{'n':2},{'n':3,'k':'x'},{'n':4,'k':1}]");
        // n=2 has no k, n=4 has k=1, n=1 has k=2 and n=3 has k="x". The ids are longs, which is
        // how whole numbers come out of the parsed JSON.
        List<Object> order = Arrays.asList(2L, 4L, 1L, 3L);
        assertEquals(order, values(client.aggregate(mixed, docs("[{'$sort':{'k':1}}]")).collect(Collectors.toList()), "n"));
        java.util.Collections.reverse(mixed);
        assertEquals(order, values(client.aggregate(mixed, docs("[{'$sort':{'k':1}}]")).collect(Collectors.toList()), "n"));
        // parts chained to a find's or an aggregate's cursor
        client.useCollection("mixed");
        // Fills "mixed" with the reversed list, so the chained sorts below also start from an
        // order that is not the sorted one.
        client.insertMany(mixed);
        // After ' is replaced by ", a chained part such as `.sort({\'k\':1})` becomes an escaped
        // `.sort({\"k\":1})` inside the JSON string for nextParts. The call text supplies
        // MethodName and its argument "1".
        java.util.function.BiFunction<String, String, List<Document>> chained = (call, part) -> new java.util.ArrayList<>(client.executeCommand(
                ("{'MethodName':" + call + ",'nextParts':'" + part + "'}").replace('\'', '"'), null, null).list());
        assertEquals(order, values(chained.apply("'find','1':{}", ".sort({\\'k\\':1})"), "n"));
        assertEquals(order, values(chained.apply("'aggregate','1':[{'$match':{}}]", ".sort({\\'k\\':1})"), "n"));
        // Sorted by n, the last document is n=4.
        assertEquals(4L, chained.apply("'aggregate','1':[{'$sort':{'n':1}}]", ".last()").get(0).get("n"));
        // The chained count reports under "Number" rather than "count", here 4.
        assertEquals(4L, chained.apply("'aggregate','1':[{'$match':{}}]", ".count()").get(0).get("Number"));
    }

    @Test
    public void unwindsAndJoinsCollections() {
        // Apple's two tags become two documents, each carrying its position (0 or 1, as a long)
        // under "i". Sorting on i fixes their order.
        List<Document> tags = run("[{'$match':{'item':'apple'}},{'$unwind':{'path':'tags','includeArrayIndex':'i'}},{'$sort':{'i':1}}]");
        assertEquals(Arrays.asList("red", "sweet"), values(tags, "tags"));
        assertEquals(Arrays.asList(0L, 1L), values(tags, "i"));

        // The lookup puts a list under "d"; apple's fruit dept is on floor 1.
        List<Document> looked = run("[{'$match':{'item':'apple'}},{'$lookup':{'from':'depts','localField':'dept','foreignField':'code','as':'d'}}]");
        assertEquals(1L, ((Document) ((List) looked.get(0).get("d")).get(0)).get("floor"));

        // sage's herb dept is not in depts, so the join drops it
        List<Document> joined = run("[{'$join':{'with':'depts','on':{'code':'$dept'},'into':'d'}}]");
        // Leek, in veg, joins to floor 2.
        assertEquals(set("apple", "banana", "carrot", "leek"), new HashSet<>(values(joined, "item")));
        Document leek = joined.stream().filter(d -> d.get("item").equals("leek")).findFirst().get();
        assertEquals(2L, ((Document) ((List) leek.get("d")).get(0)).get("floor"));

        // Banana is in recalled, so only the four others stay after the minus.
        assertEquals(set("apple", "carrot", "leek", "sage"), valueSet("[{'$minus':{'from':'recalled','fields':{'item':'item'}}}]", "item"));
    }

    @Test
    public void contextSwitchUnionOutAndSplit() {
        // a saved context fills ${want} in later stages
        assertEquals(set("carrot", "leek"), valueSet("[{'$new':{'want':'veg'}},{'$saveContext':1},{'$switch':{'to':'sales'}},{'$match':{'dept':'${want}'}}]", "item"));
        // Only the two unioned fruit documents reach `$count`, with `${want}` filled from the
        // values given to `$saveContext`.
        assertEquals(2L, run("[{'$saveContext':{'want':'fruit'}},{'$union':{'with':'sales','filter':{'dept':'${want}'}}},{'$count':1}]").get(0).get("count"));
        // The filter arrives as text; floor > 0 holds for both depts.
        assertEquals(set("fruit", "veg"), valueSet("[{'$switch':{'to':'depts','filter':'{\\\"floor\\\":{\\\"$gt\\\":0}}'}}]", "code"));
        // a number from the context, in a filter given as text
        assertEquals(set("leek"), valueSet("[{'$match':{'item':'leek'}},{'$saveContext':1},{'$switch':{'filter':'{\\\"qty\\\":${qty}}'}}]", "item"));

        // `$empty` outputs nothing; a later union still adds both depts.
        assertTrue(run("[{'$empty':{}}]").isEmpty());
        assertEquals(2, run("[{'$empty':{}},{'$union':{'with':'depts'}}]").size());

        // `$out` writes the documents and also passes them on. With noOutput it passes none, yet
        // still writes, as the vegcopy read shows.
        assertEquals(2, run("[{'$match':{'dept':'fruit'}},{'$project':{'item':1}},{'$out':'fruitcopy'}]").size());
        assertTrue(run("[{'$match':{'dept':'veg'}},{'$project':{'item':1}},{'$out':'vegcopy','options':{'noOutput':true}}]").isEmpty());
        client.useCollection("vegcopy");
        assertEquals(set("carrot", "leek"), client.find(new Document()).list().stream().map(d -> d.get("item")).collect(Collectors.toSet()));

        List<Document> split = run("[{'$split':[{'filter':{'dept':'fruit'},'pipeline':[{'$count':{}}]},"
                + "{'filter':{'dept':'veg'},'pipeline':[{'$project':{'item':1}}]}]}]");
        // Path results are concatenated: one count document (2) from fruit and the two veg items,
        // so each field shows null on documents of the other kind.
        assertEquals(3, split.size());
        assertEquals(set(2L, null), new HashSet<>(values(split, "count")));
        assertEquals(set("carrot", "leek", null), new HashSet<>(values(split, "item")));
        // two paths with the same pipeline both run
        assertEquals(set(2L, 1L), valueSet("[{'$split':[{'filter':{'dept':'fruit'},'pipeline':[{'$count':{}}]},"
                + "{'filter':{'dept':'herb'},'pipeline':[{'$count':{}}]}]}]", "count"));

        // text form: each path a string of command(args) stages joined by |
        Document text = new Document("$split", "[\"match({\\\"dept\\\":\\\"veg\\\"})|count()\", \"sort({\\\"qty\\\":-1})|limit(1)\"]");
        // Each string is one path with no filter, run over all of sales: the first gives veg's
        // count of 2, the second the highest qty, banana with 10.
        client.useCollection("sales");
        List<Document> paths = client.aggregate(Arrays.asList(text)).collect(Collectors.toList());
        assertEquals(2, paths.size());
        assertEquals(set(2L, null), new HashSet<>(values(paths, "count")));
        // The unparseable text case that follows expects a lone Error key.
        assertEquals(set("banana", null), new HashSet<>(values(paths, "item")));
        // text that does not parse gives an error, not the documents unsplit
        assertEquals(set("Error"), run("[{'$split':'[not json'}]").get(0).keySet());
    }

    @Test
    public void logsPeeksAndDescribes() throws Exception {
        // `$log` passes the documents through unchanged.
        assertEquals(Arrays.asList("apple"), values(run("[{'$match':{'item':'apple'}},{'$log':{}}]"), "item"));

        // The peek file goes under the node's `tmp` folder in its data dir. Its content parses
        // once wrapped in [ ], so it holds the documents separated by commas.
        assertEquals(2, run("[{'$match':{'dept':'veg'}},{'$peek':'peeks/veg.json'}]").size());
        String peeked = new String(Files.readAllBytes(new File(dataDir, "tmp/peeks/veg.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(set("carrot", "leek"), new HashSet<>(values(docs("[" + peeked + "]"), "item")));
        // a name leading out of the node's tmp folder writes nothing; the documents still pass
        assertEquals(1, run("[{'$match':{'item':'sage'}},{'$peek':'../escaped.json'}]").size());
        // The escaping path would land directly in dataDir; the file must not exist there.
        assertFalse(new File(dataDir, "escaped.json").exists());

        // Returns one document whose keys are the output fields. `$out` is not run here, so
        // "never" stays empty.
        Document meta = client.aggregateMetadata(docs("[{'$match':{'dept':'veg'}},{'$project':{'item':1,'qty':1}},{'$out':'never'}]"));
        assertEquals(set("item", "qty"), meta.keySet());
        client.useCollection("never");
        assertEquals(0, client.count(new Document()));
    }

    @Test
    public void readsAndWritesFiles() throws Exception {
        File dir = new File(dataDir, "files");
        dir.mkdirs();
        String json = new File(dir, "out.json").getPath();
        // The JSON output has one line per document: two fruit lines.
        run("[{'$match':{'dept':'fruit'}},{'$project':{'item':1,'qty':1}},{'$writeFile':{'filename':'" + json + "','type':'JSON'}}]");
        assertEquals(2, Files.readAllLines(new File(json).toPath()).size());
        // With overwrite false the veg rows are appended. They were projected without qty, which
        // is why null appears among the qty values read back.
        run("[{'$match':{'dept':'veg'}},{'$project':{'item':1}},{'$writeFile':{'filename':'" + json + "','overwrite':false}}]");
        List<Document> back = run("[{'$readFile':{'filename':'" + json + "','type':'JSON'}}]");
        assertEquals(set("apple", "banana", "carrot", "leek"), new HashSet<>(values(back, "item")));
        assertEquals(set(5L, 10L, null), new HashSet<>(values(back, "qty")));
        // With no overwrite option the file is replaced, so only sage is read back.
        run("[{'$match':{'item':'sage'}},{'$writeFile':{'filename':'" + json + "'}}]");
        assertEquals(Arrays.asList("sage"), values(run("[{'$readFile':{'filename':'" + json + "'}},{'$sort':{'item':1}}]"), "item"));

        // CSV: the header line gives the keys; delimiter and quote as set
        File csv = new File(dir, "in.csv");
        // The header gives the keys. `#` quotes protect the `;` inside "x;y".
        Files.write(csv.toPath(), "name;note\nann;#x;y#\nbob;plain\n".getBytes(StandardCharsets.UTF_8));
        List<Document> rows = run("[{'$readFile':{'filename':'" + csv.getPath() + "','type':'CSV','delimiter':';','quote':'#'}}]");
        assertEquals(set("ann", "bob"), new HashSet<>(values(rows, "name")));
        assertEquals(set("x;y", "plain"), new HashSet<>(values(rows, "note")));

        File items = new File(dir, "items.csv");
        // The file starts with just a header line, and the appended rows follow it. Values read
        // back from CSV are text, hence "3" and "7".
        Files.write(items.toPath(), "item,qty\n".getBytes(StandardCharsets.UTF_8));
        run("[{'$match':{'dept':'veg'}},{'$project':{'item':1,'qty':1}},{'$writeFile':{'filename':'" + items.getPath() + "','type':'CSV','overwrite':false}}]");
        assertEquals(set("carrot", "leek"), valueSet("[{'$readFile':{'filename':'" + items.getPath() + "','type':'CSV'}}]", "item"));
        assertEquals(set("3", "7"), valueSet("[{'$readFile':{'filename':'" + items.getPath() + "','type':'CSV'}}]", "qty"));
        // each file read is let go: no open descriptor of the node names it
        File[] fds = new File("/proc/self/fd").listFiles();
        // `/proc/self/fd` lists the descriptors of this JVM, which is where the node thread runs.
        // Where the listing is unavailable, it is null and the loop checks nothing.
        for (File fd : fds == null ? new File[0] : fds)
            assertFalse(fd.getCanonicalPath(), Arrays.asList(new File(json).getCanonicalPath(), csv.getCanonicalPath(), items.getCanonicalPath()).contains(fd.getCanonicalPath()));

        // Each of these stages answers with a document whose "Error" text begins with the stage
        // name and ends with "Not supported in community edition".
        for (String stage : new String[] {"readJDBC", "readActiveMQ", "writeActiveMQ"}) {
            String error = run("[{'$" + stage + "':{}}]").get(0).getString("Error");
            assertTrue(error, error.startsWith(stage) && error.endsWith("Not supported in community edition"));
        }
    }
}
