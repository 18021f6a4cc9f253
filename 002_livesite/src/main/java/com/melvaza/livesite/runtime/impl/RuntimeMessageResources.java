package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.text.GenericMessageResources;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * This class provides access to an i18n instance for the livesite.runtime package.
 *
 */
public class RuntimeMessageResources extends GenericMessageResources {
    /**
     * Base name of the message bundle; the superclass resolves it for the given locale.
     */
    public static final String COMMON_PROPERTIES = "i18n.melvaza.livesite.runtime.common";
    /**
     * Creates an instance of the <code>RuntimeMessageResources</code> class for the specified
     * locale.
     *
     * @param   locale  The locale for which the messages are to be resolved.
     */
    public RuntimeMessageResources(Locale locale) {
        // Always uses the common runtime bundle; subclasses pass a different base name through the
        // protected constructor.
        this(COMMON_PROPERTIES, locale);
    }

    /**
     * Creates an instance of the <code>RuntimeMessageResources</code> class for the specified
     * locale.
     *
     * @param   pMessageResources   The base name of the message resource file.
     * @param   locale              The locale for which the messages are to be resolved.
     *
     * @throws  MissingResourceException    The resource is missing.
     */
    protected RuntimeMessageResources(String pMessageResources, Locale locale)
    throws MissingResourceException {
        super(pMessageResources, locale);
    }
}
