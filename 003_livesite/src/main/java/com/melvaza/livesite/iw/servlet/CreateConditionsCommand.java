/*
 * Supplies the rules-engine conditions directory for the path, for the shared targeting
 * create-command logic.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;

public class CreateConditionsCommand extends BaseTargetingCreateCommand{
    
    @Override
    protected String getTargetDir(String path) {
        return VPathHelper.getInstance().getRulesEngineConditionsDirVPath(path);
    }
}
