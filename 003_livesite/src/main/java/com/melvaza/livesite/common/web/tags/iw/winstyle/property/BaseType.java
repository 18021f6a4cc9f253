package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.model.property.Property;
import com.melvaza.livesite.model.property.PropertyGroup;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.ui.teamsite.ecmconnector.otca.OTCAConnectorConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Base type tag all windows properties must inherit from.  This tag will handle the common HTML and JavaScript for all property
 * 	types.
 */
public abstract class BaseType extends BaseTag
{

	private static final long serialVersionUID = 1L;
	protected static final String JSP_PROPERTY_ROOT = "/livesite/includes/tlds/property";

	protected Property mProperty = null;

	private String mSimpleValue = "";
	public String getGroupID(){return getTokenizedID(mGroupID);}	private String mGroupID = "";
	public void setGroupID(String groupID){mGroupID = groupID;}
	public String getSimpleValue(){return mSimpleValue;}
	public void setSimpleValue(String simpleValue){mSimpleValue = simpleValue;}

	/** if this property is grouped */
	public boolean getIsGrouped(){return mIsGrouped;}				private boolean mIsGrouped = false;
	public void setIsGrouped(boolean isGrouped){mIsGrouped = isGrouped;}

	/** if this property has properties dependent upon it */
	public boolean getHasDependentProperties(){return mHasDependentProperties;}
	private boolean mHasDependentProperties = false;
	public void setHasDependentProperties(boolean hasDependentProperties){mHasDependentProperties = hasDependentProperties;}

	/** if this property is auto updated; its label is then shown in red */
	public boolean getIsAutoUpdated() {return mIsAutoUpdated;}		private boolean mIsAutoUpdated = false;
	public void setIsAutoUpdated(boolean isAutoUpdated) {mIsAutoUpdated = isAutoUpdated;}

	public boolean getIsDisabled() {return false;}

	/**
	 * Build the label for the form element that resides above the form input field
	 *
	 * @return Returns the HTML string that is the label
	 */
	protected String buildLabel()
	{
		String componentName = getName();
		StringBuffer label = new StringBuffer();

		// Holds one clone group id for the whole label, used by both the optimized check and the
		// span attribute.
		String cloneGroupId = getCloneGroupId(mProperty);

		label.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
		label.append("<tr>");
			label.append("<td class='winFont' width='100%' style='font-weight:bold;'>");
			String spanClass = "";
			boolean isOptimizedSection = false;
			// Inside an optimized section the label needs an OptimizedSection ancestor. Its span
			// is marked on only when that group holds more than one property: one property gives
			// optimizedPropertyOff, two give optimizedPropertyOn.
			if (isOptimizedSection(cloneGroupId))
			{
				isOptimizedSection = true;
				OptimizedSection optimizedSection = (OptimizedSection) findAncestorWithClass(this, OptimizedSection.class);
				int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();
				if (numOfOptimizedItems > 1)
				{
					spanClass = "optimizedItemDecorations optimizedPropertyOn";
				}
				else
				{
					spanClass = "optimizedItemDecorations optimizedPropertyOff";
				}
			}
			label.append("<span class=\""+spanClass+"\" ").append(isOptimizedSection ? "clone-group-id='"+cloneGroupId+"'" : "").append(">");
				// Each label gets its own random six-character span id, so the click handler at
				// the end binds to this label only.
				String id = "basetype_" + RandomStringUtils.randomAlphanumeric(6);
				label.append("<span id=" + id);
					label.append(" class='propertyToggle'>&minus;</span>");
					if (getIsAutoUpdated())
					{
						label.append("<script type='text/javascript'>document.propertyAutoUpdated=true;</script>");
						label.append("<span style='color:red;' iw-label='true'>").append(componentName).append("</span>");
					}
					else
					{
						label.append("<span iw-label='true'>").append(componentName).append("</span>");
					}

					// First, check and see if we are in context edit mode here and hide the property action buttons
					HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
					String isInContextEdit = request.getParameter("isInContextEdit");

					// This branch adds a second cell for action buttons, so each branch closes the
					// span and cell itself. Keep both branches' closing tags matched.
					if (mProperty.isReplicatable() || isOptimizedSection)
					{
						label.append("<span id='replicant-position'></span>");
				label.append("</span>");
					label.append("</td>");
						 label.append("<td width='64' nowrap='true'>");
						 	//If the value is set to true then we dont need to see the replicate button
					 		if(!"true".equals(isInContextEdit)){
					 			// Optimized buttons appear only while optimization is enabled;
					 			// replicant buttons always appear outside in-context edit.
					 			if(isOptimizedSection) {
					 				label.append(isOptimizationEnabled()?buildOptimizedActionButtons(mProperty):"");
					 			}
					 			else {
					 				label.append(buildReplicantActionButtons(mProperty));
					 			}
					 		}
					 	label.append("</td>");
					}
					else
					{
					label.append("</span>");
					label.append("</td>");
					}
		label.append("</tr>");
		label.append("</table>");

		// Maps the toggle span id to its click handler; createScript turns this into the binding
		// script appended after the table.
		Map eventMap = new HashMap();
		eventMap.put("click", "togglePropertyVisibility(getParentPropertyNode(this));");
		Map idMap = new HashMap();
		idMap.put(id, eventMap);

		label.append(createScript(idMap));

		return label.toString();
	}

	/**
	 * Build the HTML for the property
	 *
	 * @param html Contains the HTML for the form input field
	 * @throws JspException exception that occurs it writing the property html to the page
	 */
	protected abstract void getPropertyHTML(StringBuffer html) throws JspException;

	/**
	 * Reset the superclass tag attributes
	 */
	@Override
	protected void reset()
	{
		// Clears the per-use attributes so a reused tag instance does not carry them into the next
		// property.
		super.reset();
		mSimpleValue = "";
		mIsGrouped = false;
		mHasDependentProperties = false;
	}

	/**
	 * Output the HTML that defines this property
	 *
	 * @return Returns the HTML string that will be output to the page
	 * @throws JspException exception that occurs while writing HTML to the page
	 */
	protected String buildTagHTML() throws JspException
	{
		// get a simple reference to the property bean
		mProperty = (Property)pageContext.getRequest().getAttribute("property");

		StringBuffer html = new StringBuffer(1024);

		// don't create a summary property if magellan is not activated
		if( (mProperty instanceof SummaryProperty) == true )
		{
			boolean isMagellanConfigured = OTCAConnectorConfig.isOTCAActive();

			if( isMagellanConfigured == false)
			{
				// A summary property renders as an empty string, so doAfterBody prints nothing for
				// it.
				return html.toString();
			}
		}

		//  build the id and some some basic properties

		html.append( "<div property-id=\"" ).append( getID() ).append( "\"" );
			html.append( " property-type=\"" ).append( mProperty.getType() ).append( "\"" );
			html.append( " property-layout=\"" ).append( mProperty.getLayout() ).append( "\"" );
			html.append( " property-exposed=\"" ).append( mProperty.getIsExposed() ).append( "\"" );
			html.append( " xpath=\"" ).append( mProperty.getParentPath() ).append( "\"" );

		String cloneGroupId = getCloneGroupId(mProperty);

		// Each of the three branches must finish the div start tag with '>'. Here the source-id
		// attribute carries it.
		if (mProperty.isReplicatable())
		{
			html.append(" optimized-element=\'" + false + "\' ");
			html.append(" clone-group-id=\'").append(cloneGroupId).append("\'");
			html.append(" replicatable-element=\'" + true + "\'");
			html.append(" source-id=\'").append(mProperty.getID()).append("\'>");

			// Build the source id
			String htmlSourceId =  "source-id:" + getID();
			String htmlSourceIdReqParam =  "source-id:" + getReqParamID();

			html.append( "<input source-id=\'").append(mProperty.getID()).append("\' type='hidden' name='" ).append(htmlSourceIdReqParam).append( "' " )
				.append("id='").append(htmlSourceId).append("'");
			html.append( " value='" ).append( mProperty.getID() );
			html.append( "'>" );

			// Build the cloneGroupId
			String htmlCloneId =  "clone-group-id:" + getID();
			String htmlCloneIdReqParam =  "clone-group-id:" + getReqParamID();

			html.append( "<input type='hidden' name='" ).append(htmlCloneIdReqParam).append( "' " )
				.append("id='").append(htmlCloneId).append("'");
			html.append( " value='" ).append(cloneGroupId);
			html.append( "'>" );

		}
		// If this property is as part of a optimized section
		else if(isOptimizedSection(cloneGroupId))
			{

				html.append(" optimized-element=\'" + mProperty.isOptimized() + "\' ");
				html.append(" optimizable-element=\'" + mProperty.isOptimizable() + "\' ");

				if (getIsGrouped())
				{
					html.append(" parent-group-clone-group-id=\'" + getCloneGroupId(((PropertyGroup)mProperty.getParent())) + "\' ");
				}

				OptimizedSection optimizedSection = (OptimizedSection) findAncestorWithClass(this, OptimizedSection.class);

				// find out if this proprety is the control property
				boolean isControl = optimizedSection.getOptimizedGroup().getControl().getID().equals(mProperty.getID());
				html.append(" is-control-element=\'" + (isControl?"true":"false") + "\'");

				html.append(" source-id=\'").append(mProperty.getID()).append("\'");
				html.append(" clone-group-id=\'").append(cloneGroupId).append("\' ");

				// Hide non-control properties when optimization is disabled
				if (!isOptimizationEnabled() && isOptimizedSection(cloneGroupId) && optimizedSection.getOptimizedGroup().getControl() != mProperty)
				{
					html.append("style=\"display:none\">");
				}
				else
				{
					html.append(">");
				}

				// Build the source id
				String htmlSourceId =  "source-id:" + getID();
				String htmlSourceIdReqParam =  "source-id:" + getReqParamID();

				html.append( "<input source-id=\'").append(mProperty.getID()).append("\' type='hidden' name='" ).append(htmlSourceIdReqParam).append( "' " )
					.append("id='").append(htmlSourceId).append("'");
				html.append( " value='" ).append( mProperty.getID() );
				html.append( "'>" );

				// Build the cloneGroupId only if its a page editor property
				// That is, it can have a short name
				if (mProperty.isPageEditor())
				{
					String htmlCloneId =  "clone-group-id:" + getID();
					String htmlCloneIdReqParam =  "clone-group-id:" + getReqParamID();

					html.append( "<input type='hidden' name='" ).append(htmlCloneIdReqParam).append( "' " )
					.append("id='").append(htmlCloneId).append("'");
					html.append( " value='" ).append(cloneGroupId);
					html.append( "'>" );
				}
		}
		else
		{
			html.append( ">" );
		}

		// The source-id input is added here only when neither branch above has already written
		// one, so each property posts it once.
		if (getIsGrouped())
		{
			String htmlGroupId =  "group-id:" + getID();
			String htmlGroupIdReqParam =  "group-id:" + getReqParamID();

			html.append("<input type='hidden' name='").append(htmlGroupIdReqParam).append( "'" );
				html.append(" id='").append(htmlGroupId).append("' value='").append(getGroupID()).append("'>");

			if(!mProperty.isReplicatable() && !isOptimizedSection(cloneGroupId))
			{
				String htmlSourceId =  "source-id:" + getID();
				String htmlSourceIdReqParam =  "source-id:" + getReqParamID();

				html.append( "<input type='hidden' name='" ).append(htmlSourceIdReqParam).append( "' " )
					.append("id='").append(htmlSourceId).append("'");
				html.append( " value='" ).append( mProperty.getID() );
				html.append( "'>" );
			}

		}

		// Field names use getReqParamID(), while element ids use getID().
		String htmlPositionId = "position:" + getID();
		String htmlPositionIdReqParam = "position:" + getReqParamID();

		html.append("<input type=\"hidden\" id=\"propertyID\" name=\"propertyID\" value=\"").append(getID()).append("\">");

		html.append( "<input type='hidden' name='" ).append(htmlPositionIdReqParam).append( "' " )
			.append("id='").append(htmlPositionId).append("' value='"+mProperty.getPosition()+"'>\n\n");

		// A property that is not exposed gets only its hidden inputs and the closing div, with no
		// label or body.
		if (mProperty.getIsExposed())
		{
			// Add the three validation elements only if they are defined
			if (!mProperty.getMin().equals("") || !mProperty.getMax().equals("") || !mProperty.getMask().equals(""))
			{
				html.append("<span id='validation' style='display:none;'>\n");
					html.append("<span id='min'>").append(mProperty.getMin()).append("</span>\n");
					html.append("<span id='max'>").append(mProperty.getMax()).append("</span>\n");
					html.append("<span id='mask'>").append(StringUtil.toHTMLEntity(mProperty.getMask())).append("</span>\n");
					html.append("<span id='name'>").append(getName());
					if (mProperty.isReplicatable() || isOptimizedSection(cloneGroupId))
					{
						html.append("&nbsp;").append("<span id='validation-replicant-position'></span>");
					}
					html.append("</span>\n");
				html.append("</span>\n\n");
			}

			// Hide the property body of non-control properties when optimization is disabled
			OptimizedSection optimizedSection = (OptimizedSection) findAncestorWithClass(this, OptimizedSection.class);
			StringBuffer propertyHtml = new StringBuffer();
			if (!isOptimizationEnabled() && isOptimizedSection(cloneGroupId) && optimizedSection.getOptimizedGroup().getControl() != mProperty)
			{
				propertyHtml.append("<span style=\"display:none\">");
				// getPropertyHTML fills propertyHtml, and the short-name block below is appended
				// to the same buffer.
				getPropertyHTML(propertyHtml); // Build the property specific HTML
				propertyHtml.append("</span>");
			}
			else
			{
				getPropertyHTML(propertyHtml); // Build the property specific HTML
			}

			String tableClass = "grayborder tablePadding";
			String optimizableCloneGroupId = "";
			// With optimization enabled, one property in the group gives optimizedPropertyOff and
			// two or more give optimizedPropertyOn. Disabled, the plain gray classes stay.
			if (isOptimizedSection(cloneGroupId) && isOptimizationEnabled())
			{
				int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();
				if (numOfOptimizedItems == 1)
				{
					tableClass = "optimizedItemDecorations grayborder tablePadding optimizedPropertyOff";
				}
				else
				{
					tableClass = "optimizedItemDecorations grayborder tablePadding optimizedPropertyOn";
				}
				optimizableCloneGroupId = "clone-group-id='" + cloneGroupId + "'";
			}

			html.append("<table cellspacing='1' border='0' width='100%' class='"+tableClass+"' "+optimizableCloneGroupId+" style='min-width: 675px;'>");
				html.append("<tr>");
					html.append("<td>");
						// buildLabel reads mProperty and the optimized state, so it must run after
						// mProperty is set above.
						html.append("<div iw-type='property-label'>").append(buildLabel()).append("</div>"); // Build global label HTML
						html.append("<p style='margin:5px;'></p>");
						StringBuffer finalPropertyHtml = new StringBuffer();
						if( isOptimizedSection(cloneGroupId)	)
						{
							int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();
							String optimizedPropertyClass = numOfOptimizedItems > 1 && isOptimizationEnabled() ? "optimizedPropertyOn" : "optimizedPropertyOff";
							// The short-name wrapper carries the control property's clone group
							// id, not this property's own.
							String controlCloneGroupId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl());

							propertyHtml.append("<div class=\'optimizedItemDecorations " + optimizedPropertyClass + "\' "+
									"clone-group-id" + "=\'" + controlCloneGroupId + "\'>"
									);

							propertyHtml.append("<p style='margin:5px;'></p>");
							propertyHtml.append("<table cellpadding='0' cellspacing='0' border='0'>");
								propertyHtml.append("<tr>");
								  // Use the context specific short name type input box
								  propertyHtml.append("<td nowrap='nowrap'>").append(getMessage("ComponentProperties.ShortName")).append(" &nbsp;</td>");
								  propertyHtml.append("<td>");
								  propertyHtml.append("<input type=\"text\"");
									propertyHtml.append(" name=\"").append(getReqParamID()).append("_SHORTNAME\"").append(" id=\"")
				                    .append(getID()).append("_SHORTNAME\" value=\"" + mProperty.getShortName());
									propertyHtml.append("\" class=\"winFont\"").append(" size='40' maxlength='40' onblur='onBlurValidateShortName(this.id)' shortNameInput='true'");
									propertyHtml.append(" onkeypress='return onKeypressValidateShortName(event, this.id)'>");
								  propertyHtml.append("</td>");
				        propertyHtml.append("</tr>");
				        propertyHtml.append("<tr id='").append(getID()).append("_SHORTNAME_ERR_MSG_TR'").append(">");
					      propertyHtml.append("<td nowrap='nowrap'>&nbsp;</td>");
					      propertyHtml.append("<td>");
					      propertyHtml.append("<span id=\"").append(getID()).append("_SHORTNAME_ERR_MSG_SPAN\"  class='noShortNameErrorMsg'>").append("</span>");
					      propertyHtml.append("</td>");
				        propertyHtml.append("</tr>");
							propertyHtml.append("</table>");
							propertyHtml.append("</div>");
							finalPropertyHtml.append(propertyHtml);
						}
						else
						{
							finalPropertyHtml.append(propertyHtml);
						}

						html.append("<div iw-type='property-body'>").append(finalPropertyHtml).append("</div>");
					html.append("</td>");
				html.append("</tr>");
			html.append("</table>");

			//if replicatable or optimized, then show new replicant copied text
			if (mProperty.isReplicatable() || isOptimizedSection(cloneGroupId))
			{
				html.append("<a class='replicant-copied' href='#' onclick=\"style.display='none';return false;\">");
					html.append(getMessage("ComponentProperties.NewReplicantCreated"));
				html.append("</a>");
			}
			html.append("<p style='margin:8px;'></p>");
		}

		html.append("</div>");

		return html.toString();
	}

	/**
	 * Output the HTML that defines this property
	 *
	 * @return Returns SKIP_BODY
	 * @throws JspException this is a JSP exception
	 */
	public int doAfterBody() throws JspException
	{
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		//
		// Replace the <%context%> special token by the the correspondent context path.
		//
		String html = buildTagHTML();
		// Matches the context token with optional spaces, so "<% context %>" becomes "/app" when
		// the context path is "/app".
		html = html.replaceAll( "<% *context *%>", request.getContextPath());

		try
		{
			BodyContent body = getBodyContent();
			body.getEnclosingWriter().print(html);
		}
		catch(IOException ioe)
		{
			mLogger.error("Exception printing tag body: "+ioe);
		}

		// reset() runs after printing whether or not the write succeeded.
		reset();
		return SKIP_BODY;
	}
}
