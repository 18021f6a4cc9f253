package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.livesite.iw.servlet.preview.seed.PreviewRequest;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserSession;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to save / restore the state of the objects in the request context required to do the render.
 *
 */
public class PaletteState implements Serializable
    {
        private static final long serialVersionUID = 1L;
        
        /** time this palette was created */
        protected final long mCreateTime = System.currentTimeMillis();
        
        /** page which is composed by this palette */
        protected PreviewPage mPage;
        
        /** palette scope data */
        protected Map<String, Object> mPageScopeData = new HashMap<String, Object>();
        
        /** request attributes */
        protected Map<String, Object> mAttributes = new HashMap<String, Object>();
        /** user session */
        protected BaseUserSession mUserSession;
        
        
	    /** Currently, keeping track of an artificial "reference count" */
		protected int mReferenceCount = 0;
        
        /**
         * Captures the objects needed to render from the request context. The request-context
         * attribute is dropped from the saved attributes, so updateRequestContext installs them
         * without it.
         */
        public void init(PreviewRequestContext context)
        {
	            mPage = (PreviewPage)context.getPage();
	            mUserSession = (BaseUserSession)context.getSession();
	            mPageScopeData = context.getPageScopeData();
	            mAttributes = ((PreviewRequest)context.getRequest()).getAttributes();
	            if ( mAttributes.containsKey( "runtime.RequestContext" )){
	            	mAttributes.remove("runtime.RequestContext");
	            }
        }
        
        /**
         * Reverses init, so init must have run first: mPage is dereferenced for its layout config.
         * The page name comes from the target context's seed, not from saved state.
         */
        public void updateRequestContext(PreviewRequestContext context)
        {
        	context.setSession(mUserSession);
        	context.setPageScopeData(mPageScopeData);
        	((PreviewRequest)context.getRequest()).setAttributes(mAttributes);
        	context.setPage(mPage);
        	context.setPageName(VPathHelper.getInstance().getPageName(context.getSeed().getVPath()));        	
        	context.setPageLayoutConfig(mPage.getPageLayoutConfigInfo());
        }
        
        public boolean initialized()
        {
        		return mPage != null;
        }
        
        public PreviewPage getPage() {
		return mPage;
	}

	public BaseUserSession getUserSession() {
		return mUserSession;
	}

	public Map<String, Object> getPageScopeData() {
		return mPageScopeData;
	}

	public Map<String, Object> getAttributes() {
		return mAttributes;
	}

	/**
	 * Fetches the reference count for this palette.
	 */
	public synchronized int getReferenceCount()
		{
			return mReferenceCount;
		}
	
	  /**
     * Increase the reference count by one.
     */
    public synchronized void incrementReferenc()
	    {
	        // Synchronized along with canPurge, so the purge test always sees the current count.
	        mReferenceCount++;
	    }
    
    public synchronized boolean canPurge()
    {
    		// Purgeable once the count equals the page's component count, or once more than 30000
    		// ms (30 s) have passed since creation. For example, a page with 4 components can go
    		// after exactly 4 increments. A count past that size waits for the timeout.
    		return mReferenceCount == mPage.getComponents().size() || (System.currentTimeMillis() - mCreateTime) > 30000;
    }
}
