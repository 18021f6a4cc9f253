package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 *  This class is a special case for a select multiple property, using additional data obtained from the server to identify properties
 *
*/
public class TypeContentRule extends TypeSelectMultiple
{
   private static final long serialVersionUID = 1L;

   protected static final String MESSAGE_RESOURCE_AVAILABLE_RULES = "ComponentProperties.TypeContentRule.AvailableRules";
   protected static final String MESSAGE_RESOURCE_SELECTED_RULES = "ComponentProperties.TypeContentRule.SelectedRules";
   
   protected static final String JSP_DEFAULT_LAYOUT = "/livesite/includes/tlds/property/type-content-rule/default-layout.jsp";

   @Override
   protected void getPropertyHTML(StringBuffer html) throws JspException
   {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      // The parameter id, the root vpath and the JSON data model are passed to the included layout
      // JSP as request attributes.
      String parameterId = getReqParamID();
      request.setAttribute("parameterId", parameterId);
      
      // grab the property data server-side for the layout
     
      String[] selectedValues = getSelectedValues();
      String siteVPath = (String) request.getAttribute("siteVPath");
      // The area vpath is derived from the "siteVPath" request attribute, which the rule paths
      // below rely on.
      String areaVPath = VPathHelper.getInstance().getAreaVPath(siteVPath);
      List<String[]>selectedList = new ArrayList<String[]>();

      // Each selected value becomes a pair: the rule's vpath under the area, and that rule's file
      // name. The list of pairs is serialized to JSON for the layout.
      for(int i = 0; i<selectedValues.length; i++)
      {
         String ruleVPath = areaVPath+"/"+RulesFileType.RULE.getRelativeVpath(selectedValues[i]);
         selectedList.add(new String[]{ruleVPath, RulesFileType.getRuleFileName(ruleVPath)});
      }
   
      request.setAttribute("rootVpath", RulesFileType.RULE.getPath(areaVPath));
      // output data model as JSON
      request.setAttribute("ruleDataModel", JsonUtils.toJson(selectedList));
      
      // currently, does not support alternate layout 
      html.append(getJspInclude(JSP_DEFAULT_LAYOUT));
   }
}
