/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.ea;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/**
 * Extended attribute helpers.
 */
public class EAUtils
{
    /**
     * The value of the attribute, or null when the file has none.
     */
    public static String getEA(CSSimpleFile file, String name) throws CSException
    {
        CSExtendedAttribute ea = file.getExtendedAttribute(name);
        return (ea == null) ? null : ea.getValue();
    }
}
