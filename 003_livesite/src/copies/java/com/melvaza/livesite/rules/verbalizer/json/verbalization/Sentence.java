package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Representation of a group of related sentences as specified in the rule verbalization
 *
 */
public class Sentence {

    // identifier of the sentence
    private String mId;
    /**
     * Stored and printed only; nothing here uses it to arrange the inputs.
     */
    protected String mLayout;
    // the label of a sentence which forms the final rule sentence together with the associated inputs
    protected String mLabel;

    /**
     * Keyed by input id, so of two inputs with the same id only the last one added is kept.
     */
    protected Map<String, Input> mInputs = new HashMap<String, Input>();

    /**
     * Get the id
     *
     * @return mId the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Set the id
     *
     * @param id id -> set to mId
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Get the layout
     *
     * @return mLayout the layout
     */
    public String getLayout() {
        return mLayout;
    }

    /**
     * Set the layout
     *
     * @param layout layout -> set to mLayout
     */
    public void setLayout(String layout) {
        this.mLayout = layout;
    }

    /**
     * Get the label
     *
     * @return mLabel the label
     */
    public String getLabel() {
        return this.mLabel;
    }

    /**
     * Set the label
     *
     * @param label label -> set to mLabel
     */
    public void setLabel(String label) {
        this.mLabel = label;
    }

    /**
     * Get the inputs
     *
     * @return mInputs the inputs
     */
    public Map<String, Input> getInputs() {
        return mInputs;
    }

    /**
     * Add an input
     *
     * @param input input -> add it to mInputs
     */
    public void addInput(Input input){
        // The key is read once at insertion; changing the input's id later does not move its
        // entry.
        this.mInputs.put(input.getId(), input);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);

        tsb.append("mId", this.mId);
        tsb.append("mLabel", this.mLabel);
        tsb.append("mLayout", this.mLayout);

        // HashMap iteration gives no fixed order, so the printed order of inputs can vary.
        for (Input input : this.mInputs.values()) {
            tsb.append(input.toString());
        }

        return tsb.toString();
    }
}
