/*
 * Holds an alias name that points to a node id and a page, plus query parameters for that page.
 * The parameters are stored as a map from each name to an array of its values. addQueryParameter
 * appends values, so a repeated name keeps every value in the order it was added. toString prints
 * all four fields for logging.
 */
package com.melvaza.livesite.runtime.model.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AliasInfo {
  protected final Log                   mLogger = LogFactory.getLog(getClass());
  private String                   mAliasName;
  private String                   mNodeId;
  private String                   mPage;
  private Map                     mPageQueryParameters = new HashMap();

  public AliasInfo(String aliasName, String nodeId, String page) {
    mAliasName = aliasName;
    mNodeId = nodeId;
    mPage = page;
  }
  
  public String getAliasName() {
    return mAliasName;
  }
  public void setAliasName(String aliasName) {
    mAliasName = aliasName;
  }
  public String getNodeId() {
    return mNodeId;
  }
  public void setNodeId(String nodeId) {
    mNodeId = nodeId;
  }
  public String getPage() {
    return mPage;
  }
  public void setPage(String page) {
    this.mPage = page;
  }
  /**
   * Returns the field itself, so changes made through it go straight into this object's
   * parameters.
   */
  public Map getPageQueryParameterMap() {
    return mPageQueryParameters;
  }
  /**
   * ArrayUtils.add returns a new array one element longer, so both branches put it back under the
   * name. Adding a=1 and then a=2 leaves {"1","2"} under "a".
   */
  public void addQueryParameter(String name, String value) {
    String[] values = (String[])mPageQueryParameters.get(name);
    if (values == null) {
      values = (String[])ArrayUtils.add(new String[0], value);
      mPageQueryParameters.put(name, values);
    } else {
      values = (String[])ArrayUtils.add(values, value);
      mPageQueryParameters.put(name, values);
    }
  }
  public String toString() {
    return new ToStringBuilder(this)
      .append("mAliasName", mAliasName)
      .append("mNodeId", mNodeId)
      .append("mPage", mPage)
      .append("mPageQueryParameters", mPageQueryParameters)
      .toString();
  }
}
