/*
 * Spring service that runs a named rules provider. It loads the provider's XML definition from the
 * config staging area under /rules/providers/impl, resolves the workarea from the area vpath,
 * loads the named message bundle if the definition has one, and builds a ProviderContextImpl. It
 * then instantiates the class the definition names and calls it as a HierarchyProvider, or else as
 * a ListProvider. Any failure is rethrown as a RuntimeException.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.i18n.impl.MessageResourcesService;
import com.melvaza.livesite.rules.ui.provider.HierarchyProvider;
import com.melvaza.livesite.rules.ui.provider.ListProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * Service for rules providers.
 */
@Service
public final class ProviderServiceImpl implements com.melvaza.livesite.rules.ui.provider.ProviderService {
  protected static final String PROVIDER_ADMIN_ROOT = "/rules/providers/impl";
  protected final Log mLogger = LogFactory.getLog(getClass());


  public ProviderResult executeProvider(CSClient client, String name, String parent, String area, Locale locale) {
    try {  
      ProviderDef def = getProvider(client, name);
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("provider def " + def);
      }
      // The area must resolve to a workarea node; any other node type fails the cast and is
      // wrapped as "failed to process provider".
      CSWorkarea workarea = (CSWorkarea)client.getRoot().lookupByVPath(new CSVPath(area));
      MessageResources mr = null;
      // Resources stay null without a Bundle, so providers that read messages, such as
      // DateProvider, need a Bundle in their definition.
      if (def.getBundle() != null) {
        mr = MessageResourcesService.getInstance().getMessages(client, VPathHelper.getInstance().getI18nStaging().toString(), locale, def.getBundle());
      }
      ProviderContext pc = new ProviderContextImpl(workarea, client, locale, mr, name, parent, def.getParameters());
      return execute(def, pc);
    } catch (Exception e) {
      throw new RuntimeException("failed to process provider "+name, e);
    }
  }

  /**
   * Public, so callers can load and inspect a definition without running it; a name with
   * sub-folders is allowed, but a ".." segment is rejected before any lookup.
   */
  public ProviderDef getProvider(CSClient client, String name) throws CSException, IOException {
    if (hasParentSegment(name)) {
      throw new IllegalArgumentException("invalid provider name " + name);
    }
    CSVPath path = VPathHelper.getInstance().getConfigStaging().concat(PROVIDER_ADMIN_ROOT).concat(name);
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("get provider def "+path.toString());
    }
    CSSimpleFile file = (CSSimpleFile)client.getRoot().lookupByVPath(path);
    // ProviderDef closes this stream after parsing, so no close is needed here.
    return new ProviderDef(name, file.getInputStream(true));
  }

  /**
   * Public, so a caller can run a definition with its own context; each call creates a new
   * provider instance through the no-argument constructor.
   */
  public ProviderResult execute(ProviderDef def, ProviderContext context) {
    try {
      Class clazz = Class.forName(def.getObject());
      Object instance = clazz.newInstance();

      if (instance instanceof HierarchyProvider) {
        HierarchyProvider hp = (HierarchyProvider)instance;
        return hp.getNodes(context);
      } 

      // Reached only for classes that are not HierarchyProviders; a class implementing neither
      // interface throws ClassCastException, which is wrapped below.
      ListProvider lp = (ListProvider)instance;
      return lp.getNodes(context);

    } catch (Exception e) {
      throw new RuntimeException("failed to execute provider", e);
    }

  }

  private static boolean hasParentSegment(String path) {
    // A null name is treated as having no parent segment.
    if (path == null) {
      return false;
    }
    for (String segment : path.split("[/\\\\]")) {
      if (segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

}
