package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to create the property page for selecting smart summaries.
 * Several components are added to the page including hidden fields and a frame
 * for the selected summary.
 *
 */
public class TypeSummary extends BaseType 
{
    
    /** resource bundle keys */
    private static final String MAGELLAN_TITLE      = "ComponentProperties.TypeSummary.MagellanTitle";
    private static final String SUMMARY_OPTION      = "ComponentProperties.TypeSummary.SmartSummaryOption";
    private static final String SUMMARY_CREATE      = "ComponentProperties.TypeSummary.SmartSummaryCreate";
    private static final String SUMMARY_REMOVE      = "ComponentProperties.TypeSummary.SmartSummaryRemove";

    /**
     * The <code>getPropertyHTML</code> method constructs the HTML for a
     * property that is typed as a Summary.
     * 
     * @param html is the string buffer used to prepare the html     
     * 
     */
    @Override
    protected void getPropertyHTML(StringBuffer html) 
    {
        this.getBodyContent().getString();
        String disabled = this.getIsDisabled() ? " disabled" : "";

        SummaryProperty property = ((SummaryProperty) this.mProperty);
        String summaryName = property.getSummaryName();

        property.setSummaryName(summaryName);

        this.setIsAutoUpdated(property.getIsAutoUpdated());
                
        html.append( "<input type='hidden'" );
        html.append( " id='" ).append( this.getID() ).append( "'" );
        html.append( " name='" ).append( this.getReqParamID() ).append( "'" );
        html.append( " value=\"" ).append( StringUtil.toHTMLEntity( this.getSimpleValue() ) ).append( "\"" );
        html.append( ">" );
        String siteVpath = (String)this.pageContext.getRequest().getAttribute("siteVPath");        
        VPathHelper.getInstance().getAreaVPath(siteVpath);
        
        /** <code>String</code> title at top of page in which user is able to choose smart content type/DCR */
        String titleMessage = this.getMessage( MAGELLAN_TITLE );

        /** <code>String</code> default option for smart content */
        String summaryOption = this.getMessage( SUMMARY_OPTION );

        /** <code>String</code> createLabel for smart content option */
        String summaryCreateOption = this.getMessage( SUMMARY_CREATE );
        
        /** <code>String</code> removeLabel for smart content option */
        String summaryRemoveOption = this.getMessage( SUMMARY_REMOVE );

        html.append( "<input type='hidden'" );
        html.append( " id='" ).append( "source-document-vpath" ).append( "'" );
        html.append( " name='" ).append( this.getReqParamID() ).append( "'" );
        html.append( " value=\"" ).append( StringUtil.toHTMLEntity( this.getSimpleValue() ) ).append( "\"" );
        html.append( ">" );
        
        html.append( "<table cellspacing='1' border='0' width='100%' class='grayborder tablePadding' style='min-width: 675px; table-layout: auto'>" ); 
        html.append( "<tbody>" );
        html.append( "<tr>" );
        html.append( "<td colspan='2' style='padding-bottom: 5px;'>" ).append( "<span>" + titleMessage + "</span>" ).append( ":&nbsp;</td>" );
        html.append( "</tr>" );
        html.append( "<tr>" );
        html.append( "<td>" ).append( "<label for='smart-content-types'>Type: </label>" );
        html.append( "<select name='smart-content' id='smart-content-types' class='winFont' style='width:30%'>" );
        html.append( "<option name='add-smart' value='add'>" + summaryOption + "</option>" );
        html.append( "</select>" );
        html.append( "</td>" );
        html.append( "<td style='text-align: right'>" );
        html.append( "<a id ='smart-content-action' class='iw-base-actionlist-link' href='#'>" + summaryCreateOption + "</a>" );
        html.append( "&nbsp;&nbsp;" );
        html.append( "<a id='smart-content-remove' class='iw-base-actionlist-link' href='#'>" + summaryRemoveOption + "</a>" );
        html.append( "</td>" );
        html.append( "</tr>" );
        html.append( "<tr>" );
        html.append( "<td>" );
        html.append( "<input type='hidden'" );
        html.append( " id='" ).append( "summary:sourcePath:" ).append( this.getID() ).append( "' name='" );
        html.append( "summary:sourcePath:" ).append( this.getReqParamID() );
        html.append( "'>" );
        html.append( "</td>" );
        html.append( "<td>" );
        html.append( "<input type='hidden'" );
        html.append( " id='" ).append( "summary:sourcePathLabel:" ).append( this.getID() ).append( "' name='" );
        html.append( "summary:sourcePathLabel:" ).append( this.getReqParamID() );
        html.append( "'>" );
        html.append( "</td>" );
        html.append( "<td>" );
        html.append( "<input type='hidden'" );
        html.append( " id='" ).append( "summary:renderSourceInNewWindow:" ).append( this.getID() ).append( "' name='" );
        html.append( "summary:renderSourceInNewWindow:" ).append( this.getReqParamID() );
        html.append( "'>" );
        html.append( "</td>" );
        html.append( "</tr>" );
        html.append( "</tbody>" );
        html.append( "</table>" );
        
        // write the onClick event handler for JS execution
        Map eventMap1 = new HashMap();
        eventMap1.put("click", "onCreateSmartContent(this);");
        Map eventMap2 = new HashMap();
        eventMap2.put("click", "onRemoveSmartContent(this);");
        
        Map idMap = new HashMap();
        idMap.put("smart-content-action", eventMap1);
        idMap.put("smart-content-remove", eventMap2);

        html.append(this.createScript(idMap));

        html.append("<iframe name='smart-content' id='smart-content-iframe' src='/iw-cc/livesite/blank.html' frameborder='0' marginwidth='0' marginheight='0' scrolling='no' ></iframe>");
        
    }

    /**
     * The <code>getLastModifiedDate</code> method determines the last date and
     * time the given source file was last modified.
     * 
     * @param dcrVpath the vpath of the file
     * @return Date modified date of file, or null if it does not exist or cannot be read.
     * 
     */
    protected Date getLastModifiedDate(String dcrVpath) 
    {        
        CSClient csClient = null;
        
        Date lastModifiedDate = null;
        
        csClient = LiveSiteContext.getInstance((HttpServletRequest) this.pageContext.getRequest(), 
                (HttpServletResponse) this.pageContext.getResponse()).getCSClient();
        try {
            if( NodeHelper.fileExists(dcrVpath, csClient) )
            {
                lastModifiedDate = NodeHelper.getLastModifiedDate(csClient.getFile(new CSVPath(dcrVpath)));
            }
        } catch (CSException e) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("getLastModifiedDate: error while communicating with teamsite. " +
                        " unable to retrieve last modified date for file:" + dcrVpath, e);
            }
        } 
        return lastModifiedDate;
    }

}
