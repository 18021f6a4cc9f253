package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Representation of a group of related rule paragraphs as specified in the rule verbalization
 *
 */
public class Paragraph {

    // identifier of the rule category in the generated rule XML
    private String mId;
    // label of the rule category in the generated rule XML, also used as category header in the UI
    private String mLabel;
    /**
     * Stored and printed as given; nothing in this class interprets it.
     */
    private String mSentenceSelection;

    /**
     * Starts empty so addSentence works without setSentences; the order of addition is kept.
     */
    private List<Sentence> mSentences = new ArrayList<Sentence>();

    /**
     * Get the id
     *
     * @return mId the id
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
        this.mId = id;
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
     * Get the sentence selection
     *
     * @return mSentenceSelection the sentence selection
     */
    public String getSentenceSelection() {
        return this.mSentenceSelection;
    }

    /**
     * Set the sentence selection
     *
     * @param sentenceSelection sentenceSelection -> set to mSentenceSelection
     */
    public void setSentenceSelection(String sentenceSelection) {
        this.mSentenceSelection = sentenceSelection;
    }

    /**
     * Get the sentences
     *
     * @return mSentences the sentences
     */
    public List<Sentence> getSentences() {
        // Returns the live list, so callers can reorder or edit the sentences in place.
        return mSentences;
    }

    /**
     * Set all the sentences
     *
     * @param sentences sentences -> set to mSentences
     */
    public void setSentences(List<Sentence> sentences) {
        // Stores the given list itself; later changes by the caller show up here, and null makes
        // addSentence and toString throw.
        this.mSentences = sentences;
    }

    /**
     * Add a sentence
     *
     * @param sentence sentence -> add to mSentences
     */
    public void addSentence(Sentence sentence) {
        this.mSentences.add(sentence);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);

        tsb.append("mId", this.mId);
        tsb.append("mLabel", this.mLabel);
        tsb.append("mSentenceSelection", this.mSentenceSelection);

        // Sentences print in list order, each without a field name.
        for(Sentence sentence : this.mSentences) {
            tsb.append(sentence.toString());
        }

        return tsb.toString();
    }
}
