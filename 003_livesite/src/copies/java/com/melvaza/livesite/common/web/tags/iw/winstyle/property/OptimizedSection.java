/*
 * Wraps nested property tags in one optimized-section block for the page editor. doInitBody reads
 * the group property and the form from request attributes, then derives page-editor mode and
 * copies that flag onto the property. Nested BaseTag subclasses locate this tag with
 * findAncestorWithClass and read its group through getOptimizedGroup. After the body, doAfterBody
 * either decorates the body with a header or passes it through, substitutes the context path,
 * writes the result to the enclosing writer and resets.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A container tag that takes in property tags and displays them as one unit.
 */
public class OptimizedSection extends BaseTag {
    private static final long serialVersionUID = 1L;
    
    /** Property layout column widths for property (label) column. */
    protected static final short PROPERTY_ID    = 0;
      
    /** The client height of a property. */
    private long mHeight = GROUP_BASE_HEIGHT;
    public long getHeight() {
        return mHeight;
    }
    
    /**
     * Holds the request's "baseProperty" attribute. It must be an OptimizedGroup, because
     * getOptimizedGroup casts it.
     */
    private BaseProperty mBaseProperty = null;
    private boolean mIsPageEditor = true;
    
    //----------------------------------------------------
    // Lifecycle:
    //----------------------------------------------------

    /**
     * This method is invoked by the container after the body
     * has been evaluated.
     * @return int
     * @throws JspException
     */
    public int doAfterBody() throws JspException {      
        BodyContent body = getBodyContent();

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        // Placeholders such as "<%context%>" or "<% context %>" become the request's context path.
        // For example, with context "/app", "<% context %>/img" becomes "/app/img".
        String html = buildTagHTML().replaceAll("<% *context *%>", request.getContextPath());

        try {
            JspWriter out = body.getEnclosingWriter();
            out.print(html);            
        } catch(IOException ioe) {
            // A write failure is only logged; reset and SKIP_BODY still follow.
            mLogger.error("Error in Group: " + ioe);
        }

        //Reset tag specific properties for possible reuse
        reset();

        // SKIP_BODY stops a second evaluation of the body, so the section is emitted once per tag
        // use.
        return SKIP_BODY;
    }

    /**
     * Resets the tag, clearing data in preparation for the tag being reused.
     */
    protected void reset() {
        super.reset();
    }

    public void doInitBody() throws JspException {
        mBaseProperty = (BaseProperty) 
            pageContext.getRequest().getAttribute("baseProperty");

        ComponentPropertiesForm form = (ComponentPropertiesForm) 
            pageContext.getRequest().getAttribute("componentPropertiesForm");

        // Page-editor mode holds only when the form is neither a component preview nor a template.
        mIsPageEditor = (form.getIsComponentPreview() == false && 
                         form.getIsTemplate() == false);

        mBaseProperty.setPageEditor(mIsPageEditor);
    }
        
    /**
     * Builds the visible label for the header area of the group.
     * @return String the visible label or a empty string if no label.
     */
    protected String buildLabel() {     
      StringBuffer label = new StringBuffer();

      // Only render label markup in Page Entry Mode
        if(isPageEditor() && isOptimizationEnabled()) {
            label.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
            label.append("<tr>");
            label.append("<td class='winFont' width='100%' style='font-weight:bold;'>");
            label.append("<span onclick='togglePropertyVisibility(getParentPropertyNode(this));'");
            label.append("class='propertyToggle'>&minus;</span>");
            label.append(mBaseProperty.getLabel());
            String optimizedPropertyDisabled = "";
                            
            BaseProperty property = getOptimizedGroup().getControl();
            // A control that cannot be optimized adds " optimizedDisabled" to the toggle button's
            // classes, using the PropertyGroup form of the check when the control is a group.
            if(property instanceof PropertyGroup) {
                optimizedPropertyDisabled = (((PropertyGroup)property).canBeOptimized()) == true ? "" : " optimizedDisabled";
            } else {
                optimizedPropertyDisabled = (property.canBeOptimized() == true) ? "" : " optimizedDisabled";

            }
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            String isInContextEdit = (String) request.getParameter("isInContextEdit");
            // The toggle cell is left out only when the isInContextEdit parameter is exactly
            // "true"; a missing parameter keeps it.
            if(!"true".equals(isInContextEdit)){
                label.append("<td width='110' nowrap='true' align='right'>"); 
                int numOfOptimizedItems= getOptimizedGroup().getProperties().size();    
                // More than one group member gives "optimizedOn"; a single member gives
                // "optimizedOff".
                String optimizedButtonClass = (numOfOptimizedItems > 1) ? "optimizedButton optimizedOn" : "optimizedButton optimizedOff";
                label.append("<div class='optimizedItemDecorations " + optimizedButtonClass + optimizedPropertyDisabled + "' ");
                label.append(" onclick=\"toggleOptimized(this, getOptimizedSectionNode(this))\"");
                label.append(ATTRIBUTE_CLONE_GROUP_ID +"='" + getCloneGroupId(getOptimizedGroup().getControl()) + "'>");
                label.append("</div>");          

                label.append("</td>");
            }
            label.append("</td>");
            label.append("</tr>");
            label.append("</table>");
        }
            
        return label.toString();
    }
    
    /**
     * Builds the visible tag markup.
     * @return The constructed HTML for the property.
     */
    protected String buildTagHTML() {
        StringBuffer html = new StringBuffer(1024);
        BaseProperty property = getOptimizedGroup().getControl();
        boolean isExposed = property.getIsExposed();
        // The decorated wrapper requires all three conditions; otherwise the evaluated body is
        // emitted unchanged.
        if(isPageEditor() && isExposed && isOptimizationEnabled()) {
            List optimizedProperties = getOptimizedGroup().getProperties();
            // The group must have at least one member here. Its first member supplies the block's
            // property-id.
            BaseProperty firstProperty = (BaseProperty) optimizedProperties.get(0);
            html.append("<div property-id=\"").append(firstProperty.getID()).append("\"");
            // This reads the control's stored id directly. buildLabel, called below, may assign
            // one only after this attribute is written.
            html.append(" clone-group-id=\"").append(property.getCloneGroupID()).append("\"");
            html.append(" property-type=\"").append("Optimized-Section").append("\"");
            html.append(">");
            html.append("<table cellpadding='5' cellspacing='1' border='0' width='100%' class='grayborder'><tr><td>");
            html.append("<div iw-type='property-label'>").append(buildLabel()).append("</div>");
            html.append("<p style='margin:8px;'></p>");
            html.append("<div iw-type='property-body'>");

            html.append(getBodyContent().getString());
            
            html.append("</div>");
            html.append("</td></tr></table>");
            html.append("<p style='margin:8px;'></p>");
            html.append("</div>");
        } else {
            html.append(getBodyContent().getString());
        }

        return html.toString();
    }
    
    public OptimizedGroup getOptimizedGroup(){
        // The cast fails for any property that is not an OptimizedGroup, so nested tags depend on
        // doInitBody or setBaseProperty having stored one.
        return (OptimizedGroup) mBaseProperty;
    }

    /**
     * @return value of mBaseProperty
     */
    public BaseProperty getBaseProperty(){
        return mBaseProperty;
    }

    public void setBaseProperty(OptimizedGroup baseProperty){
        mBaseProperty = baseProperty;
    }

    public boolean isPageEditor()
    {
  	  return mIsPageEditor;
    }
}
