/*
 * One choice of an Input, with a value, label and layout, plus the inputs that come with it,
 * stored by input id.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Option Class
 */
public class Option {

    protected String           mValue;
    protected String           mLabel;
    protected String           mLayout;
    /**
     * A HashMap, so iteration order, and hence toString order, is not the insertion order.
     */
    protected Map<String, Input> mInputs;

    public Option() {
        mInputs = new HashMap<>();
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    public String getLayout() {
        return mLayout;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public Map<String, Input> getInputs() {
        return mInputs;
    }

    /**
     * Keys by getId at the time of the call: adding a second input with the same id replaces the
     * first, and a later setId on a stored input does not move its key.
     */
    public void addInput(Input input) {
        mInputs.put(input.getId(), input);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mValue", mValue);
        tsb.append("mLabel", mLabel);
        tsb.append("mLayout", mLayout);
        for (Input input : mInputs.values()) {
            tsb.append(input.toString());
        }
        return (tsb.toString());
    }
}
