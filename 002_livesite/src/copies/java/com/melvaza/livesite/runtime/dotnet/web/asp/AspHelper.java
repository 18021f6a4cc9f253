/*
 * Builds the markup for ASP.NET server-side form and control tags, and keeps a per-page list of
 * server control entries in the request context's page-scope data. getInstance fetches the shared
 * helper from the rendering config, and isDotNet checks whether the current site's application
 * type is dotnet. Each tag builder puts its output together from small getters for the attribute
 * name, the value, the ID attribute and the quote, so a subclass can override one getter to change
 * every tag built from it. createScriptManager goes through createServerControl, which validates
 * the tag name before building anything.
 */
package com.melvaza.livesite.runtime.dotnet.web.asp;

import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AspHelper
{

   protected final Log mLogger = LogFactory.getLog(getClass());

   public static AspHelper getInstance(RequestContext pContext)
   {
      // The cast means any RequestContext that is not a BaseRequestContext fails with
      // ClassCastException; the helper can be null, which is why logging checks for it first.
      AspHelper helper = ((BaseRequestContext)pContext).getRenderingConfig().getAspHelper();
      if ((null != helper) && (helper.mLogger.isDebugEnabled()))
      {
         helper.mLogger.debug("AspHelper:  " + helper);
      }
      return helper;
   }

   public boolean isDotNet(RequestContext pContext)
   {
      ApplicationType appType = null;
      // A context with no site gives a null appType, so the method returns false instead of
      // throwing.
      appType = (null != pContext.getSite()) ? pContext.getSite().getApplicationType() : null;
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("AspHelper.isDotNet():  (appType=" + appType + " == dotnet)="
               + (appType == ApplicationType.dotnet));
      }
      return appType == ApplicationType.dotnet;
   }

   public String getPageScopeKeyServerForm()
   {
      // The key uses AspHelper.class, not getClass(), so subclasses read and write the same
      // page-scope entry.
      return AspHelper.class.getName() + ".serverForm";
   }

   public String getPageScopeKeyServerControls()
   {
      return AspHelper.class.getName() + ".serverControls";
   }

   public List<String> getServerControls(RequestContext pContext)
   {
      // The list is created and stored on the first call, so later calls in the same page scope
      // return and add to that same list.
      List<String> controls = (List)pContext.getPageScopeData().get(getPageScopeKeyServerControls());
      if (null == controls)
      {
         controls = new ArrayList();
         pContext.getPageScopeData().put(getPageScopeKeyServerControls(), controls);
      }
      return controls;
   }

   public String getServerFormValue()
   {
      return "server";
   }

   public String getServerFormAttribute()
   {
      return "runat";
   }

   public String getIdAttribute()
   {
      return "ID";
   }

   public String getFormTagStart(String pQuote)
   {
      // Example: with the default quote this returns <form runat="server">.
      return "<form " + getServerFormAttribute() + "=" + pQuote + getServerFormValue() + pQuote + ">";
   }

   public String getFormTagStart()
   {
      return getFormTagStart(getDefaultQuote());
   }

   public String getFormTagEnd()
   {
      return "</form>";
   }

   public String getDefaultQuote()
   {
      return "\"";
   }
   
   
   /**
    * Validates the supplied tag name and throws <code>IllegalArgumentException</code> if it does NOT match a valid pattern.  All alpha
    * characters (a to z, A to Z) and one ':' is allowed anywhere except first or last position in the name.
    * @param pTagName String name of the tag to validate.
    * @throws IllegalArgumentException
    */
   protected void validateTagName(String pTagName) throws IllegalArgumentException
   {
      if (StringUtils.isBlank(pTagName)) {
         throw new IllegalArgumentException("Invalid tag name (must not be blank)");
      }
      
      int len = pTagName.length();
      boolean foundColon = false;
      // Example: "asp:Label" passes, "h1" fails on the digit, ":Label" and "Label:" fail on the
      // colon's position, and "a:b:c" fails on the second colon.
      for (int i=0; i < len; i++) {
         char c = pTagName.charAt(i);
         if (((c < 'a') || (c > 'z'))
               && ((c < 'A') || (c > 'Z'))
               && (c != ':')) {            
            throw new IllegalArgumentException("Invalid character '" + c + "' in tag name: " + pTagName);
         }
         else if (c == ':')
         {
            if ((i == 0) || (i == (len - 1))) {
               throw new IllegalArgumentException("Invalid position for character ':' in tag name: " + pTagName);
            }
            else if (foundColon) {
               throw new IllegalArgumentException("Invalid number of characters ':' in tag name: " + pTagName);               
            }
            else {
               foundColon = true;
            }
         }
      }
   }

   public String createServerControl(String pTag, String pId, String pExtraAttrs)
   {
      return createServerControl(pTag, pId, pExtraAttrs, getDefaultQuote());
   }

   public String createServerControl(String pTag, String pId, String pExtraAttrs, String pQuote)
   {
      // An invalid tag throws IllegalArgumentException before any output is built; pId and
      // pExtraAttrs are not checked.
      validateTagName(pTag);
      StringBuilder buf = new StringBuilder();
      buf.append("<").append(pTag);

      buf.append(" ").append(getServerFormAttribute()).append("=").append(pQuote).append(getServerFormValue()).append(
            pQuote);

      // A null id leaves out the ID attribute entirely, while an empty string still writes ID="".
      if (null != pId)
      {
         buf.append(" ").append(getIdAttribute()).append("=").append(pQuote).append(pId).append(pQuote);
      }

      if (null != pExtraAttrs)
      {
         // Extra attributes are appended as given, so they must already be complete attribute
         // text.
         buf.append(" ").append(pExtraAttrs);
      }
      // The tag is always self-closing; for example ("asp:Label", "L1", null) gives <asp:Label
      // runat="server" ID="L1"/>.
      buf.append("/>");

      return buf.toString();
   }

   public String getScriptManagerTag()
   {
      return "ajaxToolkit:ToolkitScriptManager";
   }

   public String getScriptManagerIdValue()
   {
      return "ScriptManager1";
   }

   public String getScriptManagerExtraAttributes()
   {
      return null;
   }

   public String createScriptManager()
   {
      // With the default getters this yields <ajaxToolkit:ToolkitScriptManager runat="server"
      // ID="ScriptManager1"/>, because null extra attributes add nothing.
      return createServerControl(getScriptManagerTag(), getScriptManagerIdValue(), getScriptManagerExtraAttributes());
   }

   public String getScriptManagerTypeName()
   {
      // An assembly-qualified .NET type name, in the form Type,Assembly.
      return "AjaxControlToolkit.ToolkitScriptManager,AjaxControlToolkit";
   }

}
