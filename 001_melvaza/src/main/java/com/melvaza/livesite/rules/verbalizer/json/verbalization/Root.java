/*
 * Top-level holder of a name and the ordered paragraphs beneath it.
 */
package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Root Class
 */
public class Root {
    protected String              mName;
    protected List<Paragraph> mParagraphs;

    public Root() {
        mParagraphs = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Returns the live list; there is no setter, so outside this class the list changes only
     * through addParagraph or through the list returned here.
     */
    public List<Paragraph> getParagraphs() {
        return mParagraphs;
    }

    public void addParagraph(Paragraph paragraph) {
        mParagraphs.add(paragraph);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("mName", mName);
        for (Paragraph paragraph : mParagraphs) {
            tsb.append(paragraph.toString());
        }
        return (tsb.toString());
    }
}
