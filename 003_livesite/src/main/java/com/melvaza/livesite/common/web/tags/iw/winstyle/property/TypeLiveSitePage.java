/*
 * Renders a labelled drop-down of page options for one property, plus a hidden input named by the
 * request parameter ID that carries the chosen value. The options come from the base select type
 * and are compared with the current simple value. They are then cleared with resetOptions, so
 * every read of getOptions must happen before that call. A change script keyed on the select's
 * ":page" id is appended last through createScript.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to create the property page for property types that are a
 * single select list of Live Site Pages contained in the current live site web
 * area.
 */
public class TypeLiveSitePage extends BaseTypeSelect {

   private static final long serialVersionUID = 1L;

   @Override
   protected void getPropertyHTML(StringBuffer html) {
      html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");

      html.append("<tr>");

      // Link:
      html.append("<td class=\"winFont\" nowrap>").append(this.getMessage("ComponentProperties.TypeLiveSitePage.Link"))
               .append(":&nbsp;</td>");

      // Drop-down list of pages:
      html.append("<td width=\"100%\">");

      // The select's id gets a ":page" suffix so it differs from the hidden input, which takes the
      // bare ID; the bare ID is kept in the select's propertyID attribute instead.
      html.append("<select id=\"").append(this.getID()).append(":page\"");
      // make it look pretty:
      html.append(" style=\"margin-top:1px;");
      html.append("\" class=\"maxwidth winFont\" propertyID=\"").append(this.getID()).append("\">");

      String value = "";

      // Example: options "a","b" with simple value "b" mark only "b" as selected and leave value
      // as "b".
      Iterator i = this.getOptions().iterator();
      while (i.hasNext()) {
         LabelValueBean option = (LabelValueBean) i.next();

         String selected = "";
         if (option.getValue().equals(this.getSimpleValue())) {
            value = option.getValue();
            selected = " selected";
         }

         html.append("<option value=\"").append(StringUtil.toHTMLEntity(option.getValue())).append("\"").append(selected).append(">");

         html.append(option.getLabel());

         html.append("</option>");
      }

      // If no option matched, the hidden value falls back to the first option, so simple value "z"
      // with options "a","b" yields "a". With no options, value stays empty. Whenever any option
      // exists, the simple value itself is overwritten with the first option's value.
      if (this.getOptions().size() > 0) {
         this.setSimpleValue(((LabelValueBean) this.getOptions().get(0)).getValue());
         if (value.equals("")) {
            value = ((LabelValueBean) this.getOptions().get(0)).getValue();
         }
      }
     
      html.append("<input type=\"hidden\"").append(" id=\"").append(this.getID()).append("\" name=\"")
               .append(this.getReqParamID()).append("\" value=\"")
               .append(StringUtil.toHTMLEntity(value)).append("\" />");
      
      this.resetOptions();

      html.append("</select>");

      html.append("</td>");

      html.append("</tr>");
      html.append("</table>");
      
      Map eventMap = new HashMap();
      // The handler passes the select's propertyID attribute, which is the bare ID, not the
      // select's own ":page" id.
      eventMap.put("change", "setLiveSitePageLinkValue(this.getAttribute('propertyID'));");
      Map idMap = new HashMap();
      idMap.put(this.getID() + ":page",eventMap);

      html.append(this.createScript(idMap));


   }

}
