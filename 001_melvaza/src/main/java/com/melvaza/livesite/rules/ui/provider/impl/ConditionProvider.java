/*
 * Lists the condition rule files of the context's workarea through BaseFileProvider, with the root
 * folder and extension taken from RulesFileType.CONDITION.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;

public class ConditionProvider extends BaseFileProvider {

  public CSVPath getRootPath (ProviderContext context) {
    return new CSVPath(RulesFileType.CONDITION.getPath(context.getArea().getVPath().toString()));
  }

  public String getFileSuffix (ProviderContext context) {
    return RulesFileType.CONDITION.getDotlessSuffix();
  }

  public String getFileValue (ProviderContext context, CSVPath vpath) {
    String fileVPath = vpath.toString();
    String rootVpath = VPathHelper.getInstance().getRulesEngineConditionsDirVPath(fileVPath);
    // The value is the file path after the conditions folder and its separator, so it keeps
    // sub-folders and the extension.
    return fileVPath.substring(rootVpath.length()+1);
  }
  
  public String getFileLabel (ProviderContext context, CSVPath vpath) {
    String name = vpath.getName();
    // Drops the extension and its dot: for "abc.xyz", 7 - 3 - 1 = 3 gives "abc".
    int length = name.length() - vpath.getExtension().length() - 1;
    return name.substring(0,length);
  }
}
