package com.melvaza.livesite.runtime;

import com.melvaza.livesite.runtime.model.SiteMap;

import org.dom4j.Document;

/**
 * The data access layer for LiveSite. Takes in ids from the request and handles the interaction with the document and
 * site model (Spring components).
 */

public interface LiveSiteDal
{
    /**
     * Gets the site map associated.
     * 
     * @param pPageId The page id.
     * @return The corresponding site map if it exists.
     */
    public abstract SiteMap getSiteMap(final String pPageId);

    /**
     * Gets the site mapping for the context path.
     * 
     * @return The corresponding site map.
     */
    public abstract SiteMap getSiteMap();

    /**
     * Reads an XML file from the URL.
     * 
     * @param pFileName The name of the file to read.
     * @return The corresponding document, or null.
     */
    public abstract Document readXmlFile(final String pFileName);

    /**
     * Reads an XML file from the URL.
     * 
     * @param pFileName The name of the file to read.
     * @param pRelativePath The relative path from which to read.
     * @return The corresponding document, or null.
     */
    public abstract Document readXmlFile(final String pFileName, final String pRelativePath);

    /**
     * Writes an XML file.
     * 
     * @param pDoc The DOM XML document to write.
     * @param pFileName The name of the file to write.
     */
    public abstract void writeXmlFile(final Document pDoc, final String pFileName);

    /**
     * Writes XML from the standard path.
     * 
     * @param pDoc The DOM XML document to write.
     * @param pRelativePath The relative path to which to write.
     * @param pFileName The name of the file to write.
     */
    public abstract void writeXmlFile(final Document pDoc, final String pRelativePath, final String pFileName);
}
