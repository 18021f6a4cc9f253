/*
 * Supplies the rules-engine rules directory for the path, for the shared targeting create-command
 * logic.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.livesite.util.VPathHelper;

public class CreateRuleCommand extends BaseTargetingCreateCommand{

    @Override
    protected String getTargetDir(String path) {
         return VPathHelper.getInstance().getRulesEngineRulesDirVPath(path);
    }

}
