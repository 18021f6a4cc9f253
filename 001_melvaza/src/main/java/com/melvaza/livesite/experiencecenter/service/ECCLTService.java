/*
 * Declares two operations that work through a `CSClient`: collecting the locales of a work area,
 * and persisting or deleting tracking information for a path.
 */
package com.melvaza.livesite.experiencecenter.service;

import com.melvaza.cssdk.common.CSClient;

import java.util.Set;

public interface ECCLTService {
	public Set<String> getWorkAreaLocales(CSClient client, String workAreaStr,boolean b);

	public boolean persistTrackingInfoCLT(CSClient client, String pathString, boolean bDelete, String aType);
}
