package com.galbeno.identiza.entity.resolve.metadata;

import com.galbeno.identiza.entity.resolve.types.MatchProcDefinition;
import com.galbeno.identiza.entity.resolve.types.MatchProcInterface;
import com.galbeno.identiza.wordlist.RuleFactory;
import com.galbeno.identiza.wordlist.RuleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the maker's library:  a concept. Its fields are the definition
 * format: {"purposeName":"Identity","column":"Name","matchType":"WordSet",
 * "rulePurpose":"MatchPersonName","purposeColumnMaps":[mappings]}. column is the concept's name
 * (unique in the schema), matchType one of getMatchTypes() (WordSet when absent) and rulePurpose
 * the quality rule set its words go through. Inside a group purposeName may be left out.
 */
public class PurposeColumn {
    private String purposeName;
    private String column;
    private String matchType;
    private String rulePurpose;
    private List<PurposeColumnMap> purposeColumnMaps = new ArrayList<>();

    public String getPurposeName() {
        return purposeName;
    }

    public String getColumn() {
        return column;
    }

    public String getMatchType() {
        return matchType;
    }

    public String getRulePurpose() {
        return rulePurpose;
    }

    public List<PurposeColumnMap> getPurposeColumnMaps() {
        return purposeColumnMaps;
    }

    void setPurposeName(String purposeName) {
        this.purposeName = purposeName;
        for (PurposeColumnMap m : purposeColumnMaps)
            m.setConcept(this.purposeName, column);
    }

    public MatchProcInterface createMatchProc() {
        return new MatchProcDefinition(column, matchType, rulePurpose).build();
    }

    // the quality rules of the concept's rule purpose (an empty set when there are none)
    public RuleSet popRuleSet() {
        if (rulePurpose != null && RuleFactory.getRuleSetMap().containsKey(rulePurpose))
            return RuleFactory.getRuleSetMap().get(rulePurpose);
        return new RuleSet(rulePurpose);
    }
}
