package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Representation of an option as specified in the rule verbalization
 *
 */
public class Option {

    protected String mValue;
    protected String mLabel;
    protected String mLayout;

    /**
     * Keyed by input id; HashMap order means toString lists inputs in no fixed order.
     */
    protected Map<String, Input> mInputs = new HashMap<String, Input>();

    /**
     * Get the value for the level
     *
     * @return mValue the value for the level
     */
    public String getValue(){
        return mValue;
    }

    /**
     * Set the value for the level
     *
     * @param value value -> The value for the level
     */
    public void setValue(String value){
        mValue = value;
    }

    /**
     * Set the layout
     *
     * @param layout layout -> The layout
     */
    public void setLayout(String layout) {
        this.mLayout = layout;
    }

    /**
     * Get the layout
     *
     * @return mLayout The layout
     */
    public String getLayout(){
        return mLayout;
    }

    /**
     * Get the label for the level
     *
     * @return mLabel the label for the level
     */
    public String getLabel(){
        return mLabel;
    }

    /**
     * Set the label for the level
     *
     * @param label label -> The label for the level
     */
    public void setLabel(String label){
        mLabel = label;
    }

    /**
     * Get the inputs
     *
     * @return mInputs the inputs
     */
    public Map<String, Input> getInputs() {
        // Live map; entries put here directly bypass the id keying of addInput.
        return mInputs;
    }

    /**
     * Add an input
     * @param input input -> add it to mInputs
     */
    public void addInput(Input input) {
        // An input whose id is already present replaces the earlier one; a null id is kept under
        // the null key, and a null input throws.
        this.mInputs.put(input.getId(), input);
    }

    @Override
    public String toString(){
        ToStringBuilder tsb = new ToStringBuilder(this);

        tsb.append("mValue", this.mValue);
        tsb.append("mLabel", this.mLabel);
        tsb.append("mLayout", this.mLayout);

        for(Input input : this.mInputs.values()){
            tsb.append(input.toString());
        }
        return tsb.toString();
    }
}
