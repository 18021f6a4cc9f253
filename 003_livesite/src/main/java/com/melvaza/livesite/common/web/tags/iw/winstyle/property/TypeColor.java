/*
 * Renders a color property as two hidden inputs (the current value and an original: copy) and a
 * swatch cell painted with that color. When enabled, an image button is wired through createScript
 * to swap its image on mousedown and mouseup and to call chooseColor on click. Image paths use the
 * <% context %> placeholder, the pattern Group.doAfterBody replaces with the request context path.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Defines an color property add the HTML for the component's property view
*/
public class TypeColor extends BaseType
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Sets the property's HTML
    */
   @Override
   protected void getPropertyHTML(StringBuffer html) 
   {
      // simple value
      html.append("<input type=\"hidden\" id=\"").append(getID()).append("\" name=\"").append(getReqParamID());
      // Both hidden inputs carry the current color, which also appears on the
      // swatch background and the image title.
      html.append("\" value=\"").append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\">");

     // original value
      html.append("<input type=\"hidden\" id=\"").append("original:").append(getID()).append("\" name=\"original:");
      // The original: prefix on both id and name keeps this copy apart from the editable input.
      html.append(getReqParamID()).append("\" value=\"").append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\">");
		
      html.append("<table cellpadding=0 cellspacing=0 border=0 style=\"margin:0px 1px;\">");
      html.append("<tr>");
         
      // color
      html.append("<td id=\"swatch:" + getID() + "\" bgcolor=\"" + StringEscapeUtils.escapeHtml4(getSimpleValue()) + "\">");
      if (getIsDisabled())
      {
         // The disabled image has no id, so it gets no event handlers; the script below is built
         // only when enabled.
         html.append("<img src=\"<% context %>/livesite/img/ColorIconDisabled.gif\" title=\"");
         html.append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\" width=50 height=19>");
      }
      else
      {
         html.append("<img src=\"<% context %>/livesite/img/ColorIcon.gif\" width=50 height=19 title=\"");
         html.append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\"");
         html.append(" style=\"cursor:hand;\" id=\"colorButton:" + getID() + "\">");
      }
      html.append("</td>");
      html.append("</tr>");
      html.append("</table>");
   
      // color
      if (!getIsDisabled())
      {
         Map eventMap = new HashMap();
         String id = "colorButton:"+getID();
         
         eventMap.put("mousedown","this.src='<% context %>/livesite/img/ColorIconDown.gif';");
         eventMap.put("mouseup","this.src='<% context %>/livesite/img/ColorIcon.gif';");
         // The click handler passes the first hidden input, whose id is getID(), to chooseColor;
         // that input's value is submitted under the property's parameter name.
         eventMap.put("click","chooseColor(document.getElementById('"+getID()+"'),true);");
         
         Map idMap = new HashMap();
         idMap.put(id, eventMap);
         
         html.append(createScript(idMap));
      }
   }
}
