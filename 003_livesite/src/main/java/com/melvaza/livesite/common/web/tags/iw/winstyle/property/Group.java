/*
 * Renders one property group as HTML, wrapped around the already evaluated output of its child
 * tags. doInitBody takes the PropertyGroup model from the request, and buildTagHTML and buildLabel
 * use it to build a div whose attributes, hidden inputs and buttons depend on whether the group is
 * replicatable, sits in an OptimizedSection ancestor, or is plain. doAfterBody writes that markup
 * to the enclosing writer and then calls reset. Meanwhile addProperty collects id/permission pairs
 * and adds to the group height. Clearing that state after each group lets a reused tag instance
 * start again from the base height.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.model.property.PropertyGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class is used to model a property group.  It also contains
 * methods for building the HTML for displaying the group and all
 * its children properties.
 */
public class Group extends BaseTag
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Slot indexes into each two-element String array held in mPropertyPermissions: slot 0 is the
    * property id, slot 1 its permission.
    */
   protected static final short PROPERTY_ID = 0;
   protected static final short PROPERTY_PERMISSION = 1;   

   // this list stores the properties and their permission settings
   // (ie. edit or view) belonging to this group
   private List mPropertyPermissions = new ArrayList();

   /**
    * The properties and their permission settings
    *
    * @return A list arrays, each array contains 2 elements: The property id and permission
    */   
   public List getPropertyPermissions()
   {
      // Returns the field itself, so a caller's changes to the list alter this tag's state until
      // reset clears it.
      return mPropertyPermissions;
   }
   
   // the group height (in pixels)
   private long mHeight = GROUP_BASE_HEIGHT;

   /**
    * Used to get the group's height.
    *
    * @return The group's height
    */
   public long getHeight()
   {
      // Base height plus the height passed to every addProperty call since the last reset.
      return mHeight;   	
   }
   
   /**
    * Adds a property to this group - typically called from child Property tags
    *
    * @param id         The property's id
    * @param permission The property's permission setting: "edit" or "view"
    * @param height     The property's height (including label)
    */
   public void addProperty(String id, String permission, long height)
   {
   	// properties with an empty id are not recorded
   	if (!id.equals(""))
   	{
   		// add report of property id and permission
   		String[] property = new String[2];
   		property[PROPERTY_ID] = id;
   		property[PROPERTY_PERMISSION] = permission;
   		mPropertyPermissions.add(property);   		
   	}
   	// Height is added even when the id is empty and nothing is recorded. For example, properties
   	// of 40 and 25 pixels raise the group by 65 over the base.
   	mHeight += height;
   }   

   /**
    * End of tag processing
    *
    * @return SKIP_BODY
    */
   @Override
   public int doAfterBody() throws JspException
   {
      // The body content buffers the child tags' output; buildTagHTML reads it through
      // getBodyContent.
      BodyContent body = getBodyContent();
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      // The pattern allows any spaces inside the delimiters, so both <% context %> and <%context%>
      // become the request's context path. With context path /ls, <% context
      // %>/livesite/img/ColorIcon.gif becomes /ls/livesite/img/ColorIcon.gif.
      String html = buildTagHTML().replaceAll("<% *context *%>", request.getContextPath());
                     
      try
      {
         // Text written to the body content stays buffered, so the finished markup goes to the
         // enclosing writer to reach the page.
         JspWriter out = body.getEnclosingWriter();
         out.print(html);
      }
      catch (IOException ioe) 
      { 
         // A write failure is only logged; the method still resets and returns SKIP_BODY without
         // raising a JspException.
         mLogger.error("Error in Group: "+ioe); 
      }
      
      reset();
      // SKIP_BODY stops any further body evaluation, so the markup is written once per tag.
      return SKIP_BODY;
   }

   /**
   *
   * Reset the member variables (done prior to generating a new property
   * tag in case tags are reused.)
   *
   */
   @Override
   protected void reset()
   {
      // The inherited state is cleared first; then the permission list is emptied and the height
      // returns to the base, as in a fresh instance.
      super.reset();
      mPropertyPermissions.clear();
      mHeight = GROUP_BASE_HEIGHT;
   }
   
   // the property group being rendered
   protected PropertyGroup mGroup = null;
   
   /**
    * Called immediately before the tag's HTML is processed
    */
   @Override
   public void doInitBody() throws JspException 
   {
   	// The container calls this before the body is first evaluated. The request must hold a
   	// PropertyGroup under propertyGroup by then, because buildLabel and buildTagHTML dereference
   	// mGroup.
   	mGroup = (PropertyGroup)pageContext.getRequest().getAttribute("propertyGroup");      
   }

   /**
    * Builds the group's label
    *
    * @return The group's label
    */
   protected String buildLabel()
   {
      StringBuffer label = new StringBuffer();
      
      String cloneGroupId = getCloneGroupId(mGroup);

      label.append("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
      label.append("<tr>");
      
      label.append("<td class='winFont' width='100%' style='font-weight:bold;'>");
      String spanClass = "";
      boolean isOptimizedSection = false;
      // Here the decoration depends on how many properties the nearest OptimizedSection's
      // optimized group holds. More than one gives optimizedPropertyOn; otherwise it is
      // optimizedPropertyOff.
      if(isOptimizedSection(cloneGroupId))
      {
    	  isOptimizedSection=true;
    	  OptimizedSection optimizedSection = (OptimizedSection)TagSupport.findAncestorWithClass(this, OptimizedSection.class);
    	  int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();

    	  if (numOfOptimizedItems > 1)
    	  {
    		  spanClass = "optimizedItemDecorations optimizedPropertyOn";
    	  }
    	  else
    	  {
    		  spanClass="optimizedItemDecorations optimizedPropertyOff";
    	  }
      }
     
      label.append("<span class=\"" + spanClass +"\" ");
      label.append(isOptimizedSection ? new StringBuilder("clone-group-id='").append(cloneGroupId).append("'").toString() : "");
      label.append(">");
      // A random six-character alphanumeric suffix gives each toggle span its own id, which the
      // click handler below is keyed on. Letters and digits need no quotes in the id attribute.
      String id = "group_"+RandomStringUtils.randomAlphanumeric(6);
      label.append("<span id="+id);
      label.append(" class='propertyToggle'>&minus;</span>");
      label.append("<span iw-label='true'>").append(getName()).append("</span>");
     
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      String isInContextEdit = request.getParameter("isInContextEdit");
      // Plain groups close the label cell here. Replicatable or optimized groups also get a
      // replicant-position placeholder and a 64-pixel cell for action buttons.
      if(!mGroup.isReplicatable() && !isOptimizedSection)
      {
        label.append("</span>");
        label.append("</td>");   
      }
      else
      { 
          label.append("&nbsp;<span id='replicant-position'></span>");
          label.append("</span>");
          label.append("</td>");
          label.append("<td width='64' nowrap='true'>");
         
          // When the request has isInContextEdit=true, the button cell stays empty. Otherwise
          // optimized groups get optimized buttons only while optimization is enabled, and the
          // remaining (replicatable) groups get replicant buttons.
          if (!"true".equals(isInContextEdit))
          {
        	  if(isOptimizedSection && isOptimizationEnabled())
              {
                  label.append(buildOptimizedActionButtons(mGroup));
              }
        	  else if(!isOptimizedSection)
        	  {
        		  label.append(buildReplicantActionButtons(mGroup));
        	  }
          } 
          	label.append("</td>");
      }
      label.append("</tr>");
      label.append("</table>");
      
      // createScript takes a map from element id to a map of event name to handler. Here, a click
      // on the toggle span calls togglePropertyVisibility on its parent property node.
      Map eventMap = new HashMap();
      eventMap.put("click","togglePropertyVisibility(getParentPropertyNode(this));");

      Map idMap = new HashMap();
      idMap.put(id, eventMap);
      
      label.append(createScript(idMap));
      return label.toString();
   }

   /**
    * Builds the group's HTML
    *
    * @return The group's HTML
    */
   protected String buildTagHTML()
   {
	      StringBuffer html = new StringBuffer(1024);

	      String cloneGroupId = getCloneGroupId(mGroup);

	      // The outer div carries the group's id, type, exposure flag and parent path, and stays
	      // open until the end of this method.
	      html.append("<div property-id=\"").append(getID()).append("\"");
	      html.append(" property-type=\"").append(mGroup.getType()).append("\"");
	      html.append(" property-exposed=\"").append(mGroup.getIsExposed()).append("\"");
	      html.append(" xpath=\"").append(mGroup.getParentPath()).append("\"");
	      
	      // One of three branches finishes the opening tag: replicatable groups, groups in an
	      // optimized section, or plain groups, which only close it.
	      if(mGroup.isReplicatable())
	      {
	         html.append(" optimized-element='false' ");
	         html.append(" source-id='").append(mGroup.getID()).append("' ");
	         html.append(" replicatable-element='true'");
	         html.append(" clone-group-id='").append(cloneGroupId).append("'>");     
	         // Hidden inputs take getID() for the element id and getReqParamID() for the submitted
	         // name, each with a field prefix. An ID of p1 gives ids source-id:p1 and
	         // clone-group-id:p1.
	         String htmlSourceId = "source-id:" + getID();
	         String htmlSourceIdReqParam  = "source-id:" + getReqParamID();
	         html.append("<input source-id='").append(mGroup.getID()).append("' type='hidden' name='").append(htmlSourceIdReqParam).append("' ").append("id='").append(htmlSourceId).append("'");
	         html.append(" value='").append(mGroup.getID());
	         html.append("'>");          
	         String htmlCloneId = "clone-group-id:" + getID();
	         String htmlCloneIdReqParam  = "clone-group-id:" + getReqParamID();
	         html.append("<input type='hidden' name='").append(htmlCloneIdReqParam).append("' ").append("id='").append(htmlCloneId).append("'");
	         html.append(" value='").append(cloneGroupId);
	         html.append("'>");
	      }
	      else if (isOptimizedSection(cloneGroupId))
	      {
	    	
	   		  html.append(" optimized-element='" + mGroup.isOptimized() + "' ");
	   		  html.append(" optimizable-element='" + mGroup.isOptimizable() + "' ");
	   		  
	   		  OptimizedSection optimizedSection = (OptimizedSection)TagSupport.findAncestorWithClass(this, OptimizedSection.class);
	   		  // The group is the section's control when its ID equals the ID of the optimized
	   		  // group's control.
	   		  boolean isControl = optimizedSection.getOptimizedGroup().getControl().getID().equals(mGroup.getID());
	   		  
	   		  html.append(" is-control-element='" + (isControl?"true":"false") + "'");
	   		  
	   		  html.append(" clone-group-id='").append(cloneGroupId).append("' ");
	   		  html.append(" source-id='").append(mGroup.getID()).append("' ");
	   		  
	   		  // With optimization disabled, only the control group stays visible; every other
	   		  // group in the section is rendered with display:none.
	   		  if(!isOptimizationEnabled() && isOptimizedSection(cloneGroupId) && optimizedSection.getOptimizedGroup().getControl()!= mGroup)
	   		  {
	   			  html.append("style=\"display:none\">");
	   		  }
	   		  else
	   		  {
	   			  html.append(">");
	   		  }
	   		  String htmlSourceId = "source-id:" + getID();
	          String htmlSourceIdReqParam  = "source-id:" + getReqParamID();
	          html.append("<input source-id='").append(mGroup.getID()).append("' type='hidden' name='").append(htmlSourceIdReqParam).append("' ").append("id='").append(htmlSourceId).append("'");
	          html.append(" value='").append(mGroup.getID());
	          html.append("'>");          
	          String htmlCloneId = "clone-group-id:" + getID();
	          String htmlCloneIdReqParam  = "clone-group-id:" + getReqParamID();
	          html.append("<input type='hidden' name='").append(htmlCloneIdReqParam).append("' ").append("id='").append(htmlCloneId).append("'");
	          html.append(" value='").append(cloneGroupId);
	          html.append("'>");
	      }
	      else
	      { 
	          html.append(">");
	      }
	      
	      String htmlPositionId = "position:"+getID();
	      String htmlPositionIdReqParam = "position:"+getReqParamID();
	      // Every group emits these inputs, and its position is submitted under the
	      // position:-prefixed parameter name.
	      html.append("<input type='hidden' name='groupID' id='groupID' value='").append(getID()).append("'>");
	      
	      html.append("<input type='hidden' id='").append(htmlPositionId).append("' name='").append(htmlPositionIdReqParam);
	      html.append("' value='"+mGroup.getPosition()+"'>");
	     
	      // Only exposed groups get the bordered table, label and spacing; unexposed groups output
	      // the child markup directly inside the div.
	      if (mGroup.getIsExposed())
	      {
	         String tableClass = "grayborder tablePadding";
	         String optimizableCloneGroupId = "";
	         
	         if(isOptimizedSection(cloneGroupId))
	         {
	        	 
	    		 OptimizedSection optimizedSection = (OptimizedSection)TagSupport.findAncestorWithClass(this, OptimizedSection.class);
	    		 int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();
	    		    
	    		 // A count of exactly one gives optimizedPropertyOff here; any other count gives
	    		 // optimizedPropertyOn.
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
	         
		     html.append("<table cellspacing='1' border='0' width='100%' class='" + tableClass + "' " + optimizableCloneGroupId + "><tr><td>");
		     html.append("<div iw-type='property-label'>").append(buildLabel()).append("</div>");
		     html.append("<p style='margin:8px;'></p>");
		     
		     StringBuffer propertyHtml = new StringBuffer();
		     // Child property markup comes first; in optimized sections the short-name editor is
		     // appended after it.
		     propertyHtml.append(getBodyContent().getString());
		     
	         StringBuffer finalPropertyHtml = new StringBuffer();
			
		     if(isOptimizedSection(cloneGroupId))
		     {
		
		    	 OptimizedSection optimizedSection = (OptimizedSection)TagSupport.findAncestorWithClass(this, OptimizedSection.class);
		    	 int numOfOptimizedItems = optimizedSection.getOptimizedGroup().getProperties().size();

		    	 String optimizedPropertyClass = numOfOptimizedItems>1?"optimizedPropertyOn":"optimizedPropertyOff";
		
		    	 // The short-name block is tagged with the control's clone group id, not this
		    	 // group's own.
		    	 String controlCloneGroupId = getCloneGroupId(optimizedSection.getOptimizedGroup().getControl()); 
				
		    	 propertyHtml.append("<div class='optimizedItemDecorations " + optimizedPropertyClass + "' " + "clone-group-id" + "='" + controlCloneGroupId +"'>");   
		    	 
		
				propertyHtml.append("<p style='margin:5px;'></p>");
				
				propertyHtml.append("<table cellpadding='0' cellspacing='0' border='0'>");
				propertyHtml.append("<tr>");
				propertyHtml.append("<td nowrap='nowrap'>").append(getMessage("ComponentProperties.ShortName")).append(" &nbsp;</td>");
				propertyHtml.append("<td>");
				propertyHtml.append("<input type=\"text\"");
				// The short name is HTML-escaped into the value. The error row and span reuse the
				// input's id with _ERR_MSG suffixes, so they can be found from the id that the
				// validation handlers receive.
				propertyHtml.append(" name=\"").append(getReqParamID()).append("_SHORTNAME\"").append(" id=\"").append(getID()).append("_SHORTNAME\" value=\""+ StringEscapeUtils.escapeHtml4(mGroup.getShortName()));
				propertyHtml.append("\" class=\"winFont\"").append(" size='40' maxlength='40' onblur='onBlurValidateShortName(this.id)' shortNameInput='true'");
				propertyHtml.append(" onkeypress='return onKeypressValidateShortName(event, this.id)'>");
				propertyHtml.append("</td>");
				propertyHtml.append("</tr>");
				propertyHtml.append("<tr id='").append(getID()).append("_SHORTNAME_ERR_MSG_TR").append("'>");
				propertyHtml.append("<td nowrap='nowrap'>&nbsp;</td>");
				propertyHtml.append("<td>");
				propertyHtml.append("<span id=\"").append(getID()).append("_SHORTNAME_ERR_MSG_SPAN\"  class='noShortNameErrorMsg'>").append("</span>");
				propertyHtml.append("</td>");
				propertyHtml.append("</tr>");
				propertyHtml.append("</table>");
					
		  	    propertyHtml.append("</div>");      
		     }
		
		     html.append("<div iw-type='property-body'>");
		     html.append(propertyHtml);//regular property
		     html.append("</div>");
		     html.append(finalPropertyHtml);
		     html.append("</td></tr></table>");
		
		     // Replicatable and optimized groups get a notice link. On click it hides itself and
		     // returns false, so the # href does not navigate.
		     if(mGroup.isReplicatable() || isOptimizedSection(cloneGroupId))
		     {
		       html.append("<a class='replicant-copied' href='#' onclick=\"style.display='none';return false;\">");
		       html.append(getMessage("ComponentProperties.NewReplicantCreated"));
		       html.append("</a>");
	         }          
		     html.append("<p style='margin:8px;'></p>");
         }
         else
         {
             html.append(getBodyContent().getString());
         }
        
         html.append("</div>");
         
         return html.toString();
     }
  }
