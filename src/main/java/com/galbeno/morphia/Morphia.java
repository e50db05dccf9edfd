/*
 * Remembers a mapped package name and builds a MonsterDatastore for a named database on the given
 * client.
 */
package com.galbeno.morphia;

import com.galbeno.identiza.metadata.IdentizaSettings;
import com.galbeno.monster.db.MonsterClient;

import java.io.File;

public class Morphia {


    private String packageName;

	public void mapPackage(String packageName) {
        this.packageName=packageName;
    }

    public Datastore createDatastore(MonsterClient mongoClient, String databaseName) {
    	
    	 // A dbLoc system property, when set, moves the working directory before the database
    	 // folder is resolved and created under the root path.
    	 String dbLoc = System.getProperty("dbLoc");
    	 if (dbLoc != null) {
    		 IdentizaSettings.setWorkingDir(dbLoc);    	
    	 }
    	 File dir = new File(IdentizaSettings.getRootPath("userdata/db/"));
    	 dir.mkdirs();
    	
        mongoClient.useDatabase(  databaseName);
        return new MonsterDatastore(mongoClient, packageName);
    }
}
