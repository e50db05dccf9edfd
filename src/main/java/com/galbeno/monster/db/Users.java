/*
 * Loads a JSON users file into a map of users keyed by name and a map of role documents keyed by
 * role name, then checks names and passwords against it. build reads and parses the whole file in
 * one pass. A missing path gives null, and so does any read or parse failure, which is also
 * printed. ok compares the stored password by exact string equality. getRoles hands out the live
 * role map, which User.pullRoles can take to turn role names into role documents.
 */
package com.galbeno.monster.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The users file: {"users":[{"user":..,"pwd":..,"roles":[..]}], "roles":{name: role document}}.
 */
public class Users {

    /**
     * Keyed by each entry's "user" value, so a later entry with the same name replaces an earlier
     * one.
     */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Document> roles = new HashMap<>();

    public static Users build(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            Document file = Document.parse(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
            Users out = new Users();
            for (Object o : file.getList("users")) {
                Document u = new Document(o);
                User user = new User();
                user.identifier = u.getString("user");
                user.pwd = u.getString("pwd");
                List<?> names = u.getList("roles");
                if (names != null) {
                    for (Object name : names) {
                        // toString keeps a role name that is not a string, such as a number, as
                        // its text.
                        user.roleNames.add(name.toString());
                    }
                }
                out.users.put(user.identifier, user);
            }
            Document roleDocs = file.getAsDocument("roles");
            if (roleDocs != null) {
                for (String name : roleDocs.keyString()) {
                    out.roles.put(name, roleDocs.getAsDocument(name));
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Map<String, Document> getRoles() {
        return roles;
    }

    // the user when the password matches, else null
    public User ok(String user, String password) {
        User u = user == null ? null : users.get(user);
        // A user with no stored password never matches, and a null password never matches a stored
        // one.
        return u != null && u.pwd != null && u.pwd.equals(password) ? u : null;
    }
}
