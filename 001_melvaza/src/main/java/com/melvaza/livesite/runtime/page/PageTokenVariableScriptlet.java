/*
 * Treats all page text after the token as a content scriptlet, runs it through
 * ContentScriptletInterpreter at render time and writes the resulting scripts followed by the
 * content. parse fills mParameter and render consumes it.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.ContentScriptletInterpreter;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.ContentScriptletContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.helper.LogHelper;

import java.io.PrintWriter;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Implementation a page token variable scriptlet
 *
 */

public class PageTokenVariableScriptlet extends PageTokenVariableModel {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "SCRIPTLET";
    public static final String TOKEN = "$" + NAME;
    
    /*  (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#parse(java.lang.String, int)
     */
    @Override
    public int parse(String buffer, int offset){
        try{
            // Returning buffer.length() tells the caller the whole remainder was taken as the
            // parameter.
            mParameter = buffer.substring(offset);
            return buffer.length();
        }catch (Exception e) {
            mLogger.warn("PageTokenVariableScriptlet parse error="+LogHelper.getStackTrace(e));
           // Reached when substring rejects an out-of-range offset; the returned position moves
           // one character past it.
           return  offset+1; 
        }
    }
    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception{
        try {
            if (mParameter != null) {
                // Every occurrence of the token text is stripped before interpretation.
                ContentScriptletContext contentScriptletContext =
                        new ContentScriptletContext(context, mParameter.replace(TOKEN, ""));
                Document resultDoc = ContentScriptletInterpreter.interpretContentScriptlets(contentScriptletContext);
                Element resultElement = resultDoc.getRootElement();
                // selectSingleNode returns null when a node is missing, and the resulting failure
                // lands in the catch below.
                String value =
                        resultElement.selectSingleNode(ContentScriptletInterpreter.getParamNameContent())
                                .getStringValue();
                String scripts =
                        resultElement.selectSingleNode(ContentScriptletInterpreter.getParamNameScripts())
                                .getStringValue();
                renderValue(scripts + value, writer, context);
            }
        }
        catch (Exception e) {
            // Errors are logged with a stack trace and swallowed, so the rest of the page keeps
            // rendering.
            mLogger.warn("PageTokenVariableScriptlet render error="+LogHelper.getStackTrace(e));
        }
    }
    
   
}
