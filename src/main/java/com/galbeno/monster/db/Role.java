/*
 * Plain holder pairing a role name with an access-rights document, through getters and setters.
 */
package com.galbeno.monster.db;

public class Role {
    String role;
    Document accessRights;
    public Document getAccessRights() {
        return accessRights;
    }
    public void setAccessRights(Document d) {
        accessRights = d;
    }
    public String getRole() {
        return role;
    }
    public void setRole(String r) {
        role = r;
    }

}
