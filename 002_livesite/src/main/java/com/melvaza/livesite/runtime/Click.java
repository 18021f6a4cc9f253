package com.melvaza.livesite.runtime;

/**
 * An object that tracks a click through a hyperlink.
 *
 */
public interface Click {
    /** An external referer. */
    int URL_TYPE_EXTERNAL_REFERER = 1;

    /** An internal referer (i.e. on our site). */
    int URL_TYPE_INTERNAL = 2;
    
    /** 
     * Returns the URL of the click.
     * @return The URL. */
    public String getUrl();

    /**  Returns the URL type. @return The type */
    public int getUrlType();
    
    /** isInternalUrl determines if this is a link within the existing domain
     * @return bool
     **/
    public boolean isInternalUrl();  
    
    /** isExternalReferer determines if this is a link to outside of domain
     * @return bool
     * */
    public boolean isExternalReferer(); 
    
}
