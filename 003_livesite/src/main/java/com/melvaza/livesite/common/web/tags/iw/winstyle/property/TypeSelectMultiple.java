/*
 * Renders a multi-select property in one of two ways: through an included JSP for the vertical
 * layout, or through a dual-list HTML helper for every other layout. The selected values come from
 * setSelectedValues, which keeps both the raw array and a set used for membership tests. After the
 * list, one hidden input per dependency pairs a dependency value with the tokenized ID of the
 * dependent property. Finally, reset clears the options and the selected array.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.web.tags.select.Dual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * The <code>TypeSelectMultiple</code> contructs the HTML for a property that is typed as a Multi-Select List.
 * 
 */
public class TypeSelectMultiple extends BaseTypeSelect {

   private static final long serialVersionUID = 1L;
   
   protected static final String LAYOUT_TYPE_VERTICAL = "Vertical";
   protected static final String JSP_VERTICAL_LAYOUT  = "/livesite/includes/tlds/property/type-select-multiple/vertical-layout.jsp";
   

   /**
    * Message key of the available options list label
    */
   protected static final String MESSAGE_RESOURCE_AVAILABLE_OPTIONS = "ComponentProperties.TypeSelect.AvailableOptions";
   
   /**
    * Message key of the selected options list label
    */
   protected static final String MESSAGE_RESOURCE_SELECTED_OPTIONS = "ComponentProperties.TypeSelect.SelectedOptions";
    
   /**
    * The array is handed to the dual-list helper, while the set built from it serves the vertical
    * layout's lookups. Both stay null until setSelectedValues runs.
    */
   protected String[] mSelectedValues = null;
   protected Set mSelectedVals = null;

   public String[] getSelectedValues() {
      return mSelectedValues;
   }

   /**
    * Passing null throws NullPointerException when length is read. Duplicate values collapse into
    * one entry in the set but stay repeated in the array.
    */
   public void setSelectedValues(String[] _selectedValues) {
      this.mSelectedValues = _selectedValues;
      mSelectedVals = new HashSet( _selectedValues.length );
      for(int index=0; index<_selectedValues.length; index++)
      {
         mSelectedVals.add( _selectedValues[index] );
      }
   }

   @Override
   protected void getPropertyHTML(StringBuffer html) throws JspException {

      // Any layout other than exactly "Vertical", including null, takes the dual-list branch.
      if (LAYOUT_TYPE_VERTICAL.equals(this.mProperty.getLayout()))
      {
         List selectedOptions = new  ArrayList();
         List availableOptions = new  ArrayList();
         
         Iterator iter = this.getOptions().iterator();
         while(iter.hasNext())
         {
            LabelValueBean option = (LabelValueBean)iter.next();
            // Requires setSelectedValues to have run first, since mSelectedVals is otherwise null
            // here. Options keep their original order within each list: options a,b,c with
            // selected {c,a} give selected [a,c] and available [b].
            if (this.mSelectedVals.contains(option.getValue())) {
               selectedOptions.add(option);
            } else {
               availableOptions.add(option);
            }
         }
         
         ServletRequest request = pageContext.getRequest();
         // The included vertical-layout JSP reads its inputs from these request attributes under
         // these exact names.
         request.setAttribute("selectedOptions", selectedOptions);
         request.setAttribute("availableOptions", availableOptions);
         request.setAttribute("tokenizedId", this.getID());
         request.setAttribute("requestParamId", this.getReqParamID());
         
         html.append(this.getJspInclude(JSP_VERTICAL_LAYOUT));
      }
      else
      {
         html.append(
               Dual.getHTMLSelectList(this,
                                      this.getSelectedValues(),
                                      this.getReqParamID(),
                                      "8",
                                      this.getMessage(MESSAGE_RESOURCE_AVAILABLE_OPTIONS),
                                      this.getMessage(MESSAGE_RESOURCE_SELECTED_OPTIONS),
                                      this.getMessage("Global.Button.Select"),
                                      this.getMessage("Global.Button.Delete"),
                                      this.getMessage("Global.Button.MoveUp"),
                                      this.getMessage("Global.Button.MoveDown"),
                                      false,
                                      this.getID()));
      }
      
      String[] dependentPropertyIds = this.mProperty.getDependencyPropertyIDs();
      String[] dependentPropertyValues = this.mProperty.getDependencyPropertyValues();

      // The values array is indexed alongside the ids, so it must be at least as long. Every
      // hidden input shares one name. For example, dependency id "x" with value "red" posts "red:"
      // followed by the tokenized ID of "x".
      for (int i = 0; i < dependentPropertyIds.length; i++) {

          String dependentPropertyDataReqParam = "dependentPropertyData:" + this.getReqParamID();
          String dependentPropertyDataValue =  dependentPropertyValues[i] + ":" + this.getTokenizedID(dependentPropertyIds[i]);

          html.append("<input type=\"hidden\" name=\"" + dependentPropertyDataReqParam 
                      + "\" " + "value=\"" +  StringUtil.toHTMLEntity(dependentPropertyDataValue) + "\">");
      }
     
      // Runs only after every read of the options and selected values above, since it clears them.
      this.reset();
      
    }

   @Override
   public void reset()
   {
      this.resetOptions();
      this.mSelectedValues = null;
   }
   
}
