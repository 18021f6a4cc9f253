/*
 * Body tag that wraps the editors of an optimized property group. doInitBody takes the group from
 * the "baseProperty" request attribute and works out page-editor mode from the
 * "componentPropertiesForm" attribute. doAfterBody then builds the output: in page-editor mode,
 * with the control exposed and optimization enabled, the body is framed in a bordered section with
 * a label bar and toggle buttons; otherwise the body passes through as is. Before writing, "<%
 * context %>" placeholders are replaced with the context path. Nested BaseTag subclasses locate
 * this tag as an ancestor to read its group and page-editor flag.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.web.site.form.ComponentPropertiesForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class OptimizedSection extends BaseTag {

	/**
	 * we are serializable.
	 */
	private static final long serialVersionUID = 1;

        /** position 0 in prop label & host for property id. */
	protected static final short PROPERTY_ID = 0;

	private long mHeight = GROUP_BASE_HEIGHT;
	
	private BaseProperty mBaseProperty = null;
	
	/**
	 * Overwritten on each body evaluation by doInitBody.
	 */
	private boolean mIsPageEditor = true;

	public long getHeight() {
		return mHeight;
	}

	public int doAfterBody() throws JspException {
		final BodyContent body = getBodyContent();
		final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The pattern allows optional spaces, so both "<%context%>" and "<% context %>" become the
		// request's context path.
		final String html = buildTagHTML().replaceAll("<% *context *%>", request.getContextPath());

		try {
			final JspWriter out = body.getEnclosingWriter();
			out.print(html);
		} 
		catch (IOException ioe) {
			// The failure is only logged, so the page goes on rendering without this section's
			// output.
			mLogger.error("Error in Group: " + ioe);
		}

		reset();
		// SKIP_BODY ends after one pass, so the body is evaluated and written once.
		return SKIP_BODY;
	}

	@Override
	protected void reset() {
		super.reset();
	}
	
	/**
	 * Prepare for evaluation of the body.
	 * 
	 * @exception JspException
	 *                thrown if a JSP exception occurs in processing.
	 */
	public void doInitBody() throws JspException {

		// The request attribute must hold the group being rendered; it is later cast to
		// OptimizedGroup by getOptimizedGroup.
		mBaseProperty = (BaseProperty)pageContext.getRequest().getAttribute("baseProperty");
		final ComponentPropertiesForm form = (ComponentPropertiesForm)pageContext.getRequest().getAttribute("componentPropertiesForm");
		if (null != form)
		{
			// Page-editor mode needs a form that is neither a component preview nor a template;
			// with no form the mode is off.
			mIsPageEditor = !form.getIsComponentPreview() && !form.getIsTemplate();
		}
		else
		{
			mIsPageEditor = false;
		}
		// The flag is also stored on the property itself, not only in this tag.
		mBaseProperty.setPageEditor(mIsPageEditor);
	}

	
	protected String buildLabel() {

        final StringBuffer label = new StringBuffer();

        // Outside page-editor mode or with optimization disabled the label is an empty string.
        if (isPageEditor() && isOptimizationEnabled())
        {
        	label.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
	
	        label.append("<tr>");
	        label.append("<td class='winFont' width='100%' style='font-weight:bold;'>");	
	        final String id = "optimized_" + RandomStringUtils.randomAlphanumeric(6);
	        label.append("<span id='" + id + "' class='propertyToggle'>&minus;</span>");
	        label.append(mBaseProperty.getLabel());
	        
			String optimizedPropertyDisabled = "";
			final BaseProperty property = getOptimizedGroup().getControl();
			// The cast makes PropertyGroup controls answer canBeOptimized through their own type;
			// either way a "no" appends " optimizedDisabled" to the button classes.
			if (property instanceof PropertyGroup) {
				optimizedPropertyDisabled = ((PropertyGroup)property).canBeOptimized() ? "" : " optimizedDisabled"; 
			}
			else {
				optimizedPropertyDisabled = property.canBeOptimized() ? "" : " optimizedDisabled";
			}
			
			final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			final String isInContextEdit=request.getParameter("isInContextEdit");
			String optimizedItemId="";
			// During in-context editing the button cell is left out, optimizedItemId stays empty
			// and no handler is registered for it below.
			if (!"true".equals(isInContextEdit)) {
	            label.append("<td width='110' nowrap='true' align='right'>");
		        final int numOfOptimizedItems = getOptimizedGroup().getProperties().size();
				// A group of three properties gives "optimizedButton optimizedOn"; a group of one
				// gives "optimizedButton optimizedOff".
				final String optimizedButtonClass = numOfOptimizedItems > 1 ? "optimizedButton optimizedOn" : "optimizedButton optimizedOff";
				optimizedItemId = "optimizedItem_" + RandomStringUtils.randomAlphanumeric(6);
		    	label.append("<div id='" + optimizedItemId + "' class='optimizedItemDecorations " + 
		    			optimizedButtonClass + optimizedPropertyDisabled + "' ");
		    	label.append(ATTRIBUTE_CLONE_GROUP_ID + "='" + getCloneGroupId(getOptimizedGroup().getControl()) + "'>");
		    	label.append("</div>");
	            label.append("</td>");
	        }
	        label.append("</td>");
	        label.append("</tr>");
	        label.append("</table>");

	        final Map<String,String> eventMap = new HashMap<String, String>();
	        eventMap.put("click", "togglePropertyVisibility(getParentPropertyNode(this));");

	        final Map<String,Map<String,String>> idMap = new HashMap<String, Map<String, String>>();
	        idMap.put(id, eventMap);
	        
			// The minus toggle always gets its handler; the optimized button gets its own map only
			// when it was rendered.
			if (StringUtils.isNotEmpty(optimizedItemId)) {
				// the optimized item button gets its own handler map
				final Map<String,String> itemEventMap = new HashMap<String, String>();
				itemEventMap.put("click", "toggleOptimized(this, getOptimizedSectionNode(this));");
		        idMap.put(optimizedItemId, itemEventMap);
			}
	        
	        label.append(createScript(idMap));
        }
        return label.toString();
    }
	
	protected String buildTagHTML() {

        final StringBuffer html = new StringBuffer(1024);
        final BaseProperty property = getOptimizedGroup().getControl();
        final boolean isExposed = property.getIsExposed();
        
        if (isPageEditor() && isExposed && isOptimizationEnabled())
        {
        	// The group must contain at least one property, since the first one supplies the
        	// wrapper's property-id.
        	final List optimizedProperties = getOptimizedGroup().getProperties();
        	final BaseProperty firstProperty = (BaseProperty)optimizedProperties.get(0);
        	
	    	html.append("<div property-id=\"").append(firstProperty.getID()).append("\"");
	    	html.append(" ").append(ATTRIBUTE_CLONE_GROUP_ID).append("=\"").append(property.getCloneGroupID()).append("\"");
	    	html.append(" property-type=\"").append("Optimized-Section").append("\"");	    	
	    	html.append(">");
	    	html.append("<table cellpadding='5' cellspacing='1' border='0' width='100%' class='grayborder'><tr><td>");
	        html.append("<div iw-type='property-label'>").append(buildLabel()).append("</div>");    	
	    	html.append("<p style='margin:8px;'></p>");
	    	html.append("<div iw-type='property-body'>");
	    	// The buffered body holds the nested property editors already rendered during body
	    	// evaluation.
	    	html.append(getBodyContent().getString());
	      	html.append("</div>");
	    	html.append("</td></tr></table>");
	    	html.append("<p style='margin:8px;'></p>");
	    	html.append("</div>");
        }
        else
        {
	    	// Outside the framed case the body is returned unchanged, without a label or buttons.
	    	html.append(getBodyContent().getString());
        }
    	
    	return html.toString();
	}
	
    /**
     * Valid only when the stored property is an OptimizedGroup; any other type makes this cast
     * fail.
     */
    public OptimizedGroup getOptimizedGroup()
    {
    	return (OptimizedGroup)mBaseProperty;
    }
    
    public BaseProperty getBaseProperty() 
    {
		return mBaseProperty;
	}

	public void setBaseProperty(final OptimizedGroup baseProperty) 
	{
		mBaseProperty = baseProperty;
	}

	public boolean isPageEditor()
	{
		return mIsPageEditor;
	}
}
