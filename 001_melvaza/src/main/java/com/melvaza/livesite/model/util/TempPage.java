/*
 * Keeps a page as XML together with the site vpath, owner, version, parameters, checksum and
 * action needed to rebuild it. Both setPage forms store the XML first and then call
 * updateTempPage, which takes the checksum from that stored XML, so the order matters. getPage and
 * the preview methods turn the XML back into page objects. A current/max snapshot pair and an
 * action stack track undo/redo position, and each change is copied into mSnapshotData under fixed
 * keys; undo and redo move only these counters and never touch the XML.
 */
package com.melvaza.livesite.model.util;

import com.melvaza.livesite.common.security.Checksum;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TempPage stores page objects in a temporary, converted (XML) format, together
 * with the page's site, owner, version, parameters, checksum and action.
 * It also tracks undo/redo snapshot state for the page.
 */
public class TempPage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Serialized with the rest of the temporary page state; getPage and the preview methods read
     * it directly.
     */
    private String mPageXML;
    /**
     * Initialised so that an instance built with the protected no-argument constructor has
     * non-null parameters; updateTempPage replaces it with whatever page.getParameters() returns.
     */
    private ParameterHash mParams = new ParameterHash();

    private String mSiteVpath;
    private String mOwner;
    private long mVersion;
    private String mChecksum;
    private String mAction;
    
    protected OptimostContext mOptimostContext;
    /**
     * Final list with initial capacity 1; the getter returns this same list, so callers add and
     * remove experiments through it.
     */
    protected final List<Experiment> mOptimostExperiments = new ArrayList<Experiment>(1);
    protected Experiment mViewCreativesTempExperiment = null;
    
    /**
     * mCurSnapshot is the position being shown; mMaxSnapshot is reset to it on every
     * incrementSnapshot, so after undos a new snapshot lowers the maximum.
     */
    protected int mCurSnapshot = 0;
    protected int mMaxSnapshot = 0;
    
    protected List<String> mSnapshotStack = new ArrayList<String>();
    /**
     * Raw map holding the keys curSnapshot, maxSnapshot, snapshotStack, fromSnapshot and
     * toSnapshot; a key appears only after its setter has run once.
     */
    protected Map mSnapshotData = new HashMap();
    
    protected TempPage() {}
    
    public TempPage(Page page) {
        setPage(page);
    }

    public TempPage(Page page, String pageXML) {
        setPage(page, pageXML);
    }
    
    public void setPage(Page page) {
        this.mPageXML = PageConverter.convertPageToXML(page);
        updateTempPage(page);
    }
    
    public void setPage(Page page, String pageXML) {
    	this.mPageXML = pageXML;
    	updateTempPage(page);
    }

    
    protected void updateTempPage(Page page){
    	this.mSiteVpath = page.getSiteVPath();
        this.mOwner = page.getOwner();
        this.mVersion = page.getVersion();
        this.mParams = page.getParameters();
        // Reads mPageXML, so the XML must be assigned before this method is called.
        this.mChecksum = Checksum.getChecksum(this.mPageXML);
        this.mAction = page.getAction();
    }
    
    
    public String getPageXML() {
        return this.mPageXML;
    }
    
    /**
     * Each call parses a fresh Page; the name is taken from the vPath argument rather than stored.
     */
    public Page getPage(String vPath) {
        //Convert XML back to page
        Page p = PageConverter.convertXMLToPage(this.mPageXML);
        p.setSiteVPath(this.mSiteVpath);
        p.setVPath(vPath);
        p.setOwner(this.mOwner);
        p.setVersion(this.mVersion);
        p.setName(VPathHelper.getInstance().getName(vPath));
        p.setParameters(this.mParams);
        p.setChecksum(this.mChecksum);
        return p;
    }

    public String getSiteVpath() {
        return this.mSiteVpath;
    }

    public ParameterHash getParameters() {
        return this.mParams;
    }

    public PreviewPage getPreviewPage(String vPath, PreviewRequestContext context) {
        return PageConverter.convertXMLToPreviewPage(context, mPageXML, vPath);
    }
    
    public PreviewPage getPalettePreviewPage(String vPath, PreviewRequestContext context) {
        return PageConverter.convertXMLToEmptyPreviewPage(context, mPageXML, vPath);
    }

    public OptimostContext getOptimostContext() {
        return mOptimostContext;
    }

    public void setOptimostContext(OptimostContext optimostContext) {
        mOptimostContext = optimostContext;
    }

    public List<Experiment> getOptimostExperiments() {
        return mOptimostExperiments;
    }
    
    
    public Experiment getViewCreativesTempExperiment() {
		return mViewCreativesTempExperiment;
	}

	public void setViewCreativesTempExperiment(
			Experiment viewCreativesTempExperiment) {
		this.mViewCreativesTempExperiment = viewCreativesTempExperiment;
	}
	
	public int getCurSnapshot() {
        return this.mCurSnapshot;
    }
    
    public void setCurSnapshot(int curSnapshot) {
        this.mCurSnapshot = curSnapshot;
        this.mSnapshotData.put("curSnapshot", this.mCurSnapshot);
    }
    
    public int getMaxSnapshot() {
        return mMaxSnapshot;
    }
    
    protected void setMaxSnapshot(int maxSnapshot) {
        this.mMaxSnapshot = maxSnapshot;
        this.mSnapshotData.put("maxSnapshot", this.mMaxSnapshot);
    }
    
    public void incrementSnapshot() {
        // Pre-increments the counter, so a current value of 2 becomes 3, and the max and stack
        // then follow that new value.
        this.setCurSnapshot(++mCurSnapshot);
        this.setMaxSnapshot(mCurSnapshot);
        this.addToSnapshotStack(mAction);
    }
    
    public void addToSnapshotStack(String action) {
        List<String> snapshotStackOrig = mSnapshotStack;
        this.mSnapshotStack = new ArrayList<String>();
        // Keeps only the first mCurSnapshot-1 entries, dropping redo history. Example: with stack
        // [a,b,c], after undos to 1, incrementSnapshot sets 2, copies [a] and appends the action,
        // giving [a,action]. The old stack must hold at least mCurSnapshot-1 entries.
        for (int i = 0; i < mCurSnapshot-1; i++) {
            this.mSnapshotStack.add(snapshotStackOrig.get(i));
        }
        //add the current snapshot
        if (action == null || "".equals(action)) {
            // A null or empty action is recorded as "unknown".
            this.mSnapshotStack.add("unknown");
        } else {
            this.mSnapshotStack.add(action);
        }
        // The map receives the new list; the previous list object is left as it was.
        this.mSnapshotData.put("snapshotStack", this.mSnapshotStack);
    }
    
    public String getAction() {
        return this.mAction;
    }
    
    public Map getSnapshotData() {
        return this.mSnapshotData;
    }
    
    public void undo() {
        //Shift page back to previous snapshot
        this.setFromSnapshot(getCurSnapshot());
        // The counter is decremented without being compared to zero, so callers decide whether
        // undo is allowed.
        this.setToSnapshot(getCurSnapshot()-1);
        this.setCurSnapshot(getCurSnapshot()-1);
    }
    
    
    public void redo() {
        //Shift page forward to next snapshot
        this.setFromSnapshot(getCurSnapshot());
        this.setToSnapshot(getCurSnapshot()+1);
        // The counter is incremented without being compared to mMaxSnapshot, so callers decide
        // whether redo is allowed.
        this.setCurSnapshot(getCurSnapshot()+1);
    }
    
    protected void setFromSnapshot(int fromSnapshot) {
        this.mSnapshotData.put("fromSnapshot", fromSnapshot);
    }
    
    protected void setToSnapshot(int toSnapshot) {
        this.mSnapshotData.put("toSnapshot", toSnapshot);
    }
}
