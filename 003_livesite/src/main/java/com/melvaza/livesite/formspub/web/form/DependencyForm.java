package com.melvaza.livesite.formspub.web.form;

import com.melvaza.livesite.common.web.form.BaseForm;

/**
 * Carries the vpath of the file being edited and the URIs the user selected for it.
 */
public class DependencyForm extends BaseForm {

    /**
     * Version UID for this class.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Name of the file being edited.
     */
    private String  mFileVPath;
    
    /**
     * Selected URIs that will be added to metadata tag.
     */
    private String[] mDependentURIs;

    /**
     * Gets the string format vpath of the file being edited.
     * @return the vpath as a string.
     */
    public String getFileVPath() {
        return mFileVPath;
    }
    
    /**
     * Sets the string format vpath of the file being edited.
     * @param filename the vpath as a string.
     */
    public void setFileVPath(String filename)  {
        mFileVPath = filename;
    }
    
    /**
     * Retrieves the currently selected URIs.
     * @return the selected URIs.
     */
    public String[] getDependentURIs() {
        // Null until setDependentURIs is called.
        return mDependentURIs;
    }
    
    /**
     * Sets the selected URIs.
     * @param uris the URIs as selected by the user.
     */
    public void setDependentURIs(String[] uris) {
        // The caller's array is stored as given, not copied.
        mDependentURIs = uris;
    }
}
