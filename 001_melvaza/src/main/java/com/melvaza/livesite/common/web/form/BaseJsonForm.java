/*
 * Converts the form to and from JSON; getJson and setJson both build a fresh config from the
 * subclass's getJsonConfig with the same five properties denied.
 */
package com.melvaza.livesite.common.web.form;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;

public abstract class BaseJsonForm extends BaseForm {
  private static final long serialVersionUID = 1L;

  protected abstract JsonConfig getJsonConfig();

  private JsonConfig getSafeJsonConfig() {
    JsonConfig safeConfig = new JsonConfig(getJsonConfig());

    safeConfig.deny("multipartRequestHandler");
    safeConfig.deny("validatorResults");
    safeConfig.deny("servlet");
    safeConfig.deny("page");
    // "json" is this form's own getJson/setJson property pair, so denying it keeps conversion from
    // reaching back into those methods.
    safeConfig.deny("json");

    return safeConfig;
  }

  public String getJson() {
    return JsonUtils.toJson(this, this.getSafeJsonConfig());
  }

  public void setJson(String json) {
    JsonUtils.fromJson(json, this, this.getSafeJsonConfig());
  }
}
