package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Representation of a group of related input fields as specified in the rule verbalization
 *
 */
public class Input {

    // the identifier of the input field
    protected String mId;
    // the type of the input field, e.g. textbox, checkbox, pagepicker, imagepicker, datepicker
    protected String mType;
    // the object type to be picked in case of the type pagepicker or imagepicker
    protected String mProvider;
    // the label/ hint which is displayed/ associated with the input field
    protected String mLabel;
    // the label which is displayed in the drop down option inside the paragraph tab to select this input
    protected String mSelectionLabel;
    // Optional element, which appears in case of the special input fields page picker and image picker
    protected CalloutConfig mCalloutConfig;
    // the options of this input
    protected List<Option> mOptions = new ArrayList<Option>();

    /**
     * Get the Id
     *
     * @return mId the Id
     */
    public String getId() {
        return this.mId;
    }

    /**
     * Set the id
     *
     * @param id id -> set to mId
     */
    public void setId(String id) {
        // The id becomes the map key when this input is added to an Option or Sentence, so set it
        // before adding; changing it later leaves the old key in place.
        this.mId = id;
    }

    /**
     * Get the type
     *
     * @return mType the type
     */
    public String getType() {
        return this.mType;
    }

    /**
     * Set the type
     *
     * @param type type -> set to mType
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Get the provider
     *
     * @return mProvider the provider
     */
    public String getProvider() {
        return this.mProvider;
    }

    /**
     * Set the provider
     *
     * @param provider provider -> set to mProvider
     */
    public void setProvider(String provider) {
        this.mProvider = provider;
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
     * Get the selection label
     *
     * @return mSelectionLabel the selection label
     */
    public String getSelectionLabel() {
        return this.mSelectionLabel;
    }

    /**
     * Set the selection label
     *
     * @param selectionLabel selectionLabel -> set to mSelectionLabel
     */
    public void setSelectionLabel(String selectionLabel) {
        this.mSelectionLabel = selectionLabel;
    }

    /**
     * Get the callout config
     *
     * @return mCalloutConfig the callout config
     */
    public CalloutConfig getCalloutConfig() {
        return mCalloutConfig;
    }

    /**
     * Set the callout config
     *
     * @param calloutConfig calloutConfig -> set to mCalloutConfig
     */
    public void setCalloutConfig(CalloutConfig calloutConfig) {
        mCalloutConfig = calloutConfig;
    }

    /**
     * Get the options
     *
     * @return mOptions the options
     */
    public List<Option> getOptions(){
        // Returns the live list; the caller's changes affect this input.
        return this.mOptions;
    }

    /**
     * Set the options
     *
     * @param options options -> set to mOptions
     */
    public void setOptions(List<Option> options){
        // The list is stored as given, not copied, and a null list makes addOption and toString
        // throw.
        this.mOptions = options;
    }

    /**
     * Add an option
     *
     * @param option option -> add to mOptions
     */
    public void addOption(Option option) {
        // Options keep insertion order, duplicates included.
        this.mOptions.add(option);
    }

    @Override
    public String toString() {
        // mId is not part of the output, so two inputs differing only by id print alike.
        ToStringBuilder tsb = new ToStringBuilder(this);

        tsb.append("mType", this.mType);
        tsb.append("mProvider", this.mProvider);
        tsb.append("mLabel", this.mLabel);
        tsb.append("mSelectionLabel", this.mSelectionLabel);
        // A missing callout config prints as ToStringBuilder's null marker rather than failing.
        tsb.append("mCalloutConfig", mCalloutConfig);

        // Each option is appended as a whole string without a field name.
        for (Option option : this.mOptions) {
            tsb.append(option.toString());
        }

        return tsb.toString();
    }

}
