/*
 * Holds four strings for a page link popup (an id, a label, a target window name and window
 * features), each null until its setter runs; toString lists all four by field name.
 */
package com.melvaza.livesite.model.sitemap;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class PageLinkPopup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * No setter validates its value, so any field may be null or empty when read.
     */
    private String mId;
    private String mLabel;
    private String mTargetWindowName;
    private String mWindowFeatures;

    public PageLinkPopup() {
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

    public String getTargetWindowName() {
        return mTargetWindowName;
    }
    public void setTargetWindowName(String targetWindowName) {
        mTargetWindowName = targetWindowName;
    }

    public String getWindowFeatures() {
        return mWindowFeatures;
    }
    public void setWindowFeatures(String windowFeatures) {
        mWindowFeatures = windowFeatures;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
        .append("mId", mId)
        .append("mLabel", mLabel)
        .append("mTargetWindowName", mTargetWindowName)
        .append("mWindowFeatures", mWindowFeatures)
        .toString();
    }



}
