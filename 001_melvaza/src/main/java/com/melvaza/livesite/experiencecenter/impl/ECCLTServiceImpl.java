/*
 * Forwards CLT tracking-file persistence and work-area locale lookup to ECUtil without adding
 * state. Only the locale lookup guards against a CSException: it logs the exception and returns an
 * empty set in its place.
 */
package com.melvaza.livesite.experiencecenter.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.experiencecenter.service.ECCLTService;
import com.melvaza.livesite.experiencecenter.utils.ECUtil;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class persists experience center tracking info for CLT requests
 * and resolves the locales of a work area through {@link ECUtil}.
 *
 */
public class ECCLTServiceImpl implements ECCLTService{
	
	private static final Log LOGGER = LogFactory.getLog(ECCLTServiceImpl.class);
	
	@Override
	public boolean persistTrackingInfoCLT(CSClient csClient, String workareaVPath, boolean onlyWritable, String localeName) {
		// The boolean from ECUtil is returned unchanged, and any runtime exception from it reaches
		// the caller because nothing is caught here.
		return ECUtil.persistTrackingFileCLT(csClient, workareaVPath, onlyWritable, localeName);
	}

	@Override
	public Set<String> getWorkAreaLocales(CSClient csClient, String workareaVPath, boolean onlyWritable) {
		try {
			return ECUtil.getWorkAreaLocales(csClient, workareaVPath, onlyWritable);
		}
		catch (CSException e){
			LOGGER.error("Unable to get locales", e);
			// The empty set from Collections is immutable, so callers that add to the result will
			// get an UnsupportedOperationException.
			return Collections.emptySet();
		}
	}
	
}
