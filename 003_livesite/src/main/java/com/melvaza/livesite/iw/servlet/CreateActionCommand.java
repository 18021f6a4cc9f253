/*
 * Supplies the base targeting create command with the rules-engine actions directory derived from
 * a path.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;

public class CreateActionCommand extends BaseTargetingCreateCommand {

	@Override
	protected String getTargetDir(String vPath) {
		return VPathHelper.getInstance().getRulesEngineActionsDirVPath(
				vPath);
	}
}
