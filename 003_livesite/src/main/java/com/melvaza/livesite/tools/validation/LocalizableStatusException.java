/*
 * Validation error recording that a path's Localizable status could not be read, keeping the
 * cause.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSVPath;

public class LocalizableStatusException extends LiveSiteValidationException {

    public LocalizableStatusException(Throwable cause, CSVPath vpath) {
        super("Failure getting Localizable status ", cause, vpath);
    }

}
