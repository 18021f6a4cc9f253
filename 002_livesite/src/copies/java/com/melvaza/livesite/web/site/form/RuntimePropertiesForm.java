package com.melvaza.livesite.web.site.form;

/**
 * This is an interface for form element that are used on custom pages
 * in order to pass information to the server.
 * 
 */
public interface RuntimePropertiesForm
{
    /**
     * Every getter is keyed by a data field name, and the same name reads each value held for that
     * field.
     */
    String getDCRCategory( String datafieldName );

    String getDCRType( String datafieldName );

    String getProperty( String datafieldName );

    String getImageDescription( String datafieldName );

    String getFontStyle( String datafieldName );

    String getFontWeight( String datafieldName );

    String getFontSize( String datafieldName );

    String getFontColor( String datafieldName );

    String getFontFamily( String datafieldName );

}
