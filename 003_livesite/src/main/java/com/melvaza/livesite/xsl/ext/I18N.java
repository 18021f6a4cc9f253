/*
 * Resolves localized text for XSL extension elements: bundle() stores a resource bundle for the
 * ExtensionContext locale, and message() reads a key from it, or from a per-call bundle, then
 * fills {0} to {9} from arg attributes.
 */
package com.melvaza.livesite.xsl.ext;

import com.melvaza.livesite.xsl.ext.web.ExtensionContext;

import java.util.ResourceBundle;
import java.util.regex.Matcher;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.w3c.dom.Element;

public class I18N {

  
  /**
   * Shared across calls, so bundle() must run before message() unless message() is given its own
   * basename.
   */
  private ResourceBundle mBundle;
  
  public void bundle(
    XSLProcessorContext context,
    Element    e
    ){
    
    ExtensionContext ctx = ExtensionContext.getContext();
    
    // get the locale
    //retrieve resource bundle
    mBundle = ResourceBundle.getBundle(e.getAttribute("basename"),
                                       ctx.getLocale());

  }

  public String message(
    XSLProcessorContext context,
    Element    e
    ) {
    
    ResourceBundle bundle = mBundle;
    
    String baseName = e.getAttribute("basename");
    // A non-empty basename overrides the stored bundle for this call only.
    if ( (baseName!= null) &&
         (baseName.length() > 0) )  {
      ExtensionContext ctx = ExtensionContext.getContext();
      bundle = ResourceBundle.getBundle(e.getAttribute("basename"),
                                        ctx.getLocale());
      }
    
    String message = bundle.getString(e.getAttribute("key"));

    //replace message patterns with parameters
    for (int cnt = 0; cnt < 10; cnt++) {
      String arg = e.getAttribute("arg" + cnt);
      if ( (arg != null) && (arg.length() > 0) ) {
        // Only the first {N} is replaced; quoteReplacement keeps $ literal, so arg0="$5" turns "Hi
        // {0}" into "Hi $5".
        message = message.replaceFirst("\\{" + cnt + "\\}", Matcher.quoteReplacement(arg));
        }
      
      }
    
    return message;
  }

}
