/*
 * Keeps a cache of Database objects by name and turns JSON commands into reflective method calls.
 * Every field is static, so each constructor call resets the shared paths, replica list and node
 * number for the whole process; the constructor sets the working directory, the rule map and the
 * data path that the other methods read. executeCommand finds a public method whose name and
 * numbered arguments match the command, invokes it, wraps the result in a DBCursor and then
 * applies any chained calls from nextParts to that cursor through followOn. The remaining methods
 * manage rule sets through RuleFactory, writing them under rulePath and pushing them to each
 * replica with MonsterClient.
 */
package com.galbeno.monster.db;

import com.galbeno.identiza.metadata.IdentizaSettings;
import com.galbeno.identiza.wordlist.RuleFactory;
import com.galbeno.identiza.wordlist.RuleSet;
import com.galbeno.identiza.wordlist.RuleSetMap;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ClassUtils;
import org.reflections.Reflections;

import weka.classifiers.AbstractClassifier;
import weka.core.Drawable;

/**
 * Holds the databases of this node in memory and dispatches commands to
 * them by reflection.
 *
 */
public class Container {

    // Databases encapsulate each of the separate database files
    private static Map<String, Database> databases = new HashMap<>();

    /**
     * Directory whose plain files listDatabaseNames reports as database names.
     */
    private static String dataPath;
    /**
     * Computed once at class load, then computed again by the constructor after the working
     * directory changes.
     */
    private static String rulePath = IdentizaSettings.getApplicationRootPath("rules");
    private static String[] replicaSet;
    /**
     * Copied into each Database when it is created; databases opened before setDebug keep the
     * earlier value.
     */
    private static boolean debug;
    private static int nodeNum;

    /**
     * Static, so setRemoteView on any instance changes it for all of them.
     */
    private static boolean remoteView = false;

    public Container(String dbPath, String[] replicas, int node) {
        IdentizaSettings.setWorkingDir(dbPath); // place that all configurations, index, culture, terms etc goes
        RuleFactory.setOffline();
        // Computed again after setWorkingDir so it reflects the new working directory rather than
        // the one in effect at class load.
        rulePath = IdentizaSettings.getApplicationRootPath("rules"); // global rules
        new File(rulePath).mkdirs();
        // The rule map read from the rules directory, newly created or existing, becomes
        // RuleFactory's active map.
        RuleFactory.setRuleSetMap(RuleSetMap.readMap(rulePath));
        dataPath = IdentizaSettings.getApplicationRootPath("db");
        new File(dataPath).mkdirs();
        replicaSet = replicas;
        nodeNum = node;
    }

    /**
     * Opens a read-write Database (read-only flag false) on first request and caches it; later
     * calls return the cached object in whatever mode it was opened.
     */
    public static Database getDatabase(String name) {
        if (databases.containsKey(name)) {
            return databases.get(name);
        }

        Database newone = new Database(name, false, replicaSet, nodeNum);
        databases.put(name, newone);
        newone.setExplain(debug);

        return newone;
    }

// create a database
    public static Database createDatabase(String name) {
        // Behaves like getDatabase: an existing name returns the cached instance instead of
        // failing.
        if (!databases.containsKey(name)) {
            Database newone = new Database(name, false, replicaSet, nodeNum);
            databases.put(name, newone);

            newone.setExplain(debug);

            return newone;
        } else {
            return databases.get(name);
        }
    }

    // deletes a database
    public static void dropDatabase(String name) {
        // A cached database is dropped and evicted; an uncached one is opened only to call drop,
        // so databases not yet loaded in this process can still be removed.
        if (databases.containsKey(name)) {
            databases.get(name).drop();
            databases.remove(name);
        } else {
            (new Database(name, false, replicaSet, nodeNum)).drop();
        }
    }

    /**
     * The read-only flag applies only on first open; if the name is already cached, that instance
     * is returned even if it was opened read-write.
     */
    public static Database getDatabaseRO(String name) {
        if (databases.containsKey(name)) {
            return databases.get(name);
        }

        Database newone = new Database(name, true, replicaSet, nodeNum);
        newone.setExplain(debug);
        databases.put(name, newone);

        return newone;
    }

    public BasicDBList listClassifiers() {
        BasicDBList cs = new BasicDBList();
        // Scans the weka.classifiers package at runtime; only classifiers that also implement
        // Drawable are kept.
        Reflections reflections = new Reflections("weka.classifiers");

        Set<Class<? extends AbstractClassifier>> classes = reflections.getSubTypesOf(AbstractClassifier.class);
        classes.retainAll(reflections.getSubTypesOf(Drawable.class)); // find those that can be drawn

        for (Class<? extends AbstractClassifier> implClass : classes) {
            // The pattern is a regex whose dots match any character; for
            // weka.classifiers.trees.J48 the result is trees.J48.
            cs.add(implClass.getName().replaceAll("weka.classifiers.", ""));
        }
        return cs;
    }

    public BasicDBList listDatabaseNames() {
        File fpath = new File(Container.dataPath);

        // Creating the directory on demand means an absent data path lists as empty.
        if (!fpath.exists()) {
            fpath.mkdirs();
        }

        BasicDBList list = new BasicDBList();

        File[] files = fpath.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories and dot-files are skipped; each remaining file name is reported
                // as a database.
                if (!file.isDirectory() && !file.getName().startsWith(".")) {
                    list.add(file.getName());
                }
            }
        }

        return list;
    }

    public static void setDebug(boolean value) {
        Container.debug = value;
    }

    public void disconnect(String dbn) throws Exception {
        System.out.println("Closing " + dbn);
        Database db = databases.get(dbn);
        if (db != null) {
            // Closing also evicts the entry, so a later getDatabase opens a fresh instance.
            db.close();
            databases.remove(dbn);
        }
        System.out.println("Closed " + dbn);
    }

    public DBCursor executeCommand(String command, User user, Session session) {
        // The instance form dispatches against this container itself.
        return executeCommand(this, command, user, session);
    }

    /**
     * Any failure, including parse errors and MethodNotFoundException, reaches the outer catch and
     * returns a cursor holding one Error document; a missing MethodName or a method returning null
     * gives null.
     */
    public static DBCursor executeCommand(Object on, String command, User user, Session session) {

        try {
            Document cmdDoc = Document.parse(command);

            if (cmdDoc.getString("MethodName") != null && cmdDoc.getString("MethodName").length() != 0) {
                List<String> nextParts = null;
                if (cmdDoc.containsKey("nextParts")) {
                    nextParts = new ArrayList<>();
                    // Splits on a comma that is followed by a dot and lies outside double quotes,
                    // which holds when an even number of quotes follows it. Example:
                    // .limit(5),.sort({"a,b":1}) gives .limit(5) and .sort({"a,b":1}); the first
                    // character of each piece, the dot, is then dropped.
                    String[] parts = cmdDoc.getString("nextParts").split(",(?=\\.)(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                    for (String piece : parts) {
                        if (piece.length() > 0) {
                            nextParts.add(piece.replaceFirst("^.", ""));
                        }
                    }
                    // Removed before matching so that the key count below covers only MethodName
                    // and the numbered arguments.
                    cmdDoc.remove("nextParts");
                }
                Method methodToUse = null;
                Object[] args = null;
                // getMethods includes inherited and static public methods in no set order, so
                // among overloads the first one that fits is used.
                for (Method m : on.getClass().getMethods()) {

                    if (m.getName().equals(cmdDoc.getString("MethodName"))) {

                        int found = 0;
                        // args is refilled for each candidate; it stays null only when no method
                        // has the requested name, which selects the shorter error message below.
                        args = new Object[m.getParameterCount()];
                        int pos = 0;
                        for (Parameter param : m.getParameters()) {
                            pos++;
                            for (String key : cmdDoc.keyString()) {
                                // Arguments are keyed by position starting at "1"; a value counts
                                // when its class fits the parameter type, boxing allowed through
                                // ClassUtils.
                                if (key.equalsIgnoreCase(pos + "")) {

                                    if (ClassUtils.isAssignable(param.getType(), cmdDoc.get(key).getClass(), true) || param.getType().isAssignableFrom(cmdDoc.get(key).getClass())) {
                                        // should validate greater than and less than values as appropriate.
                                        args[found] = cmdDoc.get(key);
                                        found++;
                                    }
                                }
                            }
                        }

                        // Only an exact fit is accepted: every parameter filled and no extra keys.
                        // Example: {"MethodName":"getDatabase","1":"sales"} has size 2,
                        // getDatabase takes one String and found is 1, so that method is chosen.
                        if (found == m.getParameterCount() && found == (cmdDoc.size() - 1)) {
                            methodToUse = m;
                            break;
                        }
                    }
                }

                if (methodToUse != null) {
                    try {
                        // For static methods such as getDatabase, invoke ignores the receiver.
                        Object ret = methodToUse.invoke(on, args);
                        if (ret != null) {
                            DBCursor dbc = null;
                            if (ret instanceof DBCursor) {
                                dbc = (DBCursor) ret;
                            } else {
                                // Results that are not cursors are wrapped so that chained calls
                                // and the client always work with a DBCursor.
                                dbc = new DBCursor(ret);
                            }

                            if (dbc != null) {
                                if (nextParts != null && nextParts.size() > 0) {
                                    for (String part : nextParts) {
                                        if (part.length() > 0) {
                                            // Each chained call runs on the cursor returned by the
                                            // one before, from left to right.
                                            dbc = followOn(dbc, part, user, session);
                                        }
                                    }
                                }
                            }

                            return dbc;
                        }
                    } catch (Exception e) {
                        // An exception from the invoked method or a chained call is printed, and
                        // the method then returns null rather than an Error cursor.
                        e.printStackTrace();
                    }
                } else {
                    if (args == null) {
                        throw new MethodNotFoundException(on.getClass().getSimpleName() + "." + cmdDoc.getString("MethodName") + "()");
                    } else {
                        throw new MethodNotFoundException(on.getClass().getSimpleName() + "." + cmdDoc.getString("MethodName") + "(" + cmdDoc.toJson() + ")");
                    }
                }
            }

            return null;
        } catch (Exception e1) {
            e1.printStackTrace();
            Logger.getLogger("").severe(e1.toString());

            return new DBCursor(new Document("Error", e1.toString()));
        }

    }

    /**
     * Turns one chained piece such as limit(5) into a command document and runs it on the cursor
     * through executeCommand, so chained names must be public methods of the cursor's class.
     */
    private static DBCursor followOn(DBCursor dbc, String argString, User user, Session session) {
        String command = argString;
        if (argString.indexOf("(") != -1) {
            command = argString.substring(0, argString.indexOf("("));
            // The argument text is what lies between the first ( and the first ) after it.
            argString = argString.substring(argString.indexOf("(") + 1);

            if (argString.indexOf(")") != -1) {
                argString = argString.substring(0, argString.indexOf(")"));
            }
        }

        List args = null;

        if (argString.length() != 0) {
            if (argString.trim().startsWith("{") || argString.trim().startsWith("[")) {
                // A JSON argument list is parsed whole; a String result is an error message and
                // ends the chain with null.
                Object parsedArgs = Document.parseListOrDoc(argString);
                if (parsedArgs instanceof String) {
                    System.err.println("Error: " + parsedArgs);
                    return null;
                } else {
                    args = (List) parsedArgs;
                }
            } else {
                // Plain arguments are split on commas and typed one at a time. Example: 5, 'x',
                // 2.5, true, abc becomes 5L, "x", 2.5, true and "abc".
                String[] argParts = argString.split(",");
                if (argParts.length > 0) {
                    args = new ArrayList<>();
                    for (String arg : argParts) {
                        if (arg.trim().startsWith("\"") || arg.trim().startsWith("'")) {
                            // Every double and single quote in the piece is removed, not only the
                            // outer pair.
                            args.add(arg.replaceAll("\\\"|\'", "").trim());
                        } else {
                            try {
                                args.add(arg.trim().matches("-?\\d+") ? (Object) Long.parseLong(arg.trim()) : Double.parseDouble(arg.trim()));
                            } catch (NumberFormatException nfe) {
                                try {
                                    // toBoolean with explicit true/false strings throws for any
                                    // other text, which falls through to keeping the raw trimmed
                                    // text.
                                    args.add(BooleanUtils.toBoolean(arg.trim().toLowerCase(), "true", "false"));
                                } catch (Exception e) {
                                    args.add(arg.trim());
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty list counts as no arguments, giving a document with only MethodName.
        if (args != null && args.size() == 0) {
            args = null;
        }

        int count = 0;
        Document argDc = null;

        if (args != null) {
            argDc = new Document();

            // argument keys are numbered from 1
            for (Object argitem : args) {
                count++;
                // Example: arguments [5] with command limit give {"1":5,"MethodName":"limit"},
                // which matches a one-parameter limit method on the cursor.
                argDc.put(count + "", argitem);
            }
            argDc.append("MethodName", command);
        } else {
            argDc = new Document("MethodName", command);
        }

        return Container.executeCommand(dbc, argDc.toJson(), user, session);
    }

    public void shutdown() throws Exception {
        // Keys are copied first because disconnect removes entries from the map being walked.
        for (String dbn : new ArrayList<>(databases.keySet())) {
            disconnect(dbn);
        }
    }

    public int getNodeNum() {
        return nodeNum;
    }

    public void setDBPath(String dbPath) {
        Container.dataPath = dbPath;
    }

    /**
     * Installs the map in RuleFactory and writes it to the rule directory, where the next
     * constructor reads it back.
     */
    public static void setRuleSet(RuleSetMap map) {
        RuleFactory.setOffline();
        RuleFactory.setRuleSetMap(map);
        RuleSetMap.writeMap(rulePath, map);
    }

    public static void setRuleSet(Document doc) {
        RuleFactory.setOffline();
        // The map is built from a freshly parsed JSON form of the document rather than from the
        // object passed in.
        RuleSetMap map = RuleSetMap.toMap(Document.parse(doc.toJson()));
        RuleFactory.setRuleSetMap(map);
        RuleSetMap.writeMap(rulePath, map);
    }

    public static String getRuleSetPath() {
        return rulePath;
    }

    public static void installRules() {
        // Default purposes used when none are given.
        installRules("MatchCompanyName,MatchPersonName,MatchCountry");
    }

    public static void installRules(String purposes) {

        String[] list = purposes.split(",");
        ArrayList<String> cleanList = new ArrayList<>();
        for (String item : list) {
            cleanList.add(item.trim());
        }

        // The factory is invalidated before rebuilding; a purpose whose API call returns null is
        // skipped and adds no rules.
        RuleFactory.invalidate();

        for (String purpose : cleanList) {
            // Rules for each purpose are fetched from the rule API as a list of documents.
            ArrayList<Document> elemlist = (ArrayList<Document>) RuleFactory.executeApiCall("rule/" + purpose);
            if (elemlist != null) {
                System.out.println("Installing " + elemlist.size() + " " + purpose + " rules");
                RuleFactory.build(purpose, elemlist);
            }
        }

        RuleSetMap rsm = RuleFactory.getRuleSetMap();
        System.out.println("Writing to " + rulePath);
        // Written to disk before the replicas are updated; setRuleSet at the end writes the same
        // map again and installs it locally.
        RuleSetMap.writeMap(rulePath, rsm);

        // Each replica gets the map over its own short-lived client; an error while disconnecting
        // is printed and the loop goes on.
        for (String client : replicaSet) {
            MonsterClient remoteClient = new MonsterClient(client);
            remoteClient.setRuleSet(rsm);
            try {
                remoteClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setRuleSet(rsm);

    }

    public static void setRuleSetPath(String path) {

        RuleFactory.setOffline();

        // Reads a rule map from any path, pushes it to every replica, then installs it locally and
        // saves a copy under rulePath.
        RuleSetMap rsm = RuleSetMap.readMap(path);

        for (String client : replicaSet) {
            MonsterClient remoteClient = new MonsterClient(client);
            remoteClient.setRuleSet(rsm);
            try {
                remoteClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setRuleSet(rsm);

    }

    public static void saveRuleSet(String path) {
        // Writes the active in-memory map, not one read from disk, to the given path.
        RuleSetMap rsm = RuleFactory.getRuleSetMap();
        RuleSetMap.writeMap(path, rsm);
    }

    // merge this rule into its rule set and write the rule tree back
    public void saveQualityRule(Document def) {
        // The purpose must already have a rule set; the definition is merged into it and the whole
        // map is saved to rulePath.
        RuleSet rules = RuleFactory.getRuleSetMap().get(def.getString("rulePurpose"));
        RuleSet.updateRuleSet(rules, Collections.singletonList(def).iterator()); // add this to rules
        saveRuleSet(rulePath);
    }

    // collect the rules of the given purpose (or of all purposes) and return those matching the definition
    public DBCursor findQualityRules(Document def) {
        String p = def.getString("rulePurpose");
        Set<String> purps = new HashSet<>();

        // A definition without rulePurpose searches every purpose.
        if (p != null) {
            purps = Collections.singleton(p);
        } else {
            purps = RuleFactory.getRuleSetMap().keySet();
        }

        List<Document> docs = new ArrayList<>();

        for (String purp : purps) {
            RuleSet rules = RuleFactory.getRuleSetMap().get(purp);
            if (rules != null) {
                // Each rule set is listed twice, once for each flag value, before the combined
                // list is filtered against the definition.
                docs.addAll(rules.toDocuments(purp, false));
                docs.addAll(rules.toDocuments(purp, true));
            }
        }

        return new DBCursor(ICollection.filter(def, docs.stream(), new Document()).collect(Collectors.toList()));
    }

    public void setRemoteView(boolean remote) {
        remoteView = remote;
    }

}
