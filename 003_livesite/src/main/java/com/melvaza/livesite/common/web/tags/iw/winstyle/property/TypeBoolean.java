/*
 * Renders a boolean property as a Yes/No pair of radio buttons. They share one request parameter
 * name, so the browser submits only the checked one, as Constants.TRUE or Constants.FALSE.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.system.Constants;

/**
 * Defines an boolean property add the HTML for the component's property view
*/
public class TypeBoolean extends BaseType
{
   private static final long serialVersionUID = 1L;
   	
   /**
    * Sets the property's HTML
    */
   @Override
   protected void getPropertyHTML(StringBuffer html) 
   {
      String yes = getMessage("ComponentProperties.TypeBoolean.Yes");
      String no  = getMessage("ComponentProperties.TypeBoolean.No");
      String disabled = (getIsDisabled()?" disabled":"");
      String yesChecked = "";
      String noChecked  = "";
      
      // set proper option selected
      if(getSimpleValue().equals(Constants.FALSE))
      {
         // Only a simple value equal to Constants.FALSE checks No; every other value checks Yes.
         noChecked = " checked";
      }
      else
      {
         yesChecked = " checked";
      }
      html.append("<table cellpadding=0 cellspacing=0 border=0>");
      html.append("<tr>");
   
      // yes option 
      html.append("<td><input type=\"radio\" id=\"" + getID() + "\" name=\"");
      // Both radios share the same id and name, and the disabled flag applies to both together.
      html.append(getReqParamID()).append("\"").append(yesChecked).append(disabled);
      html.append(" value=\"").append(Constants.TRUE).append("\"></td>");
      html.append("<td class=\"winFont\">").append(yes).append("&nbsp;</td>");

      // no option
      html.append("<td><input type=\"radio\" id=\"" + getID() + "\" name=\"");
      html.append(getReqParamID()).append("\"").append(noChecked).append(disabled);
      html.append(" value=\"").append(Constants.FALSE).append("\"></td>");
      html.append("<td class=\"winFont\">").append(no).append("</td>");
      html.append("</tr>");
      html.append("</table>");
   }
}
