/*
 * Supplies the rules-engine segment rules directory for the path, for the shared targeting create
 * logic.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;

public class CreateSegmentCommand extends BaseTargetingCreateCommand{

    @Override
    protected String getTargetDir(String path) {
        return VPathHelper.getInstance().getRulesEngineSegmentRulesDirVPath(path);
    }

}
