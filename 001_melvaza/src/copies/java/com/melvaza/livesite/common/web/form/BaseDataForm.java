package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.common.text.StringUtil;

/**
 * Form base with a numeric ID, a method name and SQL statements supplied by a subclass. Every SQL
 * getter returns an empty string unless overridden.
 */
public abstract class BaseDataForm {
    /** Identifies the version just in case... */
    private static final long serialVersionUID = 1L;

    /** Unique identifier for this form data. */
    private long mID = -1;

    /** Identifies the method this form represents. */
    private String mMethod = "";

    /**
     * The form bean name.
     * 
     * @return form bean name
     */
    abstract public String getFormName();

    /**
     * @return Returns the ID.
     */
    public long getID() {
        return mID;
    }

    /**
     * @param aID
     *            The ID to set.
     */
    public void setID(final long aID) {
        mID = aID;
    }

    /**
     * @return Returns the Method.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * @param aMethod
     *            The Method to set.
     */
    public void setMethod(final String aMethod) {
        mMethod = aMethod;
    }

    /**
     * Delete SQL statement to be used for this form.
     * 
     * @return The delete statement.
     */
    public String getDeleteSQL() {
        return "";
    }

    /**
     * Insert SQL statement to be used for this form.
     * 
     * @return The insert statement.
     */
    public String getInsertSQL() {
        return "";
    }

    /**
     * Select SQL statement to be used for this form.
     * 
     * @return The select statement.
     */
    public String getSelectSQL() {
        return "";
    }

    /**
     * Select a list of data SQL statement to be used for this form.
     * 
     * @return The select list statement.
     */
    public String getSelectListSQL() {
        return "";
    }

    /**
     * Update SQL statement to be used for this form.
     * 
     * @return The update statement.
     */
    public String getUpdateSQL() {
        return "";
    }

    /**
     * Wrap single quote around the string and escape embedded quotes.
     * 
     * @param s
     *            the string to quote.
     * @return quoted string.
     */
    public String quote(String s) {
        // Null and empty both give an empty quoted literal. Each embedded quote is doubled, so
        // O'Brien becomes 'O''Brien'.
        if (null != s && s.length() > 0) {
            return "'" + StringUtil.replaceAll(s, "'", "''") + "'";
        }
        return "''";
    }

    /**
     * Returns a printable String object representing this form.
     * 
     * @return the debug form.
     */
    public String toString() {
        final StringBuffer buff = new StringBuffer();
        buff.append("[" + this.getClass().getName() + "]\n");
        buff.append("mMethod[" + mMethod + "]\n");
        buff.append("mID[" + mID + "]\n");
        // Calls the overridable SQL getters, so the output shows the subclass's statements.
        buff.append("insertSQL[" + getInsertSQL() + "]\n");
        buff.append("deleteSQL[" + getDeleteSQL() + "]\n");
        buff.append("selectSQL[" + getSelectSQL() + "]\n");
        buff.append("selectListSQL[" + getSelectListSQL() + "]\n");
        buff.append("updateSQL[" + getUpdateSQL() + "]\n");
        return buff.toString();
    }
}
