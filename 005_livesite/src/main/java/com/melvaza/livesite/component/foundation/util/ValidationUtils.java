package com.melvaza.livesite.component.foundation.util;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Checks of submitted form values.
 */
public final class ValidationUtils {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");

    private ValidationUtils() {
    }

    /**
     * @return true if the value has a character other than whitespace
     */
    public static boolean isNotBlank(String value) {
        return StringUtils.isNotBlank(value);
    }

    /**
     * @return true if the value looks like name@domain.tld
     */
    public static boolean isEmail(String value) {
        return null != value && EMAIL.matcher(value.trim()).matches();
    }

    /**
     * @return true if the value is one or more digits
     */
    public static boolean isNumeric(String value) {
        return StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value);
    }
}
