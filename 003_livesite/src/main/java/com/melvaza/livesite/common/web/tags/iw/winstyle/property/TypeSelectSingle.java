/*
 * Renders a single-select drop-down whose options come from the base select type, marking each
 * option whose value equals the simple value. Alongside the select it posts the selected option's
 * label in a ":display" hidden field, plus one hidden field per property dependency. It then binds
 * the combined change script to the select's id.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.LabelValueBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to create the property page for property types that are a single select list.
 *  
 */
public class TypeSelectSingle extends BaseTypeSelect {

   private static final long serialVersionUID = 1L;
  
   @Override
   protected void getPropertyHTML(StringBuffer html) {       
      String disabled = this.getIsDisabled() ? " disabled" : "";
      String onChange = "setSelectSingleDisplay(this);"; 
      String selectedDisplay = "";
      
      //  make any associated properties refresh by appending an JavaScript call to the onchange event attribute
      
      if(this.getHasDependentProperties()) {
              // Both calls land in the one change handler, with setSelectSingleDisplay running
              // first.
              onChange += " refreshDependentProperties(this);";
      }      
    
      // start drop-down list
      html.append("<select").append(" class=\"maxwidth winFont\"");
      html.append(" name=\"").append(this.getReqParamID()).append("\"").append(" id=\"").append(this.getID()).append("\"")
               .append(disabled).append(">");

      // With no options, a single placeholder option with value -1 and the no-data message is
      // written, and resetOptions is not called on this path.
      if (0 == this.getOptions().size()) {
         html.append("<option value=\"-1\">");

         html.append(this.getMessage("ComponentProperties.Error.NoDataAvailable"));

         html.append("</option>");
      } else {
         Iterator i = this.getOptions().iterator();
         while (i.hasNext()) {
            LabelValueBean option = (LabelValueBean) i.next();

            String selected = "";
            // If several options match, each gets the selected attribute and the last matching
            // label becomes the display value.
            if (option.getValue().equals(this.getSimpleValue())) {
               selectedDisplay = option.getLabel();
               selected = " selected";
            }

            html.append("<option").append(selected);
            // the option value is escaped as HTML entities
            html.append(" value=\"").append(StringUtil.toHTMLEntity(option.getValue())).append("\">");

            html.append(option.getLabel()).append("</option>");
         }

         // Options are cleared only after the loop has read all of them.
         this.resetOptions();
      }

      // The display field that follows is empty when no option matched, for example simple value
      // "z" with options "a","b".
      html.append("</select>");
      
      // notice that the display value of the selected element is also posted back.
      html.append("<input type=\"hidden\" name=\"")
               .append(this.getReqParamID()).append(":display\" value=\"")
               .append(StringUtil.toHTMLEntity(selectedDisplay)).append("\">");

      
      String[] dependentPropertyIds = this.mProperty.getDependencyPropertyIDs();
      String[] dependentPropertyValues = this.mProperty.getDependencyPropertyValues();

      // The values array is indexed alongside the ids, so it must be at least as long. All these
      // inputs share one name. For example, dependency id "x" with value "red" posts "red:" plus
      // the tokenized ID of "x".
      for (int i = 0; i < dependentPropertyIds.length; i++) {

         String dependentPropertyDataReqParam = "dependentPropertyData:" + this.getReqParamID();
         String dependentPropertyDataValue =  dependentPropertyValues[i] + ":" + this.getTokenizedID(dependentPropertyIds[i]);
     
         html.append("<input type=\"hidden\" name=\"")
                             .append(dependentPropertyDataReqParam).append("\" value=\"")
                             .append(StringUtil.toHTMLEntity(dependentPropertyDataValue)).append("\">");
     }

     // The handler is bound to getID(), the select's own id, whether or not the select is
     // disabled.
     Map eventMap = new HashMap();
     eventMap.put("change", onChange);
     Map idMap = new HashMap();
     idMap.put(this.getID(),eventMap);

     html.append(this.createScript(idMap));
   
   }
}
