/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

public class VariableValue {

    private String mName;
    private String mValue;

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getValue() { return mValue; }
    public void setValue(String value) { mValue = value; }
}
