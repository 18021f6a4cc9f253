/*
 * Renders the editor for a 'dcr' property into the given StringBuffer. The output is an optional
 * type selector, a read-only text field holding the current value, a hidden field with the file's
 * last-modified time, and a row with the tag body's command links. getPropertyHTML calls
 * getFormTypes for the category/type choices and getLastModifiedDate for the chosen file. Both
 * helpers read the "siteVPath" request attribute and get a LiveSiteContext from the page's request
 * and response. The property object is shared state: its category and type are read before
 * updateDCRCategoryType is given the fetched list.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class implements the iw:propForm property of type 'dcr'
 * 
 */
public class TypeDCR extends BaseType  {

    private static final long serialVersionUID = 1L;

    /**
     * Message resources type
     */
    private static final String MESSAGE_RESOURCE_TYPE = "ComponentProperties.TypeDCR.FormType";
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void getPropertyHTML(StringBuffer html) {
        // The body content is read first but appended last, in a right-aligned row under the text
        // field.
        String commandLinks = getBodyContent().getString();
        // Grouped properties get a slightly shorter text box, 80 instead of 83 characters.
        long textSize = getIsGrouped() ? 80L : 83L;
        String disabled = getIsDisabled() ? " disabled" : "";
        DCRProperty property = (DCRProperty) mProperty;
        List types = getFormTypes(property);
        // This is built before updateDCRCategoryType runs, so the option marked selected reflects
        // what the property held on entry. For example, category "news" and type "article" give
        // "news/article".
        String currentType = property.getDCRCategory()+"/"+property.getDCRType();
        property.updateDCRCategoryType(types);
        setIsAutoUpdated(property.getIsAutoUpdated());
        // With no choices the type is still posted, as a hidden field under the same "dcr:type:"
        // name the select would use, so the request carries it in both branches.
        if (types.isEmpty())
        {
            // No list of choices
            html.append("<input type='hidden' name='");
            // As in the select branch, the name is built from getReqParamID and the id from getID,
            // each prefixed with "dcr:type:".
            html.append("dcr:type:").append(getReqParamID()).append("' id='").append("dcr:type:").append(getID()).append("' value=\"");
            html.append(StringEscapeUtils.escapeHtml4(currentType)).append("\">");
        } else {
            // from property.properties file
            String msgType = getMessage(MESSAGE_RESOURCE_TYPE); 
                
            html.append("<table cellpadding='0' cellspacing='0' border='0'>");
            html.append("<tr>");
            html.append("<td nowrap='nowrap'>").append(msgType).append(":&nbsp;</td>");
            html.append("<td><select class='iw-base-listbox' id='");
            html.append("dcr:type:").append(getID()).append("' name='");
            html.append("dcr:type:").append(getReqParamID()).append("'>");
            Iterator it = types.iterator();
            while (it.hasNext())
            {
                LabelValueBean bean = (LabelValueBean) it.next();
                html.append("<option value='").append(bean.getValue()).append("'");
                // An option is preselected only on an exact string match with currentType. If
                // nothing matches, the browser shows the first option.
                if (currentType.equals(bean.getValue()))
                     html.append(" selected");
                html.append(">").append(bean.getLabel()).append("</option>");
            }
            html.append("</select>");
            html.append("</td>");
            html.append("</tr>");
            html.append("</table>");
        }
        html.append("<p style='margin:3px;'></p>");
        html.append("<table cellpadding='0' cellspacing='0' border='0' style='width:100%'>");
        html.append("<tr>");
        html.append("<td>");
        html.append("<input type='text' readOnly='true' style='width:100%'"); 
        html.append(" id='").append(getID()).append("'");
        html.append(" name='").append(getReqParamID()).append("'");
        html.append(" value=\"").append(StringEscapeUtils.escapeHtml4(getSimpleValue())).append("\"");
        html.append(" size='").append(textSize).append("'");
        html.append(" class='winFont'").append(disabled).append(">"); 

        //get content center path
        String siteVPath = (String)pageContext.getRequest().getAttribute("siteVPath");
        // The area path is the base that the relative value is resolved against. For example,
        // value "a/b" is looked up as "<area>/a/b".
        String area = VPathHelper.getInstance().getAreaVPath(siteVPath);
        
        String simpleValue = getSimpleValue();
        Date lastModifiedDate = null;
        // A null or blank value skips the repository lookup, so the hidden date field below is
        // written empty.
        if(simpleValue != null && !"".equals(simpleValue.trim())){
        	lastModifiedDate = getLastModifiedDate(area.concat("/").concat(simpleValue));
        }
        
        //creating hidden field with the lastModifiedDate of the file
        html.append("<input type='hidden'");
        html.append(" id='").append(getID()).append("_lastModifiedDate").append("'");
        html.append(" name='").append(getReqParamID()).append("_lastModifiedDate").append("'");
        // The time is written as epoch milliseconds from getTime. It is an empty string when no
        // value was set, the file was absent, or the lookup failed.
        html.append(" value='").append(lastModifiedDate!=null?lastModifiedDate.getTime():"").append("'>");
        
        html.append("</td>");
        html.append("</tr>");
        html.append("<tr><td align='right'>").append(commandLinks).append("</td></tr>");
        html.append("</table>");
    }

    /**
     * Get list of forms from DCR
     * @param property form property
     * @return The list of forms
     */
    protected List getFormTypes(DCRProperty property){
    	
    	//get usecase for dcr
        LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(
                (HttpServletRequest) pageContext.getRequest(),
                (HttpServletResponse) pageContext.getResponse());
        // The search object comes from the per-request LiveSiteContext, built from the current
        // page's request and response.
        BusinessDcrSearch bizSearch = liveSiteContext.getBusinessDcrSearch(); 

        //content center classes path
        String siteVPath = (String)pageContext.getRequest().getAttribute("siteVPath");
        // Choices are searched under the site's DCR directory, derived from the same "siteVPath"
        // attribute that getPropertyHTML uses for the area.
        String dcrVPath = VPathHelper.getInstance().getDCRDirectory(siteVPath);
        
        //gets a list of form types for the dcr
        List dcrTypes = bizSearch.getDCRCategoriesTypes(property, dcrVPath);
    	
    	return dcrTypes;
    }
    
    /**
     * Get the last modified data of the DCR
     * @param dcrVpath VPath of the dcr 
     * @return last modified date
     */
    protected Date getLastModifiedDate(String dcrVpath){
    	
    	// Stays null unless the file exists and its date is read without error.
    	Date lastModifiedDate = null;
    	
        CSClient client = LiveSiteContext.getInstance(
                (HttpServletRequest)pageContext.getRequest(),
                (HttpServletResponse)pageContext.getResponse()).getCSClient();
        
    	try {
			// Existence is checked first, so a missing file returns null rather than reaching
			// getFile.
			if (NodeHelper.fileExists(dcrVpath, client)){ 
				lastModifiedDate = NodeHelper.getLastModifiedDate(client.getFile(new CSVPath(dcrVpath)));
			}
		} catch (CSException cse) {
			// A CSException is only logged, and the method still returns null. The page then
			// renders with an empty date field instead of failing.
			if (mLogger.isErrorEnabled()) {
				//logs error
				mLogger.error("getLastModifiedDate: error while communicating with teamsite.  unable to retrieve last modified date for file:"+dcrVpath, cse);
			}
		}
    	
    	return lastModifiedDate;
    }

}
