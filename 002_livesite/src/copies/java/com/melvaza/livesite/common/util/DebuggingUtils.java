package com.melvaza.livesite.common.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

/**
 * Debugging utilities
 *
 */
public final class DebuggingUtils
{
    protected DebuggingUtils()
    {
        //do not create instances
    }

    public static void writePreComponent(final BaseRequestContext context,
                                         final PrintWriter writer,
                                         final String parameter)
    {

        final String debugScript =
            ("\r\n<!-- ================================================== START COMPONENT[" +
             parameter +
             "] ============================================= -->\r\n") +
            // The block element with a dotted border in which the rendered component for this model element is enclosed.
            "<div style=\"border: 10px dotted #404040;\" ".concat(" ondblclick=\"showDebugDiv(this);\"") +
            " onmouseover=\"this.style.border='10px solid #6060ff';\"" +
            " onmouseout=\"this.style.border='10px dotted #202020';\"" +
            " title=\"DEBUG: Double click on border to show Component model XML and RequestContext XML used to render this component (Double click on popup to close it)\">" +
            // Debug information for this block will be displayed in an invisible block by default.
            // The debug information (model xml and context xml) are displayed by default in a div with a different location - see showDebugDiv() function
            "<div style=\"position: absolute; width: 804px; height: 604px; left: 370px; top: 25px; display: none; border: 5px solid;\" ondblclick=\"this.style.display='none';\"></div>" +
            // Dynamically adds the div which contains the debug information to the document.
            // Note: One single div is re-used only the information is different.
            "<script language=\"javascript\">" +
            "   function showDebugDiv(object){" +
            "     var debugDiv = document.getElementById('debugInfo');" +
            "    if(!debugDiv){" +
            // Add the div to the body, cloned from the hidden div of this component
            "      debugDiv = object.firstChild.cloneNode(true);" +
            "      debugDiv.id = \"debugInfo\";" +
            "      debugDiv.innerHTML=object.childNodes[2].innerHTML;" +
            "      debugDiv.style.display=\"block\";" +
            "      document.body.appendChild(debugDiv);" +
            "    }else{" +
            // if div already exists toggle its display between block/none, refreshing the information when shown.
            "      if (debugDiv.style.display==\"none\"){" +
            "          debugDiv.style.display=\"block\"; " +
            "          debugDiv.innerHTML=object.childNodes[2].innerHTML;" +
            "      }else{ " +
            "          debugDiv.style.display=\"none\";" +
            "      }" +
            "    }" +
            "  }" +
            "  </script>" +
            // Buffers the Debug information i.e. the Model XML & the Request Context XML
            "<span style='display:none' onclick=\"event.cancelBubble=true; this.style.display='none';\">" +
            "<textarea id=DATA_MODEL_" + parameter + " readonly=\"true\" style=\"position:relative; width:800px; height:300px;\" title=\"Double click to close\">" +
            Dom4jUtils.toString(context.getThisComponentRenderingData().getModel().getRootElement(), true, true) + "</textarea>" +
            "<textarea id=DATA_CONTEXT_" + parameter + " readonly=\"true\" style=\"position:relative; width:800px; height:300px;\" title=\"Double click to close\">" +
            Dom4jUtils.toString(context.toElement(), true, true) + "</textarea>" +
            // END: Debug Buffering section
            "</span>";

        writer.print(debugScript);
    }

    public static void writePostComponent(final BaseRequestContext context,
                                          final PrintWriter writer,
                                          final String parameter)

    {
        writer.print("</div>\r\n<!-- ================================================== END COMPONENT[" +
                     parameter + "] ============================================= -->\r\n");
    }
}
