/*
 * Holds three page settings in mutable fields with plain accessors: a rule-id map, an external
 * flag and a fixed layout canvas path. The three string constants are not read anywhere in the
 * class.
 */
package com.melvaza.livesite.model.page;

import java.util.HashMap;
import java.util.Map;

public class PageAttributes {

  public static final String EA_RULE_IDS = "TeamSite/LiveSite/RuleIds";
  public static final String EA_IS_EXTERNAL = "TeamSite/LiveSite/IsExternal";
  public static final String EA_FIXED_LAYOUT_CANVAS_PATH = "TeamSite/LiveSite/FixedLayoutCanvasPath";

  /**
   * Starts as an empty map. getRuleIds returns this same map, so a caller's changes alter it, and
   * setRuleIds stores the given reference as is, null included.
   */
  protected Map mRuleIds = new HashMap();
  protected boolean mIsExternal = false;
  /**
   * Stays null until setFixedLayoutCanvasPath is called; no default path is supplied.
   */
  protected String mFixedLayoutCanvasPath = null;

  public boolean isExternal() {
    return mIsExternal;
  }

  public void setExternal(boolean isExternal) {
    this.mIsExternal = isExternal;
  }

  public Map getRuleIds() {
    return mRuleIds;
  }

  public void setRuleIds(Map ruleIds) {
    this.mRuleIds = ruleIds;
  }

  public void addRuleIds(String[] ruleIds) {
    throw new RuntimeException("TODO-REMOVE: NOT IMPLEMENTED! ILOG");
  }

  public String getFixedLayoutCanvasPath() {
    return mFixedLayoutCanvasPath;
  }

  public void setFixedLayoutCanvasPath(String fixedLayoutCanvasPath) {
    mFixedLayoutCanvasPath = fixedLayoutCanvasPath;
  }
}
