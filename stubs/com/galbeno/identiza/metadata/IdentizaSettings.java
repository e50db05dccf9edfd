package com.galbeno.identiza.metadata;

import java.io.File;

/**
 * Small working replacement for the maker's library: the working directory under which the node
 * keeps its databases, rules and temporary files.
 */
public class IdentizaSettings {

    private static String workingDir = System.getProperty("user.dir");

    public static void setWorkingDir(String dir) {
        workingDir = dir;
    }

    // the path of sub under the working directory ("" gives the working directory itself)
    public static String getApplicationRootPath(String sub) {
        return new File(workingDir, sub).getPath();
    }

    public static String getRootPath(String sub) {
        return getApplicationRootPath(sub);
    }
}
