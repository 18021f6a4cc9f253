package com.melvaza.livesite.model.util;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.StringIDObject;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Helper for reIDing wcm file objects. To help ensure unique ID's, we sometimes apply a new ID
 *  to a file object (i.e. content, pages, components, etc.).
 *  This class helps ensure the same ID is used throughout
 *  the application when an ID needs to be regenerated. Mostly just a way to call the other
 *  reId methods in the model and remember them.
 *  
 *  Instances of this class should be short-lived, generally used for a single action
 *  that requires ids be unique (such as a copy operation).
 */
public class ReIdHelper {
    
    protected Log mLogger = LogFactory.getLog(getClass());
    
    /**
     * Maps each old ID to the first new ID assigned to it. Every later request for the same old ID
     * gets that same value, so all references to one object end up with one consistent new ID.
     */
    protected final Map<String, String> mNewIds;
    
    public ReIdHelper() {
        this.mNewIds = new HashMap<String, String>();
    }
    
    /**
     *  Assign a new ID to the file provided, depending on type.
     * @param fileVpath
     * @param lsContext
     */
    public void reIdFile(String fileVpath, LiveSiteContextService lsContext) {
        // Only the first matching file type is re-ID'd. A vpath that matches no type is left
        // unchanged, and no error is raised.
        if (VPathHelper.getInstance().isPage(fileVpath)) {
            
            // Pages are only re-ID'd when their owning site exists.
            String siteVpath = VPathHelper.getInstance().getSiteVPath(fileVpath);
            BusinessSite bizSite = lsContext.getBusinessSite();
            if (bizSite.siteExists(siteVpath)) { 
               Site site = lsContext.getBusinessSite().getSite(siteVpath);
               // A page whose site vpath does not resolve to an existing site is skipped, and no
               // error is raised.
               lsContext.getBusinessPage().reIdPage(fileVpath, site, this);
            }
        } else if (VPathHelper.getInstance().isTemplate(fileVpath)) {
            // get the current site of the template
            Site site = lsContext.getBusinessSite().getCurrentSite(fileVpath);
            lsContext.getBusinessPage().reIdTemplate(fileVpath, site, this);
        } else if (VPathHelper.getInstance().isComponent(fileVpath)) {
            lsContext.getBusinessComponent().reIdComponent(fileVpath, this);
        } else if (VPathHelper.getInstance().isSiteFile(fileVpath)) {
            lsContext.getBusinessSite().reIdSite(fileVpath, this);
        } else if (VPathHelper.getInstance().isSiteMapFile(fileVpath)) {
            lsContext.getBusinessSiteMap().reIdSiteMap(fileVpath, this);
        } else if (VPathHelper.getInstance().isTaxonomyFile(fileVpath)) {
            lsContext.getBusinessTaxonomy().reIdTaxonomy(fileVpath, this);
        }
    }

    /**
     *  Reset ID's for the files represented by the virtual paths of the collection provided.
     *  No ordering is provided, assumed there is no dependency relationship. If this is not
     *  the case, calling reIdFile() individually is recommended. If any of the exceptions are thrown,
     *  the first exception will be rethrown after attempting to re-id all other files.
     * @param vpaths
     * @param lsContext
     */
    public void reIdFiles(Collection<CSVPath> vpaths, LiveSiteContextService lsContext) {
        // A failure does not stop the loop. Only the first exception is rethrown, after every path
        // has been tried. Later failures are only logged.
        RuntimeException e = null;

        for (CSVPath vpath : vpaths) {
            try {
                this.reIdFile(vpath.toString(), lsContext);
            } catch (RuntimeException e1) {
                mLogger.error("Error assigning new ID to file: " + vpath, e1);
                
                // save first exception to rethrow later
                if (e == null)
                    e = e1;
            }            
        }
        
        if (e != null) {
            throw e;
        }
    }
    
    /**
     *  Apply the new ID to the object provided, consistently with the ID handling by this class.
     *  This should be the only way the id is set on the object provided.
     * @param object
     * @param newId
     */
    public void applyNewId(StringIDObject object, String newId) {
        // If oldId already has an assigned ID, that ID is set, not newId. For example,
        // rememberNewId("a", "x") followed by applyNewId(obj with id "a", "y") sets "x".
        newId = this.rememberNewId(object.getId(), newId);
        object.setId(newId);
    }
    
    /**
     *  Remember that the old ID provided has been assigned the newId provided, unless
     *  it already has an assigned ID.
     * @param oldId
     * @param newId
     * @return the ID assigned to oldId
     */
    public String rememberNewId(String oldId, String newId) {
        String assignedId = getNewId(oldId);
        // A null newId is stored but reads back as null here, so a later call for the same oldId
        // can replace it.
        if (assignedId == null) {
            mNewIds.put(oldId, newId);
            return newId;
        }
        return assignedId;
    }

    /**
     *  Get the ID that has already been assigned to the oldId, null if none has yet been assigned.
     * @param oldId
     * @return
     */
    public String getNewId(String oldId) {
        return mNewIds.get(oldId);
    }
    
    
}
