package com.melvaza.livesite.formspub.web.form;

/**
 * Callout form that adds a parent id, a category type id, and the lists of excluded and included
 * entries.
 */
public class CategoryCalloutForm extends CalloutForm {
    
    private static final long serialVersionUID = 1L;

    private String mParentId;
    private String mCategoryTypeId;
    /**
     * Both arrays start empty rather than null, so the getters return non-null until a setter is
     * given null.
     */
    private String[] mExclusions = new String[]{};
    private String[] mInclusions = new String[]{};
    
    /**
     * Default constructor.
     */
    public CategoryCalloutForm() {
        super();
    }
    
    /**
     * @return the parentId
     */
    public String getParentId() {
        return mParentId;
    }
    
    /**
     * @param parentId the parentId to set
     */
    public void setParentId(String parentId) {
        mParentId = parentId;
    }
    
    /**
     * @return the categoryTypeId
     */
    public String getCategoryTypeId() {
        return mCategoryTypeId;
    }
    
    /**
     * @param categoryTypeId the categoryTypeId to set
     */
    public void setCategoryTypeId(String categoryTypeId) {
        mCategoryTypeId = categoryTypeId;
    }
    
    /**
     * @return the exclusions
     */
    public String[] getExclusions() {
        return mExclusions;
    }
    
    /**
     * @param exclusions the exclusions to set
     */
    public void setExclusions(String[] exclusions) {
        // The caller's array is stored as given. Later changes to it show through the getter.
        mExclusions = exclusions;
    }

    /**
     * @return the inclusions
     */
    public String[] getInclusions() {
        return mInclusions;
    }

    /**
     * @param inclusions the inclusions to set
     */
    public void setInclusions(String[] inclusions) {
        mInclusions = inclusions;
    }



}
