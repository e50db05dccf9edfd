package com.galbeno.identiza.db;

/**
 * Small working replacement for the maker's library: the names of the match action codes.
 */
public class WorkTypes {
    public static final int MERGE = 3;
    public static final int LINK = 5;
    public static final int TASK = 6;
    public static final int EID = 7;

    public static String toString(int code) {
        switch (code) {
            case MERGE:
                return "MERGE";
            case LINK:
                return "LINK";
            case TASK:
                return "TASK";
            case EID:
                return "EID";
            default:
                return "NONE";
        }
    }
}
