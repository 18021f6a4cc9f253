package com.melvaza.livesite.common.util;

import org.dom4j.Element;

/**
 * Static methods for use by Generator implementations.
 */
public final class GeneratorUtils
{
    /** Element name for an option */
    public static final String OPTION = "Option";

    /** Element name for an option display value */
    public static final String OPTION_DISPLAY = "Display";

    /** Element name for an option value */
    public static final String OPTION_VALUE = "Value";

    private GeneratorUtils()
    {
        // do not create instances
    }

    /**
     * Adds the specified option to the base.
     * @param optionsBase the base element to which to add the option.
     * @param display <code>String</code> to use for the option Display.
     * @param value <code>String</code> to use for the option Value.
     * @return the added option <code>Element</code>.
     */
    public static Element addOption(final Element optionsBase,
                                    final String display,
                                    final String value)
    {
        final Element option = optionsBase.addElement(GeneratorUtils.OPTION);
        option.addElement(GeneratorUtils.OPTION_DISPLAY).addText(display);
        option.addElement(GeneratorUtils.OPTION_VALUE).addText(value);
        return option;
    }
}
