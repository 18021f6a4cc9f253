package com.melvaza.livesite.i18n.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of message bundles for a particular content branch.
 * 
 * 
 */
public class BranchBundle {

    protected final Log         mLogger = LogFactory.getLog(getClass());

    protected String            mBranch;
    /**
     * Keyed by MessageBundle.getName(). This plain HashMap relies on
     * MessageResourcesService.getMessages being synchronized.
     */
    protected Map<String, MessageBundle> mBundles;

    /**
     * Store each of the messages bundles for each named bundle by name.
     * 
     * @param branch
     *            the branch name
     */
    public BranchBundle(String branch) {
        mBundles = new HashMap<String, MessageBundle>();
        mBranch = branch;
    }

    /**
     * Return the branch name
     * 
     * @return the branch name
     */
    public String getBranch() {
        return mBranch;
    }

    /**
     * Lookup the message bundle by name.
     * 
     * @param name
     *            the message bundle name
     * @return the message bundle
     */
    public MessageBundle getBundle(String name) {
        // Returns null for a name that was never added.
        return mBundles.get(name);
    }

    /**
     * Add a message bundle by name.
     * 
     * @param mb
     *            the message bundle
     */
    public void addBundle(MessageBundle mb) {
        // A bundle with the same name replaces the earlier one.
        mBundles.put(mb.getName(), mb);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        tsb.append("branch", mBranch);
        for (MessageBundle mb : mBundles.values()) {
            // Bundles appear in HashMap iteration order, not the order they were added.
            tsb.append(mb.toString());
        }
        return tsb.toString();
    }

}
