/*
 * Groups an ordered list of sentences under an id and label, together with a sentence-selection
 * string kept as given.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Paragraph Class
 */
public class Paragraph {

    private String      mId;
    private String      mLabel;
    private String      mSentenceSelection;
    /**
     * Keeps insertion order; addSentence appends to whatever list is current, including one passed
     * to setSentences.
     */
    private List<Sentence> mSentences;

    public Paragraph() {
        mSentences = new ArrayList<>();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getSentenceSelection() {
        return mSentenceSelection;
    }

    public void setSentenceSelection(String sentenceSelection) {
        mSentenceSelection = sentenceSelection;
    }

    public List<Sentence> getSentences() {
        return mSentences;
    }

    /**
     * Takes the caller's list itself, so later changes on either side show through both; passing
     * null makes addSentence and toString throw NullPointerException.
     */
    public void setSentences(List<Sentence> sentences) {
        mSentences = sentences;
    }

    public void addSentence(Sentence sentence) {
        mSentences.add(sentence);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mId", mId);
        tsb.append("mLabel", mLabel);
        tsb.append("mSentenceSelection", mSentenceSelection);
        for (Sentence sentence : mSentences) {
            tsb.append(sentence.toString());
        }
        return (tsb.toString());
    }
}
