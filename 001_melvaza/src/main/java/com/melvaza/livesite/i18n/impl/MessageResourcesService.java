package com.melvaza.livesite.i18n.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.spring.ApplicationContextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for loading messages from TeamSite. The messages are loaded
 * from XML bundles and cached in memory per branch and bundle name.
 * 
 * 
 */
public class MessageResourcesService {

    /**
     * Joined between the branch vpath and the bundle name, so the branch must not end with '/'.
     */
    private static final String DATA_ROOT           = "/templatedata/LiveSite/i18n/data/";
    private static final String BEAN_KEY = "teamsite.MessageResourcesService";

    protected final Log         mLogger = LogFactory.getLog(getClass());

    protected Map<String, BranchBundle>     mBranches;
    protected String            mExtension;

    /**
     * Create MessageResourcesService.
     */
    public MessageResourcesService() {
        mBranches = new HashMap<String, BranchBundle>();
        mExtension = ".xml";
    }

    /**
     * Set the bundle extension.
     * 
     * @param extension
     *            the bundle extension
     */
    public void setExtension(String extension) {
        // Used as given for all three candidate paths, so it must include its leading dot.
        mExtension = extension;
    }

    /**
     * Return the singleton MessageResourcesService instance
     * 
     * @return the MessageResourcesService bean
     */
    public static MessageResourcesService getInstance() {
    	// Looked up in the Spring context on every call rather than held in a static field.
    	return (MessageResourcesService)ApplicationContextUtils.getBean(BEAN_KEY);
    }

    /**
     * Retrieve the specified message bundle for the specified branch and locale.
     * 
     * @param client
     *            the client to access the workareas
     * @param branch
     *            the branch name
     * @param locale
     *            the locale
     * @param name
     *            the bundle name
     * @return the messages
     * @throws CSException
     *             if workarea access fails
     * @throws IOException
     *             if vpath access fails
     */
    public synchronized MessageResources getMessages(CSClient client, String branch, Locale locale, String name)
            throws CSException, IOException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("branch[" + branch + "] locale[" + locale + "] name[" + name + "]");
        }
        // lookup the bundle branch cache
        BranchBundle bb = mBranches.get(branch);
        // Entries are created before any file is found, so a lookup that finds nothing still
        // leaves an empty branch and bundle in the cache.
        if (bb == null) {
            bb = new BranchBundle(branch);
            mBranches.put(branch, bb);
        }
        // lookup the messages bundle
        MessageBundle mb = bb.getBundle(name);
        if (mb == null) {
            mb = new MessageBundle(name);
            bb.addBundle(mb);
        }

        Messages m = null;
        String path = null;
        CSSimpleFile file = null;
        Locale l = locale;
        // Example: branch "/b", name "app.labels" and locale fr_CA try
        // "/b/templatedata/LiveSite/i18n/data/app/labels_fr_CA.xml", then "labels_fr.xml", then
        // "labels.xml" in that directory.
        String basepath = branch + DATA_ROOT + name.replaceAll("\\.", "/");
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("basepath[" + basepath + "]");
        }
        // try the full language and country
        if ((locale.getCountry() != null) && (locale.getCountry().length() == 2)) {
            path = basepath + "_" + locale.getLanguage() + "_" + locale.getCountry() + mExtension;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("trying path[" + path + "]");
            }
            m = mb.getMessages(l);
            // The file is looked up even on a cache hit, so its revision can be compared below.
            file = getFile(client, path);
        }
        // try the language
        if ((m == null) && (file == null)) {
            path = basepath + "_" + locale.getLanguage() + mExtension;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("trying path[" + path + "]");
            }
            l = new Locale(l.getLanguage());
            m = mb.getMessages(l);
            file = getFile(client, path);
        }
        // load the messages
        if ((m == null) && (file != null)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("miss loading locale[" + l + "] path[" + path + "]");
            }
            m = new Messages(l, path, file.getRevisionNumber(), file.getInputStream(true));
            mb.addMessages(m);
        }
        // try the default
        if ((m == null) || (file == null)) {
            path = basepath + mExtension;
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("trying path[" + path + "]");
            }
            // A null locale makes addMessages store the result as the bundle default.
            l = null;
            m = mb.getDefault();
            file = getFile(client, path);
            // load the default
            if ((m == null) && (file != null)) {
                m = new Messages(l, path, file.getRevisionNumber(), file.getInputStream(true));
                mb.addMessages(m);
            }
        }
        // check for cache expiry
        if ((m != null) && (file != null) && (m.getRevision() != file.getRevisionNumber())) {
            m = null;
            // we need to update the messages
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("messages out of date for " + path);
            }
            m = new Messages(l, path, file.getRevisionNumber(), file.getInputStream(true));
            mb.addMessages(m);
        } else if ((m != null) && mLogger.isDebugEnabled()) {
            mLogger.debug("hit path[" + path + "] messages[" + m + "]");
        }
        // return the messages
        return m;
    }

    /**
     * Look up the vpath and return it if it is a simple file.
     * 
     * @param client
     *            the client to access the workareas
     * @param path
     *            the vpath
     * @return the file, or null if it does not exist or is not a simple file
     * @throws CSException
     *             if workarea access fails
     */
    private CSSimpleFile getFile(CSClient client, String path) throws CSException {
        CSSimpleFile f = null;
        CSNode n = client.getRoot().lookupByVPath(new CSVPath(path));
        // Only kind 1 is accepted. Any other kind found at the path is logged and treated as
        // missing.
        if ((n != null) && (n.getKind() == 1)) {
            f = (CSSimpleFile) n;
        } else if (n != null) {
            mLogger.warn(path + " is not a simple file");
        }
        return f;
    }

    /**
     * Clear the message caches for ALL branches and bundles. Any messages will
     * be reloaded from TeamSite on their next access.
     */
    public synchronized void clear() {
        // Synchronized, like getMessages. Every bundle is reloaded from TeamSite on its next
        // request.
        mBranches.clear();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this);
        for (BranchBundle bb : mBranches.values()) {
            tsb.append(bb.toString());
        }
        return tsb.toString();
    }

}
