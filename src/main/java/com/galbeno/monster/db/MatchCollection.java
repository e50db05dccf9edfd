/*
 * Queues incoming node documents in a file-backed MapDB list and runs one background thread that
 * drains it in insertion order. Each node is fuzzy-matched against the node collection, and each
 * candidate pair is handed to a MatchItem with an action code. eid, addTask, link and merge take
 * pair documents of the shape mergeSort builds (_id1, _id2, action, actionText, rule, score). They
 * rewrite EIDs, create review tasks, save relations or delete the losing node, and most of them
 * fire a JavaScript trigger through invoke. Producers call offer, and the thread takes the queue's
 * write lock per item; disconnect stops the thread once the queue is empty.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.db.WorkTypes;
import com.galbeno.identiza.entity.resolve.match.Indexable;
import com.galbeno.identiza.entity.resolve.match.Matchable;
import com.galbeno.identiza.entity.resolve.metadata.ISchemaMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptException;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.IndexTreeList;
import org.mapdb.serializer.SerializerCompressionWrapper;

public class MatchCollection extends Indexable implements Matchable {
    // Constant definitions
    private static final String FROMCOL = "fromCol";
    private static final String TOCOL = "toCol";
    /**
     * Key whose presence marks a node as belonging to a table; a queued node without it is not
     * fuzzy-matched, and eid, addTask, link and merge return false for such a node.
     */
    private static final String TABLENAME = "Table";

    private int sortCount;
    private ICollection nodeCollection;
    private ICollection relCollection;
    private ICollection taskCollection;
    private int eidCount;
    /**
     * Opened lazily by getData, then closed and set to null by the background thread when it
     * stops.
     */
    private DB queueDb;

    /**
     * Persistent queue named "Queue" inside queueDb: offer appends at the tail, the thread removes
     * index 0, and peekAll iterates without removing.
     */
    private IndexTreeList data;
    private Thread bgthread;
    /**
     * Volatile so the flag set by disconnect on another thread is seen by the matching loop.
     */
    private volatile boolean killed;
    /**
     * Counters raised on each call to merge, addTask and link; eidCount and sortCount do the same
     * for eid and for each non-null mergeSort input.
     */
    private int mergeCount;
    private int taskCount;
    private int linkCount;
    private String name;
    /**
     * Name of the script function invoke calls; it comes from the node collection and addTrigger
     * can replace it.
     */
    private String trigger;
    private Invocable invoker;

    public MatchCollection(ICollection nodeCollection, ICollection relCollection, ICollection taskCollection, ISchemaMeta schemaMeta) {
        super.initialize(schemaMeta);
        this.nodeCollection = nodeCollection;
        this.relCollection = relCollection;
        this.taskCollection = taskCollection;
        // getData opens or creates the queue file and also sets name, which the thread's log lines
        // use; because the list lives in that file, queued items survive a restart.
        this.data = (IndexTreeList) getData().indexTreeList("Queue", SerializerCompressionWrapper.JAVA).createOrOpen();
        trigger = nodeCollection.getTrigger();
        invoker = nodeCollection.getDatabase().getInvoker();
        // In a freshly built object bgthread is null, so construction always starts the thread.
        if (bgthread == null || killed) {
            killed = false;
            bgthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("Matching starts on " + name);
                        Document matchNode;
                        // killed is tested only here, between drains: after disconnect the inner
                        // loop still empties the queue, and the thread leaves after at most one
                        // more 100 ms sleep.
                        while (killed == false) {
                            while (data.size() > 0) {
                                // The write lock is held across remove, match, SAVE trigger
                                // and mergeSort, so each item is handled as one unit against
                                // other lock holders, and let go however the item ends.
                                data.getLock().writeLock().lock();
                                try {
                                    matchNode = (Document) data.remove(0);
                                    Document matchDoc = null;
                                    // For a node without a Table key, matchDoc stays null, so the
                                    // SAVE trigger still fires but mergeSort does nothing.
                                    if (matchNode.containsKey(TABLENAME))
                                        matchDoc = nodeCollection.fuzzyMatch(matchNode, matchIndexes);
                                    // Save node after fuzzy match
                                    invoke("SAVE", matchNode);
                                    mergeSort(matchDoc);
                                } catch (Exception e) {
                                    // A failing item is printed and the loop moves to the next
                                    // one; it was already removed, so it is not retried.
                                    e.printStackTrace();
                                } finally {
                                    data.getLock().writeLock().unlock();
                                }
                            }
                            // An idle queue is polled every 100 ms; an interrupt here leaves the
                            // loop through the outer catch and goes on to the shutdown steps.
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs once the loop ends. It closes the queue file and nulls queueDb, so a
                    // later getData would reopen it, then disconnects the relation and task
                    // collections.
                    try {
                        System.out.println("Matching stopping on " + name);
                        queueDb.close();
                        queueDb = null;
                        relCollection.disconnect();
                        taskCollection.disconnect();
                        System.out.println("Matching stopped on " + name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            bgthread.start();
        }

    }

    /**
     * The background thread picks the item up on its next pass, within about 100 ms when idle.
     */
    public void offer(Document matchNode) {
        data.add(matchNode);
    }

    public DBCursor peekAll() {
        return new DBCursor(data.iterator());
    }

    /**
     * Opens the queue DB once and caches it, memory-mapped, with the header checksum check skipped
     * and closed on JVM shutdown. If make throws, the message is printed, queueDb stays null and
     * null is returned.
     */
    private DB getData() {
        if (queueDb == null) {
            Document definition = nodeCollection.getDefinition();
            name = definition.getString("Name");
            File fpath = new File(definition.getString("DBPath") + definition.getString("Path"));
            if (!fpath.exists())
                fpath.mkdirs();
            // Example: DBPath "/data/", Path "crm" and Name "People" give the directory /data/crm,
            // created if missing, and the file /data/crm/People_Queue.
            String path = fpath.getAbsolutePath() + File.separator + definition.getString("Name") + "_Queue";
            org.mapdb.DBMaker.Maker maker = DBMaker.fileDB(path)
                    .fileMmapEnable()
                    .checksumHeaderBypass()
                    .closeOnJvmShutdown();
            try {
                if (maker != null)
                    queueDb = maker.make();
            } catch (Exception e) {
                System.out.println("Match Collections Queue can't be created on a non existent database, " + e.toString());
            }
        }
        return queueDb;
    }

    /**
     * Walks the "Matches" list of one fuzzy-match result and hands each new candidate pair to a
     * MatchItem. It always returns true: null input does nothing, and an exception is printed and
     * stops the remaining candidates.
     */
    public boolean mergeSort(Document matches) {
        try {
            if (matches != null) {
                // Got a node to process
                String id1 = matches.getString("_id");
                sortCount++;

                for (Object oMatchedTo : matches.getList("Matches")) {
                    // Converts the matched to list to a document list
                    Document matchedTo = (Document) oMatchedTo;

                    String id2 = matchedTo.getString("_id");
                    // Check record is not the same
                    if (id1.equalsIgnoreCase(id2))
                        continue;

                    // Dont match something that is already been linked
                    Document where = new Document();
                    ArrayList<Document> orlist = new ArrayList<Document>();
                    orlist.add(new Document().append(FROMCOL, id1).append(TOCOL, id2));
                    orlist.add(new Document().append(FROMCOL, id2).append(TOCOL, id1));
                    where.append("$or", orlist);
                    // The $or finds a relation in either direction, so an existing A to B or B to
                    // A relation skips the pair.
                    DBCursor list = relCollection.find(where);
                    if (list != null && list.hasNext())
                        continue;

                    String action = matchedTo.getString("action");
                    // An action string other than LINK, MERGE or EID keeps code 0.
                    int actionCode = 0;
                    if (action.equalsIgnoreCase("LINK"))
                        actionCode = 5;
                    else if (action.equalsIgnoreCase("MERGE"))
                        actionCode = 3;
                    else if (action.equalsIgnoreCase("EID"))
                        actionCode = 7;

                    Document rule = matchedTo.getAsDocument("rule");
                    // Add task only if the score lies within the thresholds
                    double score = matchedTo.getDouble("score");
                    // The range is inclusive at both ends. With lowScore 0.6 and highScore 0.85, a
                    // LINK scored 0.7 becomes code 6, while one scored 0.9 keeps code 5.
                    if (score <= rule.getDouble("highScore") && score >= rule.getDouble("lowScore"))
                        // Create a task
                        actionCode = 6;

                    // These are the pair keys that eid, addTask, link and merge read.
                    Document mr = new Document();
                    mr.append("action", action);
                    mr.append("actionText", matchedTo.getString("actionText"));
                    mr.append("rule", rule);
                    mr.append("score", score);
                    mr.append("_id1", id1);
                    mr.append("_id2", id2);
                    new MatchItem(this, mr, actionCode).compute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Gives both nodes the smaller EID and moves every node carrying the replaced EID to it.
     * Returns false when either node lacks a Table or has EID -1, and does nothing when both
     * already share one.
     */
    public boolean eid(Document mr) {
        // mr represents a link between two nodes
        // If one table is internal and the other isn't, the internal record inherits from the external one
        if (mr != null) {
            try {
                eidCount++;
                String leftID = mr.getString("_id1");
                String rightID = mr.getString("_id2");
                Document left = nodeCollection.getDocument(leftID);
                Document right = nodeCollection.getDocument(rightID);
                if (!left.containsKey(TABLENAME) || !right.containsKey(TABLENAME))
                    return false;

                // Assign the lower eid to both
                long leftEID = left.getLong("EID");
                long rightEID = right.getLong("EID");
                if (leftEID == -1 || rightEID == -1) // Means we dont have an EID on  at least one
                    return false;
                // A pair that already shares its EID is already related: nothing is changed or told.
                if (leftEID == rightEID)
                    return true;

                // Example: leftEID 12 and rightEID 5 set both in memory to 5; only the group
                // stored with 12 is rewritten below.
                long lowerEID = Math.min(leftEID, rightEID);
                left.append("EID", lowerEID);
                right.append("EID", lowerEID);

                Document internal = null;
                Document external = null;

                // Inheritance applies only when exactly one side's table is internal; two internal
                // or two external tables skip it.
                if (schDoc.getTable(left.getString("Table")).isInternal() && !schDoc.getTable(right.getString("Table")).isInternal()) {
                    internal = left;
                    external = right;
                } else if (schDoc.getTable(right.getString("Table")).isInternal() && !schDoc.getTable(left.getString("Table")).isInternal()) {
                    internal = right;
                    external = left;
                }
                if (internal != null && external != null) {
                    // Merge External into Internal and save
                    internal = applyInheritanceFrom(internal, external);
                    // Only the internal record is saved directly; every other EID change reaches
                    // storage through updateMany below.
                    nodeCollection.save(internal);
                }

                // After the append, the left EID differs from leftEID only when left held the
                // larger one. Stored nodes still carry the old value, so updateMany reaches this
                // node and its whole group (a node already saved as the internal record carries
                // the new one, and only its group is reached).
                if (left.getLong("EID") != leftEID) {
                    nodeCollection.updateMany(new Document("EID", Long.valueOf(leftEID)),
                            new Document("$set", new Document("EID", Long.valueOf(lowerEID))), new Document("upsert", false));
                }
                if (right.getLong("EID") != rightEID) {
                    nodeCollection.updateMany(new Document("EID", Long.valueOf(rightEID)),
                            new Document("$set", new Document("EID", Long.valueOf(lowerEID))), new Document("upsert", false));
                }

                // The trigger receives both nodes carrying the new EID together with the pair
                // document.
                invoke("EID", new Document("left", left).append("right", right).append("match", mr));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Calls the trigger function with the action name and the document as a JSON string. It does
     * nothing when no invoker or no trigger is set, and script errors or a missing function are
     * printed rather than thrown, so callers carry on.
     */
    public void invoke(String action, Document data) {
        // Call a Javascript trigger
        if (invoker != null && trigger != null) {
            try {
                invoker.invokeFunction(trigger, action, data.toJson());
            } catch (NoSuchMethodException | ScriptException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a decision to a task shaped as addTask writes it, plus an _action code. Code -1 only
     * updates the stored task; any other code rebuilds a pair from Rule, Score and the two Nodes
     * and computes a MatchItem with that code.
     */
    public void resolveTask(Document mr) {
        // Get the existing task
        String id = mr.getString("_id");
        // _id is taken out so the $set below doesn't contain it; it serves as the filter instead.
        mr.remove("_id");

        if (mr.getInteger("_action") == -1) {
            taskCollection.findOneAndUpdate(new Document("_id", id), new Document("$set", mr));
        } else {
            Document activity = new Document();
            activity.append("action", WorkTypes.toString(mr.getInteger("_action")));
            // Task keys (Rule, Score, Nodes) are copied to the lowercase pair keys that mergeSort
            // produces.
            activity.append("actionText", mr.getAsDocument("Rule").getString("actionText"));
            activity.append("rule", mr.getAsDocument("Rule"));
            activity.append("score", mr.getDouble("Score"));
            activity.append("_id1", mr.getList("Nodes").get(0));
            activity.append("_id2", mr.getList("Nodes").get(1));
            new MatchItem(this, activity, mr.getInteger("_action")).compute();
        }

    }

    /**
     * Creates a review task for a pair unless one with the same id exists. It returns false for
     * null input, a node without Table, a self pair or an exception.
     */
    public boolean addTask(Document mr) {
        // mr represents a link between two nodes
        if (mr != null) {
            taskCount++;
            try {
                String leftID = mr.getString("_id1");
                String rightID = mr.getString("_id2");
                Document left = nodeCollection.getDocument(leftID);
                Document right = nodeCollection.getDocument(rightID);
                if (!left.containsKey(TABLENAME) || !right.containsKey(TABLENAME))
                    return false;

                ArrayList<String> tablenames = new ArrayList<String>();
                tablenames.add(left.getString(TABLENAME));
                tablenames.add(right.getString(TABLENAME));
                // Sorting makes the Tablename string independent of pair order: People with
                // Accounts stores "[Accounts, People]" either way.
                Collections.sort(tablenames); // Force alphabetical order

                if (leftID.equalsIgnoreCase(rightID))
                    return false;

                // The higher id comes first, so both orders give one task: "a1" and "b2" yield
                // "b2_a1". merge relies on this id shape to find a deleted node's tasks by prefix
                // or suffix.
                String taskId = leftID + "_" + rightID;
                if (leftID.compareTo(rightID) < 0)
                    taskId = rightID + "_" + leftID;

                Document doc = taskCollection.getDocument(taskId);
                if (doc == null) {
                    Document values = new Document();
                    // Create a task
                    Date dueDate = new Date();
                    values.append("Task", mr.getString("actionText") + " of " + leftID + " and " + rightID);
                    values.append("Created", new Date());
                    values.append("Due", dueDate);
                    // Stored as the string "false", not a boolean.
                    values.append("Resolved", "false");
                    values.append("Tablename", tablenames.toString());
                    values.append(TABLENAME, "Tasks");
                    values.append("Score", mr.getDouble("score"));
                    values.append("Rule", mr.get("rule"));
                    values.append("Type", mr.getString("action"));
                    values.append("_id", taskId);
                    ArrayList<String> nodes = new ArrayList<String>();
                    nodes.add(leftID);
                    nodes.add(rightID);

                    values.append("Nodes", nodes);
                    // The upsert inserts the task under taskId, or replaces a task stored there.
                    taskCollection.findOneAndReplace(new Document("_id", taskId), values, new Document("upsert", true));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Saves a relation between two nodes and fires LINK. It returns false for null input, a node
     * without Table or an exception.
     */
    public boolean link(Document mr) {
        // mr represents a link between two nodes
        if (mr != null) {
            linkCount++;
            try {
                // Get the left and right records
                String leftID = mr.getString("_id1");
                String rightID = mr.getString("_id2");
                Document left = nodeCollection.getDocument(leftID);
                Document right = nodeCollection.getDocument(rightID);
                if (!left.containsKey(TABLENAME) || !right.containsKey(TABLENAME))
                    return false;

                // Marks the relation's task as resolved by the system; this map is stored under
                // "task" in the relation.
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("TaskResolved", "true");
                values.put("TaskResolvedBy", "System");
                values.put("TaskScore", mr.getDouble("score"));
                values.put("TaskDue", new Date());
                values.put("TaskRule", mr.get("rule"));
                values.put("TaskCreatedBy", "System");

                // Link us both
                String relType = mr.getString("actionText");
                String fromTable = left.getString(TABLENAME);
                String toTable = right.getString(TABLENAME);
                Document existing = relCollection.getDocument(leftID + "_" + rightID);
                if (existing == null) {
                    existing = relCollection.getDocument(rightID + "_" + leftID);
                }
                // A relation is written only when none exists in either order or its relType
                // differs. It always gets the id leftID_rightID with left as fromCol, and the LINK
                // trigger below fires in both cases.
                if (existing == null || !existing.getString("relType").equalsIgnoreCase(relType)) {
                    Document rel = new Document("relType", relType);
                    rel.append("task", values);
                    rel.append("history", new Document("status", "ACTIVE").append("lastUpdate", new Date()));
                    rel.append(FROMCOL, leftID);
                    rel.append(TOCOL, rightID);
                    rel.append("fromTable", fromTable);
                    rel.append("toTable", toTable);
                    rel.append("_id", leftID + "_" + rightID);
                    relCollection.save(rel);
                }
                // Fire the link trigger
                invoke("LINK", new Document("left", left).append("right", right).append("match", mr));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Keeps the record calcGoldenRec chooses and deletes the other together with its tasks and
     * relations, then saves the golden record. It returns false for null input, a node without
     * Table or an exception.
     */
    public boolean merge(Document mr) {
        // mr represents a merge between two nodes
        if (mr != null) {
            try {
                mergeCount++;

                String leftID = mr.getString("_id1");
                String rightID = mr.getString("_id2");

                Document rec1 = nodeCollection.getDocument(leftID);
                Document rec2 = nodeCollection.getDocument(rightID);

                if (!rec1.containsKey(TABLENAME) || !rec2.containsKey(TABLENAME))
                    return false;

                String fromTable = rec1.getString(TABLENAME);

                Document survivedRec = null;
                Document goldenRec = calcGoldenRec(rec1, rec2, fromTable);
                Document deletedRec = null;

                // When the golden record's _id differs from rec1's, rec1 is deleted and rec2
                // survives, even if the _id matches neither record.
                if (rec1.getString("_id").equalsIgnoreCase(goldenRec.getString("_id"))) {
                    deletedRec = rec2;
                    survivedRec = rec1;
                } else {
                    deletedRec = rec1;
                    survivedRec = rec2;
                }

                String deletedID = deletedRec.getString("_id");
                String survivedID = survivedRec.getString("_id");
                System.out.println("Removing record " + deletedID + ", surviving with " + survivedID);
                System.out.println("Deleting Node (" + deletedRec.toJson() + ") survived by (" + survivedRec.toJson() + ") ");

                deletedRec.getString(schDoc.getTable(deletedRec.getString(TABLENAME)).getKeyField());
                // Remove tasks whose id starts with the deleted id
                taskCollection.deleteMany(new Document("_id", Pattern.compile("^" + deletedID + "_.*")));
                // Remove tasks whose id ends with the deleted id
                taskCollection.deleteMany(new Document("_id", Pattern.compile("^*._" + deletedID + "$")));

                // The deleted node and every relation from or to it are removed before the golden
                // record is saved.
                nodeCollection.deleteOne(new Document("_id", deletedID));
                relCollection.deleteMany(new Document(FROMCOL, deletedID));
                relCollection.deleteMany(new Document(TOCOL, deletedID));
                nodeCollection.save(goldenRec);

                // Fire the merge trigger
                invoke("MERGE", new Document("left", rec1).append("right", rec2).append("match", mr).append("result", goldenRec));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Only sets the flag. The thread stops after draining the queue, then closes the queue file
     * and disconnects the relation and task collections, but not the node collection.
     */
    public void disconnect() {
        killed = true;
    }

    /**
     * Also re-reads the invoker from the node collection's database, so the new name is called
     * through it.
     */
    public void addTrigger(String name) {
        trigger = name;
        invoker = nodeCollection.getDatabase().getInvoker();
    }

}
