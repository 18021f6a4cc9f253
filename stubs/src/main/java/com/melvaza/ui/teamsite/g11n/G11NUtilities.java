/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.ui.base.i18n.LocaleBean;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.ea.Localizable;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Globalization helpers. A file's globalization lives in its attributes: G11N/Locale,
 * G11N/Localizable ("true"/"false") and G11N/TranslationStatus (empty on the master file).
 */
public class G11NUtilities
{
    public static final String EA_LOCALE = "G11N/Locale";
    public static final String EA_LOCALIZABLE = "G11N/Localizable";
    public static final String EA_TRANSLATION_STATUS = "G11N/TranslationStatus";

    public static String getDisplayNameForLocale(Locale locale, Locale displayLocale)
    {
        return locale.getDisplayName(displayLocale);
    }

    /**
     * The attributes of a new rendition in that locale: localizable, translation needed.
     */
    public static CSExtendedAttribute[] getEAsForNewlyRenditionedFiles(Locale locale)
    {
        return new CSExtendedAttribute[] { new CSExtendedAttribute(EA_LOCALE, locale.toString()),
            new CSExtendedAttribute(EA_LOCALIZABLE, Localizable.TRUE.toString()),
            new CSExtendedAttribute(EA_TRANSLATION_STATUS, TranslationStatus.TRANSLATION_NEEDED.name()) };
    }

    /**
     * {"success":false,"error":message}
     */
    public static String getErrorJson(String message)
    {
        return new JSONObject().put("success", false).put("error", message).toString();
    }

    public static Locale getLocaleFromString(String s)
    {
        return (s == null || s.length() == 0) ? null : LocaleBean.stringToLocale(s);
    }

    public static boolean isFileLocalizable(CSSimpleFile file) throws CSException
    {
        CSExtendedAttribute ea = file.getExtendedAttribute(EA_LOCALIZABLE);
        return ea != null && Localizable.TRUE.toString().equalsIgnoreCase(ea.getValue());
    }

    /**
     * True when the file is in the master locale of its branch (a localizable file without a
     * translation status, or one whose locale is the branch's master locale).
     */
    public static boolean isFileOfMasterLocale(CSClient client, CSSimpleFile file) throws CSException
    {
        CSExtendedAttribute status = file.getExtendedAttribute(EA_TRANSLATION_STATUS);
        if (isFileLocalizable(file) && status != null && (status.getValue() == null || status.getValue().length() == 0))
        {
            return true;
        }
        CSExtendedAttribute locale = file.getExtendedAttribute(EA_LOCALE);
        if (locale == null || locale.getValue() == null)
        {
            return false;
        }
        try
        {
            CSBranch branch = client.getBranch(file.getVPath().getBranch(), false);
            Locale master = (branch == null) ? null : BranchConfigProviderFactory.getProvider().getMasterLocale(client, branch);
            return master != null && master.equals(getLocaleFromString(locale.getValue()));
        }
        catch (BranchConfigException e)
        {
            throw new CSException(e);
        }
    }
}
