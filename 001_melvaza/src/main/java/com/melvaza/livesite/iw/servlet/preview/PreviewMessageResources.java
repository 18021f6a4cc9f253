/*
 * Gives locale-specific preview error messages from a fixed resource bundle, with the lookup done
 * by the RuntimeMessageResources superclass. The constants are the message keys used for page
 * generation failures and for invalid preview page XML.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.livesite.runtime.impl.RuntimeMessageResources;

import java.util.Locale;
import java.util.MissingResourceException;

public class PreviewMessageResources extends RuntimeMessageResources
{
    /**
     * Base name of the bundle, resolved for the requested locale.
     */
    public static final String PREVIEW_PROPERTIES = "i18n.melvaza.livesite.preview.common";
    
    /* Generator exceptions */
    public static final String ERROR_GENERATOR_TITLE = "error.generator.title";
    public static final String ERROR_GENERATOR_PAGE_TYPE_INCOMPATIBLE_DESCRIPTION = "error.generator.pageTypeIncompatible.description";
    public static final String ERROR_GENERATOR_PAGE_TYPE_INCOMPATIBLE = "error.generator.pageTypeIncompatible";
    public static final String ERROR_GENERATOR_SEED_DESCRIPTION = "error.generator.seed.description";
    public static final String ERROR_GENERATOR_SEED = "error.generator.seed";
    public static final String ERROR_GENERATOR_LOGIN_NOTSET_DESCRIPTION = "error.generator.login.notset.description";
    public static final String ERROR_GENERATOR_LOGIN_NOTSET = "error.generator.login.notset";
    public static final String ERROR_GENERATOR_UNHANDLED = "error.generator.unhandled";
    
    /* Preview page errors */
    public static final String ERROR_PREVIEWPAGE_INVALID_XML= "error.previewpage.invalidXml";
    
    public PreviewMessageResources(final Locale locale)
    {
        // Delegates to the protected constructor with the fixed bundle name.
        this(PREVIEW_PROPERTIES, locale);
    }

    /**
     * Lets a subclass use a different bundle; the declared MissingResourceException means a bundle
     * that cannot be found fails at construction.
     */
    protected PreviewMessageResources(String resourceBundleName, Locale locale)
            throws MissingResourceException
    {
        super(resourceBundleName, locale);
    }

}
