/*
 * One sentence of a paragraph: an id, layout and label plus its inputs keyed by input id, stored
 * the same way Option stores them.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Sentence Class
 */
public class Sentence {
    private String          mId;
    protected String           mLayout;
    protected String           mLabel;
    protected Map<String, Input> mInputs;

    public Sentence() {
        mInputs = new HashMap<>();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLayout() {
        return mLayout;
    }

    public void setLayout(String layout) {
        mLayout = layout;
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
     * A later input with the same id overwrites the earlier one; an input whose id is null goes
     * under the single null key a HashMap allows.
     */
    public void addInput(Input input) {
        mInputs.put(input.getId(), input);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mId", mId);
        tsb.append("mLabel", mLabel);
        tsb.append("mLayout", mLayout);
        // Order follows the HashMap, not the order inputs were added.
        for (Input input : mInputs.values()) {
            tsb.append(input.toString());
        }
        return (tsb.toString());
    }
}
