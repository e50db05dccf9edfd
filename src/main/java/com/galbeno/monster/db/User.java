package com.galbeno.monster.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A user of the users file: its name, password and the names of its roles.
 */
public class User {

    public String identifier;
    String pwd;
    List<String> roleNames = new ArrayList<>();
    private List<Document> roles = new ArrayList<>();

    // the role documents of this user's role names; null gives those pulled before
    public List<Document> pullRoles(Map<String, Document> allRoles) {
        if (allRoles != null) {
            roles = new ArrayList<>();
            for (String name : roleNames) {
                roles.add(allRoles.get(name));
            }
        }
        return roles;
    }
}
