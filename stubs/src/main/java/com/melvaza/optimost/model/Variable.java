/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** A property under test and the values it may take. */
public class Variable {

    private String mName;
    private List<VariableValue> mValues = new ArrayList<VariableValue>();

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public List<VariableValue> getValues() { return mValues; }
    public void setValues(List<VariableValue> values) { mValues = values; }

    /** Position of the value with the same name and value, or -1. */
    public int getIndex(VariableValue value) {
        for (int i = 0; i < mValues.size(); i++) {
            VariableValue v = mValues.get(i);
            if (String.valueOf(v.getName()).equals(String.valueOf(value.getName()))
                && String.valueOf(v.getValue()).equals(String.valueOf(value.getValue()))) {
                return i;
            }
        }
        return -1;
    }
}
