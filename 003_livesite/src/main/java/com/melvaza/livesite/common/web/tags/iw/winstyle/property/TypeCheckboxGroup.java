/*
 * Renders a checkbox group property as one checkbox per option of the CheckboxGroupProperty.
 * Values and labels are HTML-escaped, and options flagged selected start checked.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.model.property.CheckboxGroupProperty;
import com.melvaza.livesite.model.property.SelectOption;

import org.apache.commons.lang3.StringEscapeUtils;

/** 
 * Defines a checkbox group property and adds the HTML for the component's property view
 */
public class TypeCheckboxGroup extends BaseType
{
   private static final long serialVersionUID = 1L;

   /**
    * Sets the property's HTML
    */
   @Override
   protected void getPropertyHTML(StringBuffer html) 
   {
      String disabled = (getIsDisabled()?" disabled='true'":"");

      // The cast requires mProperty to be a CheckboxGroupProperty.
      CheckboxGroupProperty property = (CheckboxGroupProperty)mProperty;
      SelectOption[] options = property.getOptions();

      html.append("<div class='checkboxGroup'>");
      
      for (int i=0; i<options.length; i++)
      {
         html.append("<div><input type='checkbox'").append(disabled);
         if (options[i].getIsSelected()) html.append(" checked='true'");
         html.append(" name=\"").append(getReqParamID()).append("\"");
         html.append(" id=\"").append(getID());
         // The first checkbox takes the bare id and later ones get an index suffix. With id p and
         // three options, the ids are p, p_1 and p_2, while all share one name, so every checked
         // value submits under it.
         if (i > 0) html.append("_").append(i);
         html.append("\"");
         html.append(" value=\"").append(StringEscapeUtils.escapeHtml4(options[i].getValue())).append("\"/> ");
         html.append(StringEscapeUtils.escapeHtml4(options[i].getLabel())).append("</div>");
      }

      html.append("</div>");
   }
}
