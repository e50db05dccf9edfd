package com.galbeno.identiza.entity.resolve.types;

/**
 * Small working replacement for the maker's library: the JSON-able description of a concept's
 * match procedure, kept in a fuzzy index's catalog options and built back into the procedure.
 */
public class MatchProcDefinition {
    private String procName;
    private String matchType;
    private String rulePurpose;

    public MatchProcDefinition(String procName, String matchType, String rulePurpose) {
        this.procName = procName;
        this.matchType = matchType;
        this.rulePurpose = rulePurpose;
    }

    // the concept the procedure serves
    public String getProcName() {
        return procName;
    }

    public String getRulePurpose() {
        return rulePurpose;
    }

    public MatchProcInterface build() {
        return MatchProc.of(matchType);
    }
}
