package com.melvaza.livesite.model;

/**
 * This interface is used to identify Objects which use a String as an ID.
 */
public interface StringIDObject
{
    /**
     * Get the String ID of the object.
     */
    String getId();

    /**
     * Set the String ID of the object.
     * @param id The String ID to set.
     */
    void setId( String id );
}
