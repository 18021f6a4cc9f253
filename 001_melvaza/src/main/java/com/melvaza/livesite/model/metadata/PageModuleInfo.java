package com.melvaza.livesite.model.metadata;

import java.io.Serializable;

/**
 * Ties a page's module to its resolved base module, so PageInfo can tell whether the page needs a
 * module update.
 */
public class PageModuleInfo implements Serializable {

    private static final long serialVersionUID = -9018336674073326495L;
    
    protected String vPath = "";   
    /**
     * Stays -1 until set. It is compared against the base module's version.
     */
    protected long version = -1;
    protected String name = "";
    protected PageInfo page = null;
    protected String baseVersionVPath = null;
    
    private BaseModuleInfo baseModule;
    
    /**
     * Get this page module vpath.
     * 
     * @return The vpath.
     */
	public String getVPath() {
		return vPath;
	}
	
    /**
     * Set this page module vpath.
     * 
     * @param vPath The vpath.
     */
	public void setVPath(String vPath) {
		this.vPath = vPath;
	}
	
    /**
     * Get this page module version.
     * 
     * @return The version.
     */
	public long getVersion() {
		return version;
	}
	
    /**
     * Set this page module version.
     * 
     * @param version The version.
     */
	public void setVersion(long version) {
		this.version = version;
	}
	
    /**
     * Get this page module name.
     * 
     * @return The name.
     */
	public String getName() {
		return name;
	}
	
    /**
     * Set this page module name.
     * 
     * @param name The name.
     */
	public void setName(String name) {
		this.name = name;
	}
	
    /**
     * Get the aggregating page.
     * 
     * @return The aggregating page.
     */
	public PageInfo getPage() {
		return page;
	}
	
    /**
     * Set the aggregating page.
     * 
     * @param page The aggregating page.
     */
	public void setPage(PageInfo page) {
		this.page = page;
	}
	
    /**
     * Get the base version content item vpath without version information.
     * (Note: the base module may have been renamed or moved.)
     * 
     * @return The vpath.
     */
	public String getBaseVersionVPath() {
		return baseVersionVPath;
	}
	
    /**
     * Set the base version content item vpath without version information.
     * (Note: the base module may have been renamed or moved.)
     * 
     * @param baseVersionVPath The vpath.
     */
	public void setBaseVersionVPath(String baseVersionVPath) {
		this.baseVersionVPath = baseVersionVPath;
	}
	
    /**
     * Get the base module (resolved info).
     * 
     * @return The base module.
     */
	public BaseModuleInfo getBaseModule() {
		return baseModule;
	}
	
    /**
     * Set the base module (resolved info).
     * 
     * @param baseModuleInfo The base module.
     */
	public void setBaseModule(BaseModuleInfo baseModuleInfo) {
		this.baseModule = baseModuleInfo;
	}
	
    /**
     * Determine if this page module needs to be updated.
     * 
     * It may need updating if:
     * <bl>
     * <li>The base content item has been deleted</li>
     * <li>The version is different</li>
     * <li>The base content item has been renamed or moved</li>
     * </bl>
     * 
     * @return True if it needs to be updated.
     */
    public boolean isNeedingUpdate()
    {
        // With no resolved base module this is always false. Once one is set, deletion, a version
        // mismatch or a move each forces an update.
        return baseModule != null && 
            (isBaseDeleted() ||
            (getVersion() != baseModule.getVersion() ||
            isBaseMovedOrRenamed())); 
    }
    
    /**
     * Determine if the base module has been deleted.
     * @return True if the base module has been deleted.
     */
    public boolean isBaseDeleted()
    {
        return baseModule != null && baseModule.isDeleted();
    }

    /**
     * Determine if the base module has been moved or renamed.
     * @return True if the base module has been moved or renamed.
     */
    public boolean isBaseMovedOrRenamed()
    {
        // The moved flag alone is not enough; the vpaths must also differ. vPath must not be null
        // here.
        return (baseModule != null && baseModule.isMoved() &&
                !getVPath().equals(baseModule.getVPath()));
    }

}
