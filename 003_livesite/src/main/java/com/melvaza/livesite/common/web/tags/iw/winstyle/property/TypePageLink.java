package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to create the property page for property types that are an
 * article/URL.
 */
public class TypePageLink extends BaseTypeSelect {

   private static final long serialVersionUID = 1L;

   private boolean mIsInternal = false;
   
   /** 
    * The <code>TypePageLink</code> constructor. 
    * 
    */
   public TypePageLink() {
   }

   


   /**
    * The <code>setIsInternal</code> method sets whether an internal or
    * external link should be active.
    * 
    * @param isInternal is the flag to set link type
    */
   protected void setIsInternal(boolean isInternal) {
      mIsInternal = isInternal;
   }

   /**
    * The <code>getPropertyHTML</code> method constructs the HTML for a
    * property that is typed as a page link/URL.
    * 
    * @param html is the string buffer used to prepare the html
    */
   @Override
   protected void getPropertyHTML(StringBuffer html) {
      String setPageLink = "setPageLinkValue(this.getAttribute('propertyID'));";
      String radioPageId = this.getID() + ":radio_page";
      String radioPageLink = this.getID() + ":radio_link";
      String placeholderValue = "Link to the page/URL";
      
      // Build the table to contain the radio buttons/drop-down list
      html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
      
      // The Type row contains the radio buttons
      html.append("<tr>");
      
      // Type:
      html.append("<td class=\"winFont\" nowrap>").append(this.getMessage("ComponentProperties.TypePageLink.Type"))
               .append(":&nbsp;</td>");
      
      // Create a nested table to contain the radio buttons/labels
      html.append("<td width=\"100%\">");
      html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
      
      html.append("<tr>");
      
      // Internal Link radio button/label
      html.append("<td><input propertyID=\"").append(this.getID()).append("\" name=\"")
            .append(this.getReqParamID()).append(":radio\"")
              .append(" id=\"").append(radioPageId).append("\"");
      html.append(mIsInternal ? " checked" : "");
      html.append(" type=\"radio\" value=\"page\"").append("/>");
      html.append("</td>");
      
      html.append("<td class=\"winFont\">")
          .append(this.getMessage("ComponentProperties.TypePageLink.InternalLink"))
          .append("</td>");
      
      // Add some spacing between the radio buttons:
      html.append("<td width=\"10\"></td>");
      
      // External Link radio button/label
      html.append("<td><input propertyID=\"").append(this.getID()).append("\" name=\"")
              .append(this.getReqParamID()).append(":radio\"")
              .append(" id=\"").append(radioPageLink).append("\"");
      html.append(mIsInternal ? "" : " checked");
      html.append(" type=\"radio\" value=\"link\"").append("/>");
      html.append("</td>");
      
      html.append("<td class=\"winFont\">")
         .append(this.getMessage("ComponentProperties.TypePageLink.ExternalLink"))
         .append("</td>");
      
      html.append("</tr>");
      
      // End radio buttons
      html.append("</table>");
      
      html.append("</td>");

      html.append("</tr>");
   
      html.append("<tr>");

      // Link:
      html.append("<td class=\"winFont\" nowrap>").append(this.getMessage("ComponentProperties.TypePageLink.Link"))
               .append(":&nbsp;</td>");

      // Drop-down list of other Live Site pages, or text box to enter in
      // external URL
      html.append("<td width=\"100%\">");

      String selectPageId = this.getID() + ":page";
      html.append("<select id=\"").append(selectPageId).append("\"");
      // make it look pretty:
      html.append(" style=\"margin-top:1px;");
      html.append(mIsInternal ? "" : " display:none;"); // don't
                                                         // show
                                                         // if
                                                         // external
      // allow ownership of widget
      html.append("\" class=\"maxwidth winFont\"")
      // keep track of which property this is for...
          .append(" propertyID=\"").append(this.getID()).append("\">");
      
      boolean isOptionSelected = false;
      Iterator i = this.getOptions().iterator();
      while (i.hasNext()) {
         LabelValueBean option = (LabelValueBean) i.next();

         String selected = "";
         if (option.getValue().equals(this.getSimpleValue())) {
            selected = " selected";
            isOptionSelected = true;
         }

         html.append("<option value=\"").append(StringUtil.toHTMLEntity(option.getValue())).append("\"").append(selected).append(">");

         html.append(option.getLabel());

         html.append("</option>");
      }
      
      // If there was no selected option, but the property is internal,
      // then set the first option in the list as the default.
      if (!isOptionSelected && mIsInternal && this.getOptions().size() > 0) {
         this.setSimpleValue(((LabelValueBean) this.getOptions().get(0)).getValue());
      }

      this.resetOptions();
      
      html.append("</select>");
      

      // This makes sure the HTTP value is preserved when switching back and
      // forth
      // between external and internal links to the page...
      html.append("<input type=\"hidden\"").append(" id=\"").append(this.getID()).append(":urltemp").append("\" name=\"")
               .append(this.getReqParamID()).append(":urltemp\" value=\"")
               .append(mIsInternal ? "http://" : StringUtil.toHTMLEntity(this.getSimpleValue())).append("\">");

     
      html.append("<input type=\"text\"").append(" id=\"").append(this.getID()).append("\" name=\"")
               .append(this.getReqParamID()).append("\" value=\"")
               .append(StringUtil.toHTMLEntity(this.getSimpleValue())).append("\" placeholder=\"")
          .append(placeholderValue).append("\"");
      // make it look pretty:
      html.append(" style=\"margin-bottom:-1px;");
      // initially hide only if internal
      html.append(mIsInternal ? " display:none;" : "");
      // allow ownership of widget
      html.append("\" class=\"maxwidth winFont\"")
      // keep track of which property this is for...
          .append(" propertyID=\"").append(this.getID()).append("\">");
      
      html.append("</td>");

      html.append("</tr>");
      
      html.append("</table>");
      
      Map eventMap1 = new HashMap();
      eventMap1.put("click", setPageLink);
      
      Map eventMap2 = new HashMap();
      eventMap2.put("change", setPageLink);
      
      Map idMap = new HashMap();
      idMap.put(radioPageId, eventMap1);
      idMap.put(radioPageLink, eventMap1);
      idMap.put(selectPageId, eventMap2);

      html.append(this.createScript(idMap));

   }

}
