package com.melvaza.livesite.rules.verbalizer.json.verbalization;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Representation of the full rule verbalization
 *
 */
public class Root {

    // identifier of this rule verbalization
    protected String mName;

	/**
	 * Paragraphs can only be added, never replaced as a whole; their order of addition is kept.
	 */
	protected List<Paragraph> mParagraphs = new ArrayList<Paragraph>();

    /**
     * Get the name
     *
     * @return mName the name
     */
    public String getName(){
        return this.mName;
    }

    /**
     * Set the name
     *
     * @param name name -> set to mName
     */
    public void setName(String name){
        this.mName = name;
    }

    /**
     * Get the paragraphs
     *
     * @return mParagraphs the paragraphs
     */
    public List<Paragraph> getParagraphs(){
        // Live list; removing or reordering through it changes this root.
        return this.mParagraphs;
    }

    /**
     * Add a paragraph
     *
     * @param paragraph paragraph -> add it to mParagraphs
     */
    public void addParagraph(Paragraph paragraph){
        this.mParagraphs.add(paragraph);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);

        tsb.append("mName", this.mName);

        // Paragraphs print in list order without field names.
        for (Paragraph paragraph : this.mParagraphs) {
            tsb.append(paragraph.toString());
        }

        return tsb.toString();
    }
}
