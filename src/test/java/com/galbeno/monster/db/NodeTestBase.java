package com.galbeno.monster.db;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts one node in this test JVM (Container's state is static: one node per JVM) on a free
 * loopback port, and gives a client connected to it as guest.
 */
public abstract class NodeTestBase {

    protected static int port;
    protected static File dataDir;
    protected static MonsterClient client;

    @BeforeClass
    public static void startNode() throws Exception {
        port = freePort();
        dataDir = Files.createTempDirectory("node").toFile();
        Thread server = new Thread(() -> DBServer.main("-p", "" + port, "-d", dataDir.getPath()));
        server.setDaemon(true);
        server.start();
        client = connect(port, "guest", "guest");
    }

    @AfterClass
    public static void stopClient() throws Exception {
        if (client != null) {
            client.disconnect();
        }
    }

    protected static MonsterClient connect(int port, String user, String password) throws Exception {
        for (int i = 0; i < 100; i++) {
            MonsterClient c = new MonsterClient();
            try {
                c.connect("localhost", port, user, password);
                if (c.isConnected()) {
                    return c;
                }
            } catch (Exception e) {
                // not listening yet
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("node on port " + port + " did not answer");
    }

    /** The _id values of the documents (Documents or the plain maps of nested lists). */
    protected static Set<Object> ids(Iterable<?> docs) {
        Set<Object> out = new HashSet<>();
        docs.forEach(d -> out.add(((Map<?, ?>) d).get("_id")));
        return out;
    }

    protected static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A node in its own JVM, for the shutdown command and replica sets. */
    protected static Process startNodeProcess(int port, File dir, String... extra) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util.regex=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                DBServer.class.getName(), "-p", "" + port, "-d", dir.getPath()));
        cmd.addAll(Arrays.asList(extra));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(dir.getParentFile(), dir.getName() + ".log")).start();
    }
}
