/* Stand-in for the rules engine (rule to run), written from the project's callers. */
package com.melvaza.wcm.rules.engine.base;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** A rule to run, by name (file name with suffix), and whether it is a segment rule. */
public class RuleExecDef {

    public static final String ELEMENT = "Rule";

    private final String mName;
    private final boolean mSegment;

    public RuleExecDef(String name) {
        this(name, false);
    }

    public RuleExecDef(String name, boolean segment) {
        mName = name;
        mSegment = segment;
    }

    public String getName() {
        return mName;
    }

    public boolean isSegment() {
        return mSegment;
    }

    /** &lt;Rule Name="..." IsSegment="true|false"/&gt;, as the engine reads it from rules-to-execute. */
    public Element toElement() {
        Element e = DocumentHelper.createElement(ELEMENT);
        e.addAttribute("Name", mName);
        e.addAttribute("IsSegment", Boolean.toString(mSegment));
        return e;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RuleExecDef) && ((RuleExecDef) o).mSegment == mSegment
            && String.valueOf(mName).equals(String.valueOf(((RuleExecDef) o).mName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mName).hashCode() + (mSegment ? 1 : 0);
    }

    @Override
    public String toString() {
        return (mSegment ? "segment:" : "rule:") + mName;
    }
}
