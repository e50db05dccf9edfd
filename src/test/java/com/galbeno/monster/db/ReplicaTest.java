/*
 * Starts two node processes, numbered 0 and 1, each given the other's address, and checks that
 * together they act as one database. Cluster-wide clients (c0, c1) are compared with remote-view
 * clients (l0, l1) that see only one node's own part, for replicated, hashed and ranged
 * collections. The single test then checks stages sent to the other node, spreading of drops,
 * scripts, rules and unique indexes, reopening an idle session, and a node restart. Steps build on
 * earlier state; for example, h7 stays deleted to the end.
 */
package com.galbeno.monster.db;

import static com.galbeno.monster.db.NodeTestBase.connect;
import static com.galbeno.monster.db.NodeTestBase.freePort;
import static com.galbeno.monster.db.NodeTestBase.startNodeProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Two DBServer processes on loopback ports, each naming the other as its replica, work as one
 * replica set.
 */
public class ReplicaTest {

    /**
     * Kept in fields so `stopNodes` can end the processes; n1 is reassigned on restart, so the new
     * process is the one destroyed.
     */
    private Process n0;
    private Process n1;

    @After
    public void stopNodes() {
        n0.destroy();
        n1.destroy();
    }

    private static List<Document> docs(String prefix, int from, int to) {
        List<Document> out = new ArrayList<>();
        for (int k = from; k < to; k++) {
            // Ids are prefix+k for k in [from, to), so ("h", 0, 10) makes h0 to h9.
            out.add(new Document("_id", prefix + k).append("k", k));
        }
        return out;
    }

    private static TreeSet<String> ids(Iterable<Document> docs) {
        TreeSet<String> out = new TreeSet<>();
        for (Document d : docs) {
            // Fails if any _id comes back twice, for example from both nodes. The TreeSet also
            // makes comparisons independent of order.
            assertTrue("each document once", out.add(d.getString("_id")));
        }
        return out;
    }

    private static TreeSet<String> ids(String prefix, Integer... ks) {
        return Stream.of(ks).map(k -> prefix + k).collect(Collectors.toCollection(TreeSet::new));
    }

    // a client of the node's own part of each collection (remote view goes to CollectionLocal)
    private static MonsterClient local(int port) throws Exception {
        MonsterClient c = connect(port, "guest", "guest");
        // l0 and l1 use this to show which node physically holds each document.
        c.setRemoteView(true);
        c.useDatabase("rs");
        return c;
    }

    private static void command(MonsterClient c, String json) {
        c.executeCommand(json, null, null);
    }

    /**
     * The 180 s limit leaves room for the 72 s idle wait and the node restart.
     */
    @Test(timeout = 180000)
    public void twoNodesWorkAsOne() throws Exception {
        int p0 = freePort();
        int p1 = freePort();
        File d0 = Files.createTempDirectory("replica0").toFile();
        File d1 = Files.createTempDirectory("replica1").toFile();
        // "-n" gives the node number that hashing and range keys refer to; "-r" names the peer.
        n0 = startNodeProcess(p0, d0, "-n", "0", "-r", "localhost:" + p1);
        n1 = startNodeProcess(p1, d1, "-n", "1", "-r", "localhost:" + p0);
        // `connect` retries every 200 ms, up to 100 times, while each process starts up.
        MonsterClient c0 = connect(p0, "guest", "guest");
        MonsterClient c1 = connect(p1, "guest", "guest");
        MonsterClient l0 = local(p0);
        MonsterClient l1 = local(p1);
        c0.useDatabase("rs");
        c1.useDatabase("rs");

        // replicated (the default): every document on both nodes, each found once
        c0.useCollection("plain");
        c0.save(new Document("_id", "p0").append("k", 0));
        c1.useCollection("plain");
        // Inserting through node 1 after saving p0 through node 0 still leaves all four documents
        // on both nodes.
        assertEquals(3, c1.insertMany(docs("p", 1, 4)));
        TreeSet<String> all = ids("p", 0, 1, 2, 3);
        assertEquals(all, ids(c0.find()));
        assertEquals(all, ids(c1.find()));
        l0.useCollection("plain");
        l1.useCollection("plain");
        assertEquals(all, ids(l0.find()));
        assertEquals(all, ids(l1.find()));
        assertEquals(2, c1.count(new Document("k", new Document("$gt", 1))));
        // Only p2 and p3 have k > 1. l1 seeing y on them shows the update from node 0 reached node
        // 1's copy.
        assertEquals(2, c0.updateMany(new Document("k", new Document("$gt", 1)), new Document("$set", new Document("y", 1)), new Document()));
        assertEquals(ids("p", 2, 3), ids(l1.find(new Document("y", 1))));

        // hashed on k: even k on node 0, odd on node 1
        c0.createCollection("hashed", "k");
        // h0 to h9: even k land on node 0 and odd k on node 1.
        assertEquals(10, c0.insertMany(docs("h", 0, 10)));
        c1.useCollection("hashed");
        l0.useCollection("hashed");
        l1.useCollection("hashed");
        assertEquals(ids("h", 0, 2, 4, 6, 8), ids(l0.find()));
        assertEquals(ids("h", 1, 3, 5, 7, 9), ids(l1.find()));
        assertEquals(ids("h", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9), ids(c1.find()));
        // k > 4 matches h5 to h9, five documents across both nodes.
        assertEquals(5, c1.count(new Document("k", new Document("$gt", 4))));
        // h3 lives on node 1, and node 0's count still finds the change there.
        c1.updateOne(new Document("k", 3), new Document("$set", new Document("seen", true)));
        assertTrue(l1.find(new Document("k", 3)).first().getBoolean("seen", false));
        assertEquals(1, c0.count(new Document("seen", true)));
        // The delete goes through node 0 but removes h7 from node 1, leaving 9 in total.
        c0.deleteOne(new Document("k", 7));
        assertEquals(ids("h", 1, 3, 5, 9), ids(l1.find()));
        assertEquals(9, c1.count(new Document()));

        // ranged: each node keeps what its range filter passes
        c1.createCollection("ranged", new Document("0", new Document("k", new Document("$lt", 5)))
                .append("1", new Document("k", new Document("$gt", 4))));
        // The range filters send k < 5 to node 0 and k > 4 to node 1.
        c1.insertMany(docs("r", 0, 8));
        l0.useCollection("ranged");
        l1.useCollection("ranged");
        assertEquals(ids("r", 0, 1, 2, 3, 4), ids(l0.find()));
        assertEquals(ids("r", 5, 6, 7), ids(l1.find()));
        c0.useCollection("ranged");
        // r1 sits on node 0 and r6 on node 1; both are updated, so the count is 2.
        assertEquals(2, c0.updateMany(new Document("$or", Arrays.asList(new Document("k", 1), new Document("k", 6))),
                new Document("$set", new Document("x", 1)), new Document()));
        assertEquals(ids("r", 6), ids(l1.find(new Document("x", 1))));
        // Only r6 and r7 have k > 5, and both are on node 1, so r5 alone stays there.
        assertEquals(2, c0.deleteMany(new Document("k", new Document("$gt", 5))));
        assertEquals(ids("r", 0, 1, 2, 3, 4, 5), ids(c0.find()));
        assertEquals(ids("r", 5), ids(l1.find()));

        // a $match naming the other node runs there over this node's stream
        c0.useCollection("hashed");
        // The first `$match` passes node 0's whole view of hashed; node 1 then keeps k > 4, which
        // gives h5, h6, h8, h9 because h7 is gone.
        List<Document> pipeline = Arrays.asList(new Document("$match", new Document()),
                new Document("$match", new Document("k", new Document("$gt", 4)))
                        .append("options", new Document("node", 1)));
        assertEquals(ids("h", 5, 6, 8, 9), ids(c0.aggregate(pipeline).collect(Collectors.toList())));
        c1.useCollection("hashed");
        // k < 4 passes h0 to h3, and node 0 then keeps k > 0: h1, h2, h3.
        pipeline = Arrays.asList(new Document("$match", new Document("k", new Document("$lt", 4))),
                new Document("$match", new Document("k", new Document("$gt", 0)))
                        .append("options", new Document("node", 0)));
        assertEquals(ids("h", 1, 2, 3), ids(c1.aggregate(pipeline).collect(Collectors.toList())));

        // dropCollection and setScriptCode with remote view reach the other node
        MonsterClient r0 = local(p0);
        // The script sent through node 0 shows up as `db/rs.js` in node 1's data dir.
        r0.setScriptCode("function init(db) { }");
        assertEquals("function init(db) { }", new String(Files.readAllBytes(new File(d1, "db/rs.js").toPath()), StandardCharsets.UTF_8));
        r0.useCollection("plain");
        r0.dropCollection();
        c1.useDatabase("rs");
        // Node 1's collection list no longer holds "plain" but still holds "hashed".
        String names = c1.executeCommand("{\"MethodName\":\"listCollectionNames\"}", null, null).list().toString();
        assertFalse(names, names.contains("plain"));
        assertTrue(names, names.contains("hashed"));

        // the rule set goes to the replicas
        File rules = Files.createTempDirectory("rules").toFile();
        // The file name matches the rulePurpose queried below. The path is set on node 0 and the
        // rule is read back from node 1.
        Files.write(new File(rules, "MatchCountry.json").toPath(), "[{\"word\":\"UK\",\"replacement\":\"UNITED KINGDOM\"}]".getBytes(StandardCharsets.UTF_8));
        MonsterClient node0 = connect(p0, "guest", "guest");
        MonsterClient node1 = connect(p1, "guest", "guest");
        command(node0, "{\"MethodName\":\"setRuleSetPath\",\"1\":\"" + rules.getPath() + "\"}");
        String quality = "{\"MethodName\":\"findQualityRules\",\"1\":{\"rulePurpose\":\"MatchCountry\"}}";
        assertEquals("UNITED KINGDOM", node1.executeCommand(quality, null, null).first().getString("replacement"));
        command(node0, "{\"MethodName\":\"installRules\",\"1\":\"MatchCountry\"}"); // no rule service: an empty set
        assertEquals(0, node1.executeCommand(quality, null, null).count());

        // a unique index reaches the other node as unique; deleteRelationships there leaves the tasks
        c0.createCollection("keyed", "k");
        // Both documents have odd k, so both hash to node 1. The count of 1 shows the unique index
        // applies there.
        command(c0, "{\"MethodName\":\"createUniqueIndex\",\"1\":{\"u\":1}}");
        c0.insertOne(new Document("_id", "u1").append("k", 11).append("u", 1));
        c0.insertOne(new Document("_id", "u2").append("k", 13).append("u", 1));
        assertEquals(1, c0.count(new Document("u", 1)));
        c0.saveRelationship(new Document("_id", "rel1").append("fromCol", "u1").append("toCol", "u2"));
        c0.saveTask(new Document("_id", "task1").append("Task", "check"));
        // The relationship is removed while the task stays, so the counts are 0 and 1.
        command(c0, "{\"MethodName\":\"deleteRelationships\",\"1\":{}}");
        assertEquals(0, c0.findRelationships(new Document()).count());
        assertEquals(1, c0.findTasks(new Document()).count());

        // a session the other node dropped (idle for a minute) is opened again
        Thread.sleep(72000);
        // The 72 s wait exceeds the minute after which the other node drops the session, so this
        // find needs it reopened. h7 is still missing.
        c0.useCollection("hashed");
        assertEquals(ids("h", 0, 1, 2, 3, 4, 5, 6, 8, 9), ids(c0.find()));

        // a node that is down makes its part empty, and comes back once it is up
        n1.destroy();
        // Waiting for the process to end makes sure node 1 is gone before the query, which then
        // returns only node 0's even documents.
        n1.waitFor();
        assertEquals(ids("h", 0, 2, 4, 6, 8), ids(c0.find()));
        // Restarts node 1 on the same port and data dir. Connecting once waits until it answers,
        // after which its odd documents are back.
        n1 = startNodeProcess(p1, d1, "-n", "1", "-r", "localhost:" + p0);
        connect(p1, "guest", "guest").disconnect();
        assertEquals(ids("h", 0, 1, 2, 3, 4, 5, 6, 8, 9), ids(c0.find()));
    }
}
