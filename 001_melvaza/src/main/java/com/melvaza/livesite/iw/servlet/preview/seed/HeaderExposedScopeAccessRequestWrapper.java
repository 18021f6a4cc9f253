package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.impl.context.ScopeAccessRequestWrapper;

import java.util.HashMap;

/**
 * This class wraps context {@link Context.ScopeAccess} object and exposes the http headers. It is currently used to
 * read referer URL.
 * 
 */
public class HeaderExposedScopeAccessRequestWrapper extends ScopeAccessRequestWrapper {

  /**
   * Header name spelled as the HTTP standard spells it.
   */
  public static final String REFERE_KEY = "Referer";

  public HeaderExposedScopeAccessRequestWrapper(Context.ScopeAccess originalScopeAccess) {
    // Passes an empty parameter map. This class reads only headers of the wrapped scope.
    super(originalScopeAccess, new HashMap<String, String[]>());
  }

  public String getHeaderValue(final String attributeName) {
    return headerScope.getHeader(attributeName);
  }

  public String getRefer() {
    return headerScope.getHeader(REFERE_KEY);
  }

}
