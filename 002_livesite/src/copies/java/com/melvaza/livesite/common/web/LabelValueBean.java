package com.melvaza.livesite.common.web;

import java.io.Serializable;

public class LabelValueBean implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private String mLabel = "";

    private String mValue = "";

    public LabelValueBean() {
        super();
    }

    /**
     * Either argument may be null and replaces the "" defaults.
     */
    public LabelValueBean(String label, String value) {
        this.mLabel = label;
        this.mValue = value;
    }

    public LabelValueBean(String label, long value) {
        this.mLabel = label;
        // Stored as its decimal string, e.g. 42 becomes "42".
        this.mValue = Long.toString(value);
    }

    
	/**
	 * @return the mLabel
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * @param label the mLabel to set
	 */
	public void setLabel(String label) {
		mLabel = label;
	}

	/**
	 * @return the mValue
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * @param value the mValue to set
	 */
	public void setValue(String value) {
		mValue = value;
	}
	
	/**
	 * @param value the mValue to set
	 */
	public void setValue(long value) {
		mValue = Long.toString(value);
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(final Object o) {
        // Orders by label only, case-sensitively, so beans with equal labels compare as 0. A
        // non-LabelValueBean argument throws ClassCastException, and a null label throws
        // NullPointerException.
        final String label = ((LabelValueBean) o).mLabel;
        return mLabel.compareTo(label);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append("mLabel [" + mLabel + "]  ");
        buff.append("mValue [" + mValue + "]");
        
        return buff.toString();
    }

}
