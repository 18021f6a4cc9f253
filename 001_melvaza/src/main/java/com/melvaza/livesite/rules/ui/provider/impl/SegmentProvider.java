/*
 * Lists the segment rule files of the context's workarea through BaseFileProvider, with the root
 * folder and extension taken from RulesFileType.SEGMENT.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;

public class SegmentProvider extends BaseFileProvider {

  public CSVPath getRootPath (ProviderContext context) {
    return new CSVPath(RulesFileType.SEGMENT.getPath(context.getArea().getVPath().toString()));
  }

  public String getFileSuffix (ProviderContext context) {
    return RulesFileType.SEGMENT.getDotlessSuffix();
  }

  public String getFileValue (ProviderContext context, CSVPath vpath) {
    String fileVPath = vpath.toString();
    String rootVpath = VPathHelper.getInstance().getRulesEngineSegmentRulesDirVPath(fileVPath);
    // The value is the file path after the segment rules folder and its separator, so sub-folders
    // and the extension are kept.
    return fileVPath.substring(rootVpath.length()+1);
  }
  
  public String getFileLabel (ProviderContext context, CSVPath vpath) {
    String name = vpath.getName();
    // Drops the extension and its dot: for "abc.xyz", 7 - 3 - 1 = 3 gives "abc".
    int length = name.length() - vpath.getExtension().length() - 1;
    return name.substring(0,length);
  }
}
