package com.melvaza.livesite.runtime.cache;

import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used for keying the rules engine values cache.
 */
public class RulesEngineValuesKey extends Key implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The list is held, not copied. The key string is built once, so later changes to the list are
     * not reflected.
     */
    protected List<RuleExecDef> mRulesToExecute;
    
    private String mKey;

    /**
     * Create a new rules engine values key by passing in a list of rule exec definitions for a specific KEY
     *
     * @param rulesToExecute The rule execution definitions
     */
    public RulesEngineValuesKey(List<RuleExecDef> rulesToExecute) {
        mRulesToExecute = rulesToExecute;
    }

    /**
     * Returns the key field as a string representation.
     */
    public String toString() {
        return getKey();
    }

    /**
     * Built on first use under the instance lock, then reused.
     */
    protected synchronized String getKey() {
        if (null == mKey) {
            // A sorted set makes list order and duplicates irrelevant: rule 'b' plus segment 'a'
            // gives '_r_b+_s_a+', and an empty list gives an empty string.
            Set<String> ruleNames = new TreeSet<String>();
            for (RuleExecDef ruledef : mRulesToExecute) {
                ruleNames.add(ruledef.isSegment() ? "_s_" + ruledef.getName() : "_r_" + ruledef.getName());
            }
            StringBuilder key = new StringBuilder();
            for (String ruleName : ruleNames) {
                key.append(ruleName).append('+');
            }
            mKey = key.toString();
        }
        return mKey;
    }

    /**
     * Hash code of the string version of the key.
     *
     * @return the hash code
     */
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Two keys are equal if their string versions are equal.
     *
     * @param o The OBJECT
     * @return true if this Key matches the argument
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RulesEngineValuesKey == false) return false;
        if (this == o) return true;
        // Equality and hashCode both come from the key string, so keys naming the same rules are
        // equal whatever their list order.
        return this.toString().equals(o.toString());
    }
}
