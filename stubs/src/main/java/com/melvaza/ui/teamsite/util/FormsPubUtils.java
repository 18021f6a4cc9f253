/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/**
 * Data capture (forms) helpers: a DCR is a file with a TeamSite/Templating/DCR/Type attribute
 * ("category/type"); a form is valid when that type has its datacapture.cfg in the area.
 */
public class FormsPubUtils
{
    public static final String DCR_TYPE = "TeamSite/Templating/DCR/Type";

    public static boolean isFileDCR(CSSimpleFile file) throws CSException
    {
        CSExtendedAttribute type = file.getExtendedAttribute(DCR_TYPE);
        return type != null && type.getValue() != null && type.getValue().length() > 0;
    }

    public static boolean isValidForm(CSFile file) throws CSException
    {
        if (!(file instanceof CSSimpleFile) || !isFileDCR((CSSimpleFile) file))
        {
            return false;
        }
        String type = ((CSSimpleFile) file).getExtendedAttribute(DCR_TYPE).getValue();
        return file.getArea().getFile(new com.melvaza.cssdk.filesys.CSAreaRelativePath(
            "templatedata/" + type + "/datacapture.cfg")) != null;
    }
}
