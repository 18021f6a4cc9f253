/*
 * Describes one input field: its id, type, provider, label and selection label, an optional
 * CalloutConfig and an ordered list of Option choices. Option and Sentence store inputs in maps
 * keyed by getId, so the id must be set before an input is added to them.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Input Class
 */
public class Input {
    protected String            mId;
    protected String            mType;
    protected String            mProvider;
    protected String            mLabel;
    protected String            mSelectionLabel;
    /**
     * May be null when the input has no callout; toString then shows it as null.
     */
    protected CalloutConfig     mCalloutConfig;
    protected List<Option>      mOptions;

    /**
     * The options list starts empty, so addOption needs no setup; setOptions may swap in another
     * list, which addOption then appends to.
     */
    public Input() {
        mOptions = new ArrayList<>();
    }
    
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        mProvider = provider;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getSelectionLabel() {
        return (mSelectionLabel);
    }

    public void setSelectionLabel(String selectionLabel) {
        mSelectionLabel = selectionLabel;
    }

    public CalloutConfig getCalloutConfig() {
        return mCalloutConfig;
    }

    public void setCalloutConfig(CalloutConfig calloutConfig) {
        mCalloutConfig = calloutConfig;
    }

    public List<Option> getOptions() {
        return mOptions;
    }

    public void setOptions(List<Option> options) {
        mOptions = options;
    }

    public void addOption(Option option) {
        mOptions.add(option);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mType", mType);
        tsb.append("mProvider", mProvider);
        tsb.append("mLabel", mLabel);
        tsb.append("mSelectionLabel", mSelectionLabel);
        tsb.append("mCalloutConfig", mCalloutConfig);
        for (Option option : mOptions) {
            tsb.append(option.toString());
        }
        return (tsb.toString());
    }
}
