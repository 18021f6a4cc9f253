/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.tools.dependency;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/**
 * Stamps a file with the version of the association (dependency) format its associations were
 * written in: attribute TeamSite/Assets/AssociationVersion.
 */
public class AssociationVersion
{
    public static final String EA_NAME = "TeamSite/Assets/AssociationVersion";

    /** The format this stand-in writes. */
    public static final String CURRENT = "1";

    private static final AssociationVersion INSTANCE = new AssociationVersion();

    public static AssociationVersion getInstance()
    {
        return INSTANCE;
    }

    /**
     * The file's stamp, or null when it has none (associations of the old format or none).
     */
    public static String getAssociationVersion(CSSimpleFile file) throws CSException
    {
        CSExtendedAttribute ea = file.getExtendedAttribute(EA_NAME);
        return (ea == null) ? null : ea.getValue();
    }

    public void setAssociationVersion(CSSimpleFile file) throws CSException
    {
        file.setExtendedAttributes(new CSExtendedAttribute[] { new CSExtendedAttribute(EA_NAME, CURRENT) });
    }
}
