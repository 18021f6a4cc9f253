package com.melvaza.livesite.rules.verbalizer.json;

/**
 * One entry of the verbalization lists offered to the rule editor: the verbalization path as id,
 * its label and the label of its category.
 */
public class VerbalizationSelector {
    protected String mId;
    protected String mLabel;
    protected String mCategoryLabel;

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

    public String getCategoryLabel() {
        return mCategoryLabel;
    }

    public void setCategoryLabel(String categoryLabel) {
        mCategoryLabel = categoryLabel;
    }

    /** Two selectors name the same verbalization when their ids (verbalization paths) are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof VerbalizationSelector && java.util.Objects.equals(mId, ((VerbalizationSelector) o).mId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(mId);
    }
}
