package com.melvaza.livesite.runtime.page.contentscriptlet.handler;

import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInstance;

/**
 * based on ReplaceHandler
 *  translates
 * <melvaza-livesite-contentscriptlet name="toggle" target="collection1b" open="true" icon="chevroncolnew">
  <![CDATA[body with $return]]>
</melvaza-livesite-contentscriptlet>
 */
public class ToggleHandler extends ReplaceHandler
{

  /**
   * @param cr the carrier
   * @param csi the current content scriptlet instance, with information on the names and parameters of this content scriptlet in the
   *          content
   * @param currentOffset the current offset
   * @return new offset
   */
  @Override
  public int interpretContentScriptletInstance(HandlerContext cr, ContentScriptletInstance csi, int currentOffset)
  {
    String value = "";
    // The comparison is exact, so only the lowercase "true" makes return2 "active". Anything else,
    // including a missing value, gives an empty string.
    if ("true".equals(csi.getParameter("open")))
    {
      value = "active";
    }
    csi.setParameter("return2", value);
    value = "";
    // The icon parameter is dereferenced directly, so it must be present. For example,
    // icon="chevroncolnew" gives <i class='icon-chevroncolnew'></i>.
    if (!csi.getParameter("icon").isEmpty())
    {
      value = "<i class='icon-"+csi.getParameter("icon")+"'></i>";
    }
    csi.setParameter("return", value);
    // Both parameters are set before delegating, so they are available when the body's $return is
    // replaced.
    return super.interpretContentScriptletInstance(cr, csi, currentOffset);
  }
}
