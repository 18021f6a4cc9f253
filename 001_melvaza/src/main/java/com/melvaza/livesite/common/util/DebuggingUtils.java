package com.melvaza.livesite.common.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

/**
 * Debugging utilities
 */
public final class DebuggingUtils {

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	protected DebuggingUtils()
	{
		// EMPTY
	}
	
  /**
   * Called at beginning of render so that we can create a new debug
   * section for each named component.  If you double click on the border
   * of this section you will get a popup of the component model XML and
   * the RequestContext XML that were used to render this component.
   * 
   * @param context request context of the component being rendered
   * @param writer open writer to dump debug html/xml
   * @param parameter identifier to uniquely name debug section
   */
  public static void writePreComponent(final BaseRequestContext context,
      final PrintWriter writer, final String parameter)
  {
    // Opens an outer div that stays open; writePostComponent must close it, once per component.
    // The script depends on child order: firstChild is the hidden popup div and childNodes[2] is
    // the span holding both textareas. Inserting any node before that span breaks the popup. A
    // single "debugInfo" element is created and then reused for every component.
    String debugScript = new StringBuilder().append(
      "\r\n<!-- ================================================== ")
      .append("START COMPONENT[").append(parameter).
      append("] ============================================= -->")
      .append("\r\n<div style=\"border: 10px dotted #404040;\"")
      .append("  ondblclick=\"showDebugDiv(this);\"")
      .append(" onmouseover=\"this.style.border='10px solid #6060ff';\"")
      .append(" onmouseout=\"this.style.border='10px dotted #202020';\"")
      .append(" title=\"DEBUG: Double click on border")
      .append(" to show Component model XML and RequestContext XML used")
      .append(" to render this component (Double click on popup to close it)\">")
      .append("<div style=\"position: absolute; width: 804px; height: 604px;")
      .append(" left: 370px; top: 25px; display: none; border: 5px solid;\"")
      .append(" ondblclick=\"this.style.display='none';\">")
      .append("</div>")
      .append("<script language=\"javascript\">")
      .append("   function showDebugDiv(object){")
      .append("     var debugDiv = document.getElementById('debugInfo');")
      .append("    if(!debugDiv){")
      .append("      debugDiv = object.firstChild.cloneNode(true);")
      .append("      debugDiv.id = \"debugInfo\";")
      .append("      debugDiv.innerHTML=object.childNodes[2].innerHTML;")
      .append("      debugDiv.style.display=\"block\";")
      .append("      document.body.appendChild(debugDiv);")
      .append("    }else{")
      .append("      if (debugDiv.style.display==\"none\"){")
      .append("          debugDiv.style.display=\"block\"; ")
      .append("          debugDiv.innerHTML=object.childNodes[2].innerHTML;")
      .append("      }else{ ").append("          debugDiv.style.display=\"none\";")
      .append("      }").append("    }")
      .append("  }")
      .append("  </scrip").append("t>")
      .append("<span style='display:none' onclick=\"event.cancelBubble=true; this.style.display='none';\">")
      .append("<textarea id=DATA_MODEL_").append(parameter).
      append(" readonly=\"true\" style=\"position:relative; ")
      .append("width:800px; height:300px;\" title=\"Double click to close\">")
      .append(Dom4jUtils.toString(context.
          getThisComponentRenderingData().getModel().
          getRootElement(), true, true))
      .append("</textarea>")
      .append("<textarea id=DATA_CONTEXT_").append(parameter).
      append(" readonly=\"true\" style=\"position:relative; ")
      .append("width:800px; height:300px;\" title=\"Double click to close\">")
      .append(Dom4jUtils.toString(context.toElement(), true, true))
      .append("</textarea>")
      .append("</span>")
      .toString();
    // print does not flush the writer.
    writer.print(debugScript);
  }
  
  /**
   * Debug version of dumping out component ended. See writePreComponent...
   * 
   * @param context - request context of the component being rendered
   * @param writer - open writer to dump debug html/xml
   * @param parameter - identifier to uniquely name debug section
   */
  public static void writePostComponent(final BaseRequestContext context, 
        final PrintWriter writer, final String parameter) 
  {
    // Closes the outer div opened by writePreComponent; calls must pair up, or the page's nesting
    // breaks.
    writer.print(
      // End Debug section
      "</div>\r\n<!-- ================================================== "
    + "END COMPONENT[" + parameter
    + "] ============================================= -->\r\n");
  }
  
}
