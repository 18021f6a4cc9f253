/*
 * Carries the inputs of one provider call: workarea, client, locale, message resources, provider
 * name, parent value and definition parameters. All are set once in the constructor and read
 * through getters. ProviderService passes null resources when the definition has no Bundle, and
 * hands the parent value through as given, so it may be null or empty.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.i18n.MessageResources;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;

import java.util.Locale;
import java.util.Map;

public class ProviderContextImpl implements ProviderContext {
  protected CSWorkarea mWorkarea;
  protected CSClient mClient;
  protected Locale mLocale;
  protected MessageResources mMessageResource;
  protected String mName;
  protected String mParentValue;
  protected Map<String,String> mParameters;
  
  public ProviderContextImpl(CSWorkarea workarea, CSClient client, Locale locale, MessageResources messageResource, String name, String parentValue, Map<String,String> parameters) {
    mWorkarea = workarea;
    mClient = client;
    mLocale = locale;
    mMessageResource = messageResource;
    mName = name;
    mParentValue = parentValue;
    // The parameter map is kept by reference, so later changes to it show through getParameters.
    mParameters = parameters;
  }
  
  public CSWorkarea getArea() {
    return mWorkarea;
  }

  public CSClient getClient() {
    return mClient;
  }

  public Locale getLocale() {
    return mLocale;
  }

  public MessageResources getResources() {
    return mMessageResource;
  }

  public String getName() {
    return mName;
  }

  public String getParentValue() {
    return mParentValue;
  }

  public Map<String, String> getParameters() {
    return mParameters;
  }
  
}
