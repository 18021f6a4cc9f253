/*
 * Builds a list of provider nodes from the user-agent catalogue. getNodes reads the "type"
 * parameter, fetches either the operating-system set or the browser set from the UserAgentManager
 * singleton, and hands that set to getItems. getItems turns each item into a ProviderNodeImpl
 * holding only text and id. A missing or unrecognised type ends in a RuntimeException.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.common.web.useragent.UserAgentItem;
import com.melvaza.livesite.common.web.useragent.UserAgentManager;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.rules.ui.provider.ListProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserAgentProvider implements ListProvider
{
  private static final String TYPE_OS = "os";
  private static final String TYPE_BROWSER = "browser";

  private static final String KEY_TYPE = "type";

  @Override
  public ProviderResult getNodes(ProviderContext context)
  {
    try
    {
      Map<String, String> params = context.getParameters();
      String type = params.get(KEY_TYPE);

      if (type == null) {
        throw new RuntimeException("type not provided");
      }

      Set<? extends UserAgentItem> set = null;

      // The match ignores case, so "OS" and "Browser" are accepted too.
      if (type.equalsIgnoreCase(TYPE_OS))
      {
        set = UserAgentManager.getInstance().getOSes();
      }
      else if (type.equalsIgnoreCase(TYPE_BROWSER))
      {
        set = UserAgentManager.getInstance().getBrowsers();
      }
      else
      {
        throw new RuntimeException("unknown type " + type);
      }

      return getItems(context.getResources(), set);
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions, including the two thrown above, pass through unchanged so their
      // messages reach the caller.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException("failed to get data for provider", e);
    }
  }

  protected ProviderResult getItems(MessageResources mr, Set<? extends UserAgentItem> set)
  {
    // The nodes follow the set's iteration order.
    List<ProviderNode> l = new ArrayList<ProviderNode>(set.size());
    for(UserAgentItem item : set)
    {
      ProviderNode pn = new ProviderNodeImpl();
      // localized text if the item has a resource key, otherwise its display name
      pn.setText(item.getResourceKey() != null ? mr.getMessage(item.getResourceKey()) : item.getDisplayName());
      // Only text and id are filled, so each node keeps leaf, selectable and expandable false and
      // its description null.
      pn.setId(item.getId());
      l.add(pn);
    }

    ProviderResult pr = new ProviderResultImpl();
    pr.setNodes(l);
    return pr;
  }
}
