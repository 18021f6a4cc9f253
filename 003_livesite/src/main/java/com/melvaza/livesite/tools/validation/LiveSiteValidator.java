/*
 * Contract for validators that check one file or one folder and return the problems found as
 * exceptions.
 */
package com.melvaza.livesite.tools.validation;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.List;

public interface LiveSiteValidator {

	List<LiveSiteValidationException> validate(CSSimpleFile file);

	List<LiveSiteValidationException> validate(CSDir folder);

}
