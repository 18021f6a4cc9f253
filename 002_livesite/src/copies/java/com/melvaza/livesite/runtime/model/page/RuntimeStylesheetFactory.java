/*
 * Resolves the stylesheet for a component. A custom skin in the page-scope data takes precedence
 * over the component's selected skin, and that skin, together with the base component path and
 * version, forms the cache key. In runtime the shared stylesheet cache entry for the key is reused
 * or filled; in any other mode a new stylesheet is built from the component XML on every call. A
 * skin with no matching Stylesheet element raises a RuntimeException.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.concurrent.StringLock;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.cache.StylesheetKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import org.dom4j.Element;

public class RuntimeStylesheetFactory {

  public RuntimeStylesheet getRuntimeStylesheet(BaseRequestContext context,
      RuntimeComponent component) {

    RuntimeStylesheet stylesheet = null;
    // Stylesheet has concept of custom skins:
    // - look to see if component selected a custom skin for this property..
    String skinToUse = (String) context.getPageScopeData().get(
      RuntimePage.PAGESCOPE_CUSTOM_SKIN);

    // if not using custom component skin, revert to the skin set on the
    // component in the page
    if (null == skinToUse) {
      skinToUse = component.getSelectedSkin();
    }

    StylesheetKey key = getStylesheetKey(component, skinToUse);
    StringLock lock = StringLock.get(key.toString());

    // Lookup, creation and insertion run in one synchronized block on the lock obtained for the
    // key's string.
    synchronized (lock) {
      // Outside runtime the cache is neither read nor written.
      if (context.isRuntime()) {
        stylesheet = (RuntimeStylesheet) RuntimeDataMapping.getStylesheetCache().get(key);
      }
      // create stylesheet if not found
      if (null == stylesheet) {
        stylesheet = createRuntimeStylesheet(context, component, skinToUse);
        if (null == stylesheet) {
          throw new RuntimeException(
              "Selected skin does not exist: " + skinToUse + "  Key=" + key +
                  "  context=" + context);
        }
        // only cache the stylesheet in runtime
        if (context.isRuntime()) {
          RuntimeDataMapping.getStylesheetCache().put(key, stylesheet);
        }
      }
    }
    return stylesheet;
  }

  protected StylesheetKey getStylesheetKey(RuntimeComponent component,
      String skinToUse) {
    StylesheetKey key = new StylesheetKey(component.getBaseComponentPath(),
        component.getBaseComponentVersion(), skinToUse);
    return key;
  }

  protected RuntimeStylesheet
      createRuntimeStylesheet(BaseRequestContext context,
          RuntimeComponent component, String skinToUse) {
    RuntimeStylesheet stylesheet = null;
    // The first Stylesheet whose Name text equals the skin exactly is used, with RenderingEngine
    // defaulting to xsl when absent; the method returns null if nothing matches.
    for (Element xmlStylesheet : component.getComponentXml().elements(
      "Stylesheet")) {
      String name = xmlStylesheet.element("Name").getText();

      if (name.equals(skinToUse)) {
        String ss = xmlStylesheet.element("XSL").getText();
        String renderingEngine = xmlStylesheet.attributeValue(
          "RenderingEngine",
          RuntimeStylesheet.RENDER_XSL);
        stylesheet = new RuntimeStylesheet(context, ss, renderingEngine);
        break;
      }
    }
    return stylesheet;
  }

}
