/*
 * Tests a node reached through MonsterClient, in five areas: login against a users file with
 * role-based privileges, the lifecycle of databases and collections, document CRUD with query
 * operators, and unique and case-insensitive indexes, with query plans read from the logging
 * output. The last area is command text with chained parts, plus shutdown. Most checks use the
 * shared client and node from NodeTestBase. Two tests also start a separate node process on a free
 * port with its own temporary data folder and stop it with the shutdown command, waiting on the
 * process to exit.
 */
package com.galbeno.monster.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

/** A node served over Thrift and a MonsterClient connected to it. */
public class ServerTest extends NodeTestBase {

    /**
     * Collects the values into a set, so assertions ignore order and duplicates.
     */
    private static Set<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void guestConnectsAndUsersFileRefusesWrongPassword() throws Exception {
        // The shared client has logged in as guest.
        assertTrue(client.isConnected());
        File dir = Files.createTempDirectory("users").toFile();
        File users = new File(dir, "users.json");
        // The users file grants ann's reader role only find on collection c of database d. Bob's
        // admin role grants shutdown with an empty resource.
        Files.writeString(users.toPath(), "{\"users\":[{\"user\":\"ann\",\"pwd\":\"s3cret\",\"roles\":[\"reader\"]},"
                + "{\"user\":\"bob\",\"pwd\":\"pw\",\"roles\":[\"admin\"]}],"
                + "\"roles\":{\"reader\":{\"privileges\":[{\"resource\":{\"db\":\"d\",\"collection\":\"c\"},\"actions\":{\"find\":1}}]},"
                + "\"admin\":{\"privileges\":[{\"resource\":{},\"actions\":{\"shutdown\":1}}]}}}");
        int p = freePort();
        // The -u argument makes this separate node check logins against the users file.
        Process node = startNodeProcess(p, new File(dir, "data"), "-u", users.getPath());
        try {
            MonsterClient ann = connect(p, "ann", "s3cret");
            assertTrue(ann.isConnected());
            try {
                // Connecting with a wrong password must throw.
                new MonsterClient().connect("localhost", p, "ann", "wrong");
                fail("a wrong password must be refused");
            } catch (Exception expected) {
            }
            try {
                new MonsterClient().connect("localhost", p, "guest", "guest");
                fail("guest is refused when a users file is given");
            } catch (Exception expected) {
            }
            // shutdown needs a role that grants it: ann's reader role does not, bob's admin role does
            assertNotNull(ann.executeCommand("{\"MethodName\":\"shutdown\"}", null, null).next().get("Error"));
            assertFalse(node.waitFor(2, TimeUnit.SECONDS));
            ann.disconnect();
            // Bob's admin role grants shutdown, so the process must exit within 30 s.
            connect(p, "bob", "pw").executeCommand("{\"MethodName\":\"shutdown\"}", null, null);
            assertTrue(node.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Runs in finally so a failed assertion cannot leave the node process running.
            node.destroyForcibly();
        }
        // a disconnected session's ticker thread ends
        Session session = new Session(1L);
        // The thread is read before disconnect so it can still be joined afterwards.
        Thread ticker = session.ticker;
        session.disconnect();
        // Waits up to 5 s for the thread to end.
        ticker.join(5000);
        assertFalse(ticker.isAlive());
    }

    /**
     * Drains the cursor, adding null for documents that lack the key.
     */
    private static List<Object> values(DBCursor cursor, String key) {
        List<Object> out = new ArrayList<>();
        cursor.forEach(d -> out.add(d.get(key)));
        return out;
    }

    @Test
    public void databasesAndCollectionsAreCreatedListedAndDropped() {
        client.createDatabase("catalog");
        client.createCollection(new Document("Name", "items"));
        // The save lands in items, which the count of 1 below relies on, so creating a collection
        // makes it the current one.
        client.save(new Document("_id", "a"));
        client.createCollection(new Document("Name", "other"));
        // With no collection selected, listCollectionNames runs against the database.
        client.useCollection(null);
        List<Object> names = values(client.executeCommand("{\"MethodName\":\"listCollectionNames\"}", null, null), "Name");
        assertTrue(names.toString(), names.containsAll(Arrays.asList("items", "other")));

        client.useCollection("items");
        assertEquals(1, client.count(new Document()));
        client.useCollection("other");
        client.dropCollection();
        client.useCollection(null);
        names = values(client.executeCommand("{\"MethodName\":\"listCollectionNames\"}", null, null), "Name");
        assertTrue(names.contains("items"));
        assertFalse(names.contains("other"));

        client.useDatabase(null);
        // listDatabaseNames returns each name under "value", not "Name".
        assertTrue(values(client.executeCommand("{\"MethodName\":\"listDatabaseNames\"}", null, null), "value").contains("catalog"));
        // The command's first argument, the database name, goes under key "1".
        client.executeCommand("{\"MethodName\":\"dropDatabase\",\"1\":\"catalog\"}", null, null);
        assertFalse(values(client.executeCommand("{\"MethodName\":\"listDatabaseNames\"}", null, null), "value").contains("catalog"));

        // the README's way: each database keeps its own collection of a shared name, also once made again
        List<String> dbs = Arrays.asList("east", "west", "east");
        // The databases run east, west, east, and east is dropped before the third pass. Each pass
        // must find only its own document s0, s1 or s2, so west's stock is separate and the
        // re-created east starts empty.
        for (int i = 0; i < dbs.size(); i++) {
            if (i == 2) {
                client.useDatabase(null);
                client.executeCommand("{\"MethodName\":\"dropDatabase\",\"1\":\"east\"}", null, null);
            }
            client.createDatabase(dbs.get(i));
            client.useCollection("stock");
            client.save(new Document("_id", "s" + i));
            assertEquals(ids("s" + i), ids(client.find()));
        }
    }

    @Test
    public void documentsAreSavedFoundUpdatedAndDeleted() {
        client.createDatabase("docs");
        client.createCollection(new Document("Name", "people"));
        client.save(Document.parse("{\"_id\":\"1\",\"name\":\"Ann\",\"age\":30,\"address\":{\"city\":\"Leeds\"},\"tags\":[\"a\"]}"));
        client.insertOne(Document.parse("{\"_id\":\"2\",\"name\":\"Bob\",\"age\":40,\"address\":{\"city\":\"York\"}}"));
        // insertMany returns how many documents it inserted.
        assertEquals(2, client.insertMany(Arrays.asList(
                Document.parse("{\"_id\":\"3\",\"name\":\"Cat\",\"age\":50,\"address\":{\"city\":\"Leeds\"}}"),
                Document.parse("{\"_id\":\"4\",\"name\":\"Dan\",\"age\":60}"))));
        client.saveMany(Arrays.asList(Document.parse("{\"_id\":\"5\",\"name\":\"Eve\",\"age\":70}")));

        assertEquals(ids("2"), ids(client.find(new Document("name", "Bob"))));
        assertEquals(ids("1", "3"), ids(client.find(new Document("address.city", "Leeds"))));
        assertEquals(ids("4", "5"), ids(client.find(Document.parse("{\"age\":{\"$gt\":55}}"))));
        // A Pattern value matches as a regular expression, so ^(A|B) selects Ann and Bob.
        assertEquals(ids("1", "2"), ids(client.find(new Document("name", Pattern.compile("^(A|B)")))));
        assertEquals(ids("1", "5"), ids(client.find(Document.parse("{\"$or\":[{\"name\":\"Ann\"},{\"age\":70}]}"))));
        assertEquals(ids("3"), ids(client.find(Document.parse("{\"$and\":[{\"address.city\":\"Leeds\"},{\"age\":{\"$gt\":35}}]}"))));
        assertEquals(5, client.count(new Document()));

        // $set and $push apply in one update: age becomes 31 and "b" is appended to ["a"].
        Document updated = client.findOneAndUpdate(new Document("_id", "1"), Document.parse("{\"$set\":{\"age\":31},\"$push\":{\"tags\":\"b\"}}"));
        assertNotNull(updated);
        Document ann = client.getDocument("1");
        assertEquals(31L, ((Number) ann.get("age")).longValue());
        assertEquals(Arrays.asList("a", "b"), ann.get("tags"));
        // tags.0 addresses the first element of the list.
        client.updateOne(new Document("_id", "1"), Document.parse("{\"$set\":{\"tags.0\":\"z\"}}"));
        assertEquals(Arrays.asList("z", "b"), client.getDocument("1").get("tags"));
        // No document has name Zed, so the upsert inserts one.
        client.updateOne(new Document("name", "Zed"), Document.parse("{\"$set\":{\"name\":\"Zed\"}}"), new Document("upsert", true));
        assertEquals(1, client.count(new Document("name", "Zed")));
        client.updateMany(new Document("address.city", "Leeds"), Document.parse("{\"$set\":{\"north\":true}}"), new Document());
        assertEquals(ids("1", "3"), ids(client.find(new Document("north", true))));
        // A replacement keeps only its own fields, so Rob has no age, and the York address is gone
        // too.
        client.findOneAndReplace(new Document("_id", "2"), Document.parse("{\"_id\":\"2\",\"name\":\"Rob\"}"));
        assertEquals("Rob", client.getDocument("2").getString("name"));
        assertNull(client.getDocument("2").get("age"));

        Set<Object> cities = new HashSet<>();
        client.distinct("address.city", String.class).forEach(cities::add);
        // Only Leeds remains as a city once document 2 was replaced, and null stands for the
        // documents without address.city.
        assertEquals(new HashSet<>(Arrays.asList(null, "Leeds")), cities);

        client.deleteOne(new Document("name", "Zed"));
        assertEquals(0, client.count(new Document("name", "Zed")));
        // deleteMany returns 2 for documents 1 and 3, the ones set north.
        assertEquals(2, client.deleteMany(new Document("north", true)));
        assertEquals(ids("2", "4", "5"), ids(client.find()));
    }

    @Test
    public void indexesServeFindsAndRefuseTakenUniqueKeys() {
        client.createDatabase("indexes");
        client.createCollection(new Document("Name", "cars"));
        // The compound index is named make_model_1, as the listing below checks.
        client.createIndex(new Document("make", 1).append("model", 1));
        client.createIndex(new Document("plate", 1), new Document("unique", true));
        client.createIndex(new Document("colour", 1), new Document("caseInsensitive", true));
        client.save(Document.parse("{\"_id\":\"1\",\"make\":\"Ford\",\"model\":\"Ka\",\"plate\":\"P1\",\"colour\":\"Red\"}"));
        client.save(Document.parse("{\"_id\":\"2\",\"make\":\"Ford\",\"model\":\"Fiesta\",\"plate\":\"P2\",\"colour\":\"blue\"}"));
        // Plate P1 is already held by document 1, so this save is refused without an exception.
        client.save(Document.parse("{\"_id\":\"3\",\"make\":\"Fiat\",\"model\":\"Uno\",\"plate\":\"P1\",\"colour\":\"RED\"}"));

        Set<Object> names = new HashSet<>(values(client.listIndexes(), "name"));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("make_model_1", "plate_1", "colour_1")));
        assertEquals("a taken unique key is refused", ids("1", "2"), ids(client.find()));
        // "P" is a prefix of the taken "P1" but is a distinct key.
        client.save(Document.parse("{\"_id\":\"4\",\"make\":\"Kia\",\"plate\":\"P\"}"));
        assertEquals("a key that prefixes a taken one is free", ids("4"), ids(client.find(new Document("plate", "P"))));

        List<String> plans = new ArrayList<>();
        // Collects every log message on the root logger while explaining is on. It is removed
        // afterwards so it does not keep collecting.
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) { plans.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger.getLogger("").addHandler(handler);
        client.setExplaining(true);
        // Together these four finds must log plans naming make_model_1 and each of IndexLookup,
        // IndexRangeScan and IndexScan. Which find gives which plan is not asserted.
        assertEquals(ids("1", "2"), ids(client.find(new Document("make", "Ford"))));
        assertEquals(ids("2"), ids(client.find(new Document("make", "Ford").append("model", "Fiesta"))));
        assertEquals(ids("1"), ids(client.find(new Document("make", Pattern.compile("^For")).append("colour", "Red"))));
        assertEquals(ids("1", "2"), ids(client.find(new Document("make", Pattern.compile("or")))));
        client.setExplaining(false);
        java.util.logging.Logger.getLogger("").removeHandler(handler);
        String log = plans.toString();
        assertTrue(log, log.contains("make_model_1") && log.contains("IndexLookup") && log.contains("IndexRangeScan") && log.contains("IndexScan"));

        // With plate_1 dropped, the uniqueness check on plate is gone, so document 3 with P1 is
        // now accepted.
        client.dropIndex("plate_1");
        client.save(Document.parse("{\"_id\":\"3\",\"make\":\"Fiat\",\"plate\":\"P1\"}"));
        assertEquals(ids("1", "3"), ids(client.find(new Document("plate", "P1"))));
        // After the rebuild, the index still finds the Fiat saved before it.
        client.rebuildIndex("make_model_1");
        assertEquals(ids("3"), ids(client.find(new Document("make", "Fiat"))));
        assertFalse(new HashSet<>(values(client.listIndexes(), "name")).contains("plate_1"));

        // a unique key freed by an update can be taken again; the new key is taken
        client.useCollection("mail");
        client.createIndex(new Document("email", 1), new Document("unique", true));
        client.save(Document.parse("{\"_id\":\"a\",\"email\":\"x@h\"}"));
        // The update frees x@h and takes y@h, so b's save with x@h is accepted and c's with y@h is
        // refused.
        client.updateOne(new Document("_id", "a"), Document.parse("{\"$set\":{\"email\":\"y@h\"}}"));
        client.save(Document.parse("{\"_id\":\"b\",\"email\":\"x@h\"}"));
        client.save(Document.parse("{\"_id\":\"c\",\"email\":\"y@h\"}"));
        assertEquals(ids("a", "b"), ids(client.find()));
        // a refused replacement keeps the stored document's key
        client.findOneAndReplace(new Document("_id", "a"), new Document("email", "x@h"));
        client.save(Document.parse("{\"_id\":\"c\",\"email\":\"y@h\"}"));
        assertEquals(ids("a", "b"), ids(client.find()));
        // a second document of a batch with a taken key is refused; a key freed by a save is free
        client.insertMany(Arrays.asList(Document.parse("{\"_id\":\"d\",\"email\":\"z@h\"}"), Document.parse("{\"_id\":\"e\",\"email\":\"z@h\"}")));
        assertEquals(ids("a", "b", "d"), ids(client.find()));
        client.save(Document.parse("{\"_id\":\"b\",\"email\":\"w@h\"}"));
        client.save(Document.parse("{\"_id\":\"f\",\"email\":\"x@h\"}"));
        assertEquals(ids("a", "b", "d", "f"), ids(client.find()));

        // a document matching two branches of an $or is counted and updated once
        client.useCollection("kj");
        client.createIndex(new Document("k", 1));
        client.createIndex(new Document("j", 1));
        client.insertMany(Arrays.asList(Document.parse("{\"_id\":\"1\",\"k\":1,\"j\":1}"), Document.parse("{\"_id\":\"2\",\"k\":1,\"j\":2}")));
        // Document 1 matches both branches and document 2 only the first, so every result must be
        // 2, not 3.
        Document either = Document.parse("{\"$or\":[{\"k\":1},{\"j\":1}]}");
        assertEquals(2, client.count(either));
        assertEquals(2, client.updateMany(either, Document.parse("{\"$set\":{\"seen\":true}}"), new Document()));
        assertEquals(2, client.findStream(either).count());
        // plain keys beside an $or apply; an unindexed $or branch is searched; one deletion keeps the shared key
        assertEquals(ids(), ids(client.find(Document.parse("{\"j\":3,\"$or\":[{\"k\":1},{\"k\":2}]}"))));
        client.save(Document.parse("{\"_id\":\"3\",\"z\":5}"));
        // k comes from its index and z, which has no index, is searched, giving 1, 2 and 3.
        assertEquals(ids("1", "2", "3"), ids(client.find(Document.parse("{\"$or\":[{\"k\":1},{\"z\":5}]}"))));
        client.deleteOne(new Document("_id", "1"));
        // Deleting document 1 keeps document 2 under the key k = 1 that both held.
        assertEquals(ids("2"), ids(client.find(new Document("k", 1))));

        // an operator on an indexed field is no key to look up
        client.useCollection("models");
        client.createIndex(new Document("make", 1).append("model", 1), new Document("unique", true));
        client.insertMany(Arrays.asList(Document.parse("{\"_id\":\"1\",\"make\":\"Ford\",\"model\":\"Ka\"}"), Document.parse("{\"_id\":\"2\",\"make\":\"Ford\",\"model\":\"Fiesta\"}")));
        // $startsWith on the indexed model field is applied as an operator, selecting Fiesta,
        // instead of being looked up as a literal key.
        assertEquals(ids("2"), ids(client.find(Document.parse("{\"make\":\"Ford\",\"model\":{\"$startsWith\":\"Fi\"}}"))));
    }

    @Test
    public void commandTextRunsWithChainedPartsAndShutdownStopsTheNode() throws Exception {
        client.createDatabase("commands");
        client.createCollection(new Document("Name", "nums"));
        for (int i = 0; i < 5; i++) {
            client.save(new Document("_id", "n" + i).append("v", i));
        }
        // MethodName names the call, "1" is its filter argument and nextParts holds the chained
        // calls as text. Four documents have v > 0, and .limit(2) leaves 2.
        DBCursor two = client.executeCommand("{\"MethodName\":\"find\",\"1\":{\"v\":{\"$gt\":0}},\"nextParts\":\".limit(2)\"}", null, null);
        assertEquals(2, two.count());
        // chained parts: an unquoted word stays a string, and a sort on two keys is one part
        assertEquals(0, client.executeCommand("{\"MethodName\":\"find\",\"1\":{},\"nextParts\":\".setStatement(all)\"}", null, null).count());
        // The comma inside the braces does not split the sort into two parts, while ",." separates
        // sort from limit. v descending gives 4, 3.
        DBCursor sorted = client.executeCommand("{\"MethodName\":\"find\",\"1\":{},\"nextParts\":\".sort({\\\"v\\\":-1,\\\"_id\\\":1}),.limit(2)\"}", null, null);
        assertEquals("[4, 3]", values(sorted, "v").toString());
        // An unknown method returns an error document naming it rather than throwing.
        DBCursor missing = client.executeCommand("{\"MethodName\":\"nosuch\"}", null, null);
        assertTrue(missing.next().getString("Error").contains("nosuch"));

        File dir = Files.createTempDirectory("shutdown").toFile();
        int p = freePort();
        // A separate node with its own temporary data folder is given three databases with a
        // document each, and is then shut down with no database selected.
        Process node = startNodeProcess(p, new File(dir, "data"));
        MonsterClient other = connect(p, "guest", "guest");
        for (String db : Arrays.asList("d0", "d1", "d2")) {
            other.createDatabase(db);
            other.useCollection("c");
            other.save(new Document("_id", db));
        }
        other.useDatabase(null);
        other.executeCommand("{\"MethodName\":\"shutdown\"}", null, null);
        assertTrue(node.waitFor(30, TimeUnit.SECONDS));
        // An exit value of 0 means the node stopped without error while holding those databases.
        assertEquals(0, node.exitValue());
    }
}
