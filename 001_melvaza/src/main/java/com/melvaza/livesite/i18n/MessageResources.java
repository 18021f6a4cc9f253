package com.melvaza.livesite.i18n;

/**
 * MessageResources provides a compatible common interface for getting
 * internationalized messages for a given locale.
 *  
 */
public interface MessageResources {

    /**
     * Returns a message base on the supplied property name.
     * 
     * @param name the property name to lookup
     * @return the message or null if not found
     */
    public String getMessage(String name);

    /**
     * Returns a message with replace tokens based on the supplied property name.
     * 
     * @param name the property name to lookup
     * @param params the replace tokens
     * @return the message or null if not found
     */
    public String getMessage(String name, String... params);

    /**
     * Returns a message base on the supplied property name or the default message if not
     * found.
     * 
     * @param name the property name to lookup
     * @param def the default message
     * @return the message or the default message if not found
     */    
    public String getMessage(String name, String def);
    
}
