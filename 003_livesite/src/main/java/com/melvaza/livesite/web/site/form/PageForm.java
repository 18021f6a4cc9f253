/*
 * Backing form for a page, layered on the base vpath form. It binds the page name, node id, site
 * vpath, template vpaths, several boolean flags, the page width and a PageLayoutConfigInfo. The
 * name carries bean-validation constraints split between a required group and a pattern group.
 * reset returns every field to the value it is declared with, including the default width of 800
 * and a new PageLayoutConfigInfo.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.web.site.controller.ValidationConstraints;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * File : PageForm.java
 * Handle Page constoller form
 */
public class PageForm extends BaseVpathForm
{
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * hold the is-private flag.
     */
    private boolean mIsPrivate = false;

    
    /**
     * hold the from-visual-preview flag.
     */
    private boolean mFromVisualPreview = false;

    /**
     * hold the page name.
     */
    @Size(min=1, max=75, message = "Global.JavascriptError.required", groups = ValidationConstraints.RequiredConstraint.class)
    @Pattern(regexp = "^[a-zA-Z0-9\\u00A0-\\uFFFF\\-'\\(\\)_]+( ?[a-zA-Z0-9\\u00A0-\\uFFFF\\-'\\(\\)_])*$", message = "Global.JavascriptError.invalid", groups = ValidationConstraints.PatternConstraint.class)
    private String mName = "";

    /**
     * setIsTemplate true/false
     */
    private boolean mIsTemplate = false;

    /**
     * setbreakTemplateLinkage value
     */
    private boolean mBreakTemplateLinkage = false;
    
    /** Node Id of Page */
    private String mNodeId = "";
    
    /** VPath of site */
    private String mSiteVpath = "";

    /**
     * hold the Template Vpaths
     */
    private String[] mTemplateVpaths = new String[0];
    
    /** Flag for To indicate that Page Edit operation is not required */
    private boolean mSkipPageEdit = false;
    
    /** Flag for disale Associated site drop down */
    private boolean mSiteVpathFixed = false;
    
    /** Present the info of the pageLayoutConfig. */
    private PageLayoutConfigInfo mPageLayoutConfigInfo = new PageLayoutConfigInfo();
    
    /** Default page width */
    private long mPageWidth = 800L;
    
    /**
     * Default Constructor, does nothing.
     */
    public PageForm()
    {
        super();
    }
    
    
    public boolean getIsTemplate()
    {
        return mIsTemplate;
    }

    public void setIsTemplate(boolean isTemplate)
    {
        this.mIsTemplate = isTemplate;
    }

    /**
     * Stored as a long; 800 is both the initial value and the value reset restores.
     */
    public long getPageWidth()
    {
        return mPageWidth;
    }   

    public void setPageWidth(long pageWidth)
    {
        this.mPageWidth = pageWidth;
    }
    
    public String getName()
    {
        return mName;
    }

    /**
     * The name is checked by bean validation in two groups: Size (1 to 75 characters) under
     * RequiredConstraint and Pattern under PatternConstraint, so only the groups a caller
     * validates with apply. The pattern accepts runs of letters, digits, characters from U+00A0
     * upward, hyphens, apostrophes, parentheses and underscores, with single spaces between them.
     * "My Page (2)" passes. "My  Page", " Page" and "Page " fail, because each space must be
     * followed by an allowed character and the name must start with one. Failures report the
     * message keys given in the annotations.
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    public boolean getIsPrivate()
    {
        return mIsPrivate;
    }

    public void setIsPrivate(boolean isPrivate)
    {
        this.mIsPrivate = isPrivate;
    }
    
    public boolean getBreakTemplateLinkage()
    {
        return mBreakTemplateLinkage;
    }
    
    public void setBreakTemplateLinkage(boolean breakTemplateLinkage)
    {
        this.mBreakTemplateLinkage = breakTemplateLinkage;
    
    }

    public String[] getTemplateVpaths()
    {
        return mTemplateVpaths;
    }

    public void setTemplateVpaths(String[] vpaths)
    {
        // Stores the caller's array as given; a null array stays in place until reset puts back an
        // empty one.
        this.mTemplateVpaths = vpaths;
    }
    
    /**
     * Alias accessors for the template vpaths.
     */
    public String[] getVpaths()
    {
        // Reads and writes the same field as the templateVpaths accessors, so a request that binds
        // vpaths and one that binds templateVpaths fill the same array.
        return getTemplateVpaths();
    }
    
    public void setVpaths(String[] vpaths)
    {
        setTemplateVpaths(vpaths);
    }

    public boolean getFromVisualPreview() {
        return mFromVisualPreview;
    }
    
    public void setFromVisualPreview(boolean fromVisualPreview) {
        this.mFromVisualPreview = fromVisualPreview;
    }
 
    public String getSiteVpath()
    {
        return mSiteVpath;
    }

    public void setSiteVpath(String siteVpath)
    {
        this.mSiteVpath = siteVpath;
    }

	public String getNodeId()
	{
		return mNodeId;	
	}
	
	public void setNodeId(String nodeId)
	{
		this.mNodeId = nodeId;	
	}

    public boolean getSkipPageEdit()
    {
        return mSkipPageEdit;
    }


    public void setSkipPageEdit(boolean skipPageEdit)
    {
        this.mSkipPageEdit = skipPageEdit;
    }


    public boolean getSiteVpathFixed()
    {
        return mSiteVpathFixed;
    }


    public void setSiteVpathFixed(boolean siteVpathFixed)
    {
        this.mSiteVpathFixed = siteVpathFixed;
    }
	
	
	public PageLayoutConfigInfo getPageLayoutConfigInfo() {
		return mPageLayoutConfigInfo;
	}

	
	public void setPageLayoutConfigInfo(PageLayoutConfigInfo info) {
		this.mPageLayoutConfigInfo = info;
	}
    
    @Override
    public void reset(HttpServletRequest request)
    {
        // The base reset runs first, then every field here goes back to its declared value. The
        // layout info becomes a new object, so an instance handed out earlier keeps its state.
        super.reset(request);
        mName = "";
        mIsPrivate = false;
        mIsTemplate = false;
        mFromVisualPreview = false;
        mTemplateVpaths = new String[0];
        mNodeId = "";
        mSiteVpath = "";
        mBreakTemplateLinkage = false;
        mSkipPageEdit =false;
        mSiteVpathFixed =false;
        mPageLayoutConfigInfo = new PageLayoutConfigInfo();
        mPageWidth = 800L;
    }

    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.common.web.form.BaseVpathForm#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append("mName [" + mName + "]\n");
        buff.append("mIsPrivate [" + mIsPrivate + "]\n");
        buff.append("mIsTemplate [" + mIsTemplate + "]\n");
        buff.append("mFromVisualPreview [" + mFromVisualPreview + "]\n");
        // The array is wrapped with Arrays.asList so its elements print in brackets, for example
        // [/a, /b], instead of the array's identity text.
        buff.append("mTemplateVpaths [" + Arrays.asList(mTemplateVpaths) + "]\n");
        buff.append("mNodeId [" + mNodeId + "]\n");
        buff.append("mSiteVpath [" + mSiteVpath + "]\n");
        buff.append("mBreakTemplateLinkage [" + mBreakTemplateLinkage + "]\n");
        buff.append("mSkipPageEdit [" + mSkipPageEdit + "]\n");
        buff.append("mSiteVpathFixed [" + mSiteVpathFixed + "]\n");
        // This line relies on PageLayoutConfigInfo's own toString.
        buff.append("mPageLayoutConfigInfo [" + mPageLayoutConfigInfo + "]\n");
        return buff.toString();
    } 
}
