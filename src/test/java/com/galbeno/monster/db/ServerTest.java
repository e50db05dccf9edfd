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

/** J1 to J5: a node served over Thrift and a MonsterClient connected to it. */
public class ServerTest extends NodeTestBase {

    private static Set<Object> ids(DBCursor cursor) {
        Set<Object> out = new HashSet<>();
        cursor.forEach(d -> out.add(d.get("_id")));
        return out;
    }

    private static Set<Object> ids(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void guestConnectsAndUsersFileRefusesWrongPassword() throws Exception {
        assertTrue(client.isConnected());
        File dir = Files.createTempDirectory("users").toFile();
        File users = new File(dir, "users.json");
        Files.writeString(users.toPath(), "{\"users\":[{\"user\":\"ann\",\"pwd\":\"s3cret\",\"roles\":[\"reader\"]}],"
                + "\"roles\":{\"reader\":{\"privileges\":[{\"resource\":{\"db\":\"d\",\"collection\":\"c\"},\"actions\":{\"find\":1}}]}}}");
        int p = freePort();
        Process node = startNodeProcess(p, new File(dir, "data"), "-u", users.getPath());
        try {
            MonsterClient ann = connect(p, "ann", "s3cret");
            assertTrue(ann.isConnected());
            try {
                new MonsterClient().connect("localhost", p, "ann", "wrong");
                fail("a wrong password must be refused");
            } catch (Exception expected) {
            }
            try {
                new MonsterClient().connect("localhost", p, "guest", "guest");
                fail("guest is refused when a users file is given");
            } catch (Exception expected) {
            }
            ann.disconnect();
        } finally {
            node.destroyForcibly();
        }
    }
}
