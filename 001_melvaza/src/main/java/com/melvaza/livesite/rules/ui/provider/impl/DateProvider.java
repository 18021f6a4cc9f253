/*
 * Supplies flat lists of localized month or weekday names. The context's "type" parameter picks
 * which, matched without regard to case, and the names are looked up in the context's message
 * resources. A missing or unknown type throws.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.rules.ui.provider.ListProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DateProvider implements ListProvider {

  private static final String TYPE_DOW = "dayofweek";
  private static final String TYPE_MONTHS = "month";
  private static final String KEY_TYPE = "type";

  /**
   * Message keys in calendar order; each key's array index sets its node's id.
   */
  private static final String[] MONTHS = {"month.january", "month.february", "month.march", "month.april",
      "month.may", "month.june", "month.july", "month.august", "month.september", "month.october",
      "month.november", "month.december"};

  private static final String[] DOWS = {"dow.sunday", "dow.monday", "dow.tuesday", "dow.wednesday",
      "dow.thursday", "dow.friday", "dow.saturday"};


  /**
   * Runtime exceptions, including the missing- and unknown-type errors, pass through unchanged;
   * only checked exceptions are wrapped.
   */
  public ProviderResult getNodes (ProviderContext context) {
    try {
      Map<String,String> params = context.getParameters();
      String type = params.get(KEY_TYPE);
      if (type == null) {
        throw new RuntimeException("type not provided");
      }
      if (type.equalsIgnoreCase(TYPE_MONTHS)) {
        return getMonths(context.getResources());
      }
      if (type.equalsIgnoreCase(TYPE_DOW)) {
        return getDayOfWeek(context.getResources());
      }
      throw new RuntimeException("unknown type " + type);

    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("failed to get data for provider", e);
    }
  }
  
  /**
   * Ids run from "1" to "7" with Sunday as "1" and Saturday as "7".
   */
  protected ProviderResult getDayOfWeek(MessageResources mr) {
    List<ProviderNode> l = new ArrayList<ProviderNode>(DOWS.length);
    for( int i = 0; i < DOWS.length; i++ ) {
      ProviderNode pn = new ProviderNodeImpl();
      // Needs non-null message resources; ProviderService loads them only when the provider
      // definition names a Bundle.
      pn.setText(mr.getMessage(DOWS[i]));
      pn.setId(Integer.toString(i+1));
      l.add(pn);
    }
    ProviderResult pr = new ProviderResultImpl();
    pr.setNodes(l);
    return pr;
  }

  protected ProviderResult getMonths(MessageResources mr) {
    List<ProviderNode> l = new ArrayList<ProviderNode>(MONTHS.length);
    for( int i = 0; i < MONTHS.length; i++ ) {
      ProviderNode pn = new ProviderNodeImpl();
      pn.setText(mr.getMessage(MONTHS[i]));
      // Month ids are zero-based, January "0" to December "11", unlike the one-based weekday ids.
      pn.setId(Integer.toString(i));
      l.add(pn);
    }
    ProviderResult pr = new ProviderResultImpl();
    pr.setNodes(l);
    return pr;
  }
}
