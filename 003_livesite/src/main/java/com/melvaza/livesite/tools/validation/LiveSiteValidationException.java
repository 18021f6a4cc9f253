package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.teamsite.tools.validation.ValidationException;

/**
 * Superclass exception to select files from LiveSite client not valid from a
 * configuration perspective
 */
public class LiveSiteValidationException extends ValidationException {

    /**
     * @param message
     *            instructive message
     * @param vpath
     *            failed Vpath
     */
    public LiveSiteValidationException(String message, CSVPath vpath) {
        super(message, vpath);
    }

    /**
     * For errors that point at no path. The other constructors add a cause, a vpath or both, all
     * passed straight to ValidationException.
     */
    public LiveSiteValidationException(String message) {
        super(message);
    }

    public LiveSiteValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LiveSiteValidationException(String message, Throwable cause,
            CSVPath vpath) {
        super(message, cause, vpath);
    }

}
