package com.melvaza.livesite.optimost;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.Component;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Common utilities useful for Optimost and dynamic live sites in general
 */
public final class OptimostUtils
{
    /** Default filename for the optimost header JavaScript file. */
    public static final String OPTIMOST_HEADER_JS_FILE_NAME = "optimost-header.js";
    /** Default filename for the optimost footer JavaScript file. */
    public static final String OPTIMOST_FOOTER_JS_FILE_NAME = "optimost-footer.js";

    /** The base directory used to store Optimost define and run JavaScript files. */
    public static final String OPTIMOST_JS_DIRECTORY_BASE = "iwov-resources/optimost/";
    
    /** Object used to delimit modules for Optimost ads. */
    private static final String NAME_ID_DELIM = "__";
    
	protected OptimostUtils() {
		// do nothing, prevent class from being instantiated.
	}
	
	/**
	 * Get the valid server filesystem location of the optimost header JavaScript file.  The file will exist if
	 * optimost is enabled, directory based testing is enabled, and there is a page expression on the current
	 * request context or partial based optimost testing is enabled.
	 * 
	 * @param context The request context.
	 * 
	 * @return The valid server filesystem location of the optimost header JavaScript file.
	 */
	public static String getOptimostHeaderJavaScriptPath(RequestContext context)
	{
	    // Relative path. For example, site "demo" and page "home" give
	    // "iwov-resources/optimost/demo/home/optimost-header.js". Callers prepend the FileDal
	    // root.
	    StringBuilder path = new StringBuilder();
	    path.append(OptimostUtils.getOptimostJavaScriptDirectory(context.getSite().getName(), context.getPageName()));
	    path.append("/");
	    path.append(OPTIMOST_HEADER_JS_FILE_NAME);
	    return path.toString();
	}
	
	    
    /**
     * Get the valid server filesystem location of the optimost footer JavaScript file.  The file will exist if
     * optimost is enabled, directory based testing is enabled, and there is a page expression on the current
     * request context.
     * 
     * @param context The request context.
     * 
     * @return The valid server filesystem location of the optimost footer JavaScript file.
     */
    public static String getOptimostFooterJavaScriptPath(RequestContext context)
    {
        StringBuilder path = new StringBuilder();
        path.append(OptimostUtils.getOptimostJavaScriptDirectory(context.getSite().getName(), context.getPageName()));
        path.append("/");
        path.append(OPTIMOST_FOOTER_JS_FILE_NAME);
        return path.toString();
    }

    /**
     * The base directory used to store the optimost define and run JavaScript files.
     * 
     * @param siteName The site name.
     * @param pageName The page name.
     * 
     * @return The base directory used to store the optimost define and run JavaScript files.
     */
    public static String getOptimostJavaScriptDirectory(String siteName, String pageName)
    {        
        // Names are joined as given, without escaping, so a null name becomes the text "null".
        return OPTIMOST_JS_DIRECTORY_BASE + siteName + "/" + pageName;
    }
    
    /**
     * Write initial opening content to allow for proper Optimost targeting.
     * The opening content will not be output if the optimost header JavaScript file does not exist or
     * if the context mode is not runtime, generate HTML or embedded.
     * 
     * @param context The request context.
     * @param writer The PrintWriter to write to.
     */
    public static void writePreComponent(BaseRequestContext context, PrintWriter writer)
    {
        // Checks the header file, as writePostComponent does, so the closing span is written
        // exactly when the opening span was. Both methods must keep the same file and mode tests.
        FileDal fd = context.getFileDal();
        String optimostHeaderJsFile = 
            fd.getRoot() + "/" + OptimostUtils.getOptimostHeaderJavaScriptPath(context);
        
        // No optimost header js file. Do not render an HTML to avoid unnecessary span tags
        if (!fd.exists(optimostHeaderJsFile)) {
            return;
        }
        
        // Write opening (non-closing) HTML when in runtime mode or generate HTML mode or embedded
        if ((RequestContext.ContextMode.RUNTIME == context.getMode()) || 
            (RequestContext.ContextMode.GENERATE_HTML == context.getMode()) ||
            (RequestContext.ContextMode.EMBEDDED == context.getMode())) {
            // In these modes the request context must have a current component, or this throws.
            Component component = context.getThisComponent();
            writer.write(getPreComponentHtml(component.getDisplayName(), component.getID()));
        }    
    }
    
    /**
     * The opening (non-closing) HTML placed to allow for optimost targeting.
     * 
     * @return The opening (non-closing) HTML placed to allow for optimost targeting.
     */
    public static String getPreComponentHtml(String componentDisplayName, String componentId) {
        StringBuilder builder = new StringBuilder();
        builder.append("\r\n");
        builder.append("<span class='opDefaultContent' id='");
        builder.append(getSpanId(componentDisplayName, componentId));
        builder.append("'>");
        return builder.toString();
    }
    
    /**
     * Write out closing content to allow for proper Optimost targeting.
     * The closing content will not be output if the optimost header JavaScript file does not exist or
     * if the context mode is not runtime, generate HTML or embedded.
     * 
     * @param context The request context.
     * @param writer The PrintWriter to write to.
     */
    public static void writePostComponent(BaseRequestContext context, PrintWriter writer)
    {
        FileDal fd = context.getFileDal();
        String optimostHeaderJsFile =
            fd.getRoot() + "/" + OptimostUtils.getOptimostHeaderJavaScriptPath(context);

        // No optimost header js file. Do not render an HTML to avoid unnecessary span tags
        if (!fd.exists(optimostHeaderJsFile)) {
            return;
        }

        // Write closing HTML when in runtime mode or generate HTML mode or embedded
        if ((RequestContext.ContextMode.RUNTIME == context.getMode()) || 
        (RequestContext.ContextMode.GENERATE_HTML == context.getMode()) ||
        (RequestContext.ContextMode.EMBEDDED == context.getMode())) {
            // Must use the same display name and ID as writePreComponent, because the span ID and
            // the module name are both derived from them.
            writer.write(getPostComponentHtml(context.getThisComponent().getDisplayName(), context.getThisComponent().getID()));
        }
    }    
    
    /**
     * The closing HTML placed to allow for optimost targeting.
     * 
     * @return The closing HTML placed to allow for optimost targeting.
     */
    public static String getPostComponentHtml(String componentDisplayName, String componentId) {
        StringBuilder builder = new StringBuilder();
        String moduleName = getModuleName(componentDisplayName, componentId);
        builder.append("</span>\r\n");
        builder.append("<script language='javascript' type='text/javascript'><!--\r\n");
        builder.append("  optimost.displayModule('");
        builder.append(moduleName);
        builder.append("');\r\n ");
        builder.append("//--></script>\r\n");
        return builder.toString();
    }
    
    /**
     * Returns module name for the component name and ID provided.
     * @param componentDisplayName
     * @param componentId
     * @return
     */
    public static String getModuleName(String componentDisplayName, String componentId) {
        // Example: "Top Banner!" and "c1" join to "Top Banner!__c1", which becomes "Top
        // Banner___c1".
        return toModuleSafeName(toDelimitedName(componentDisplayName, componentId));
    }
    
    /**
     * Returns the HTML span ID for the component name and ID provided.
     * @param componentDisplayName
     * @param componentId
     * @return
     */
    public static String getSpanId(String componentDisplayName, String componentId) {
        // Lowercased, then runs of disallowed characters are collapsed. For example, "Top
        // Banner___c1" becomes "opmodule_top_banner___c1".
        return "opmodule_" + toOptimostSafeName(getModuleName(componentDisplayName, componentId).toLowerCase());
    }
    
    /**
     * Transform the value provided into a safe module name, as supported by Optimost
     * 
     * @param input
     * @return
     */
    public static String toModuleSafeName(String input) {
        // Replaces each character outside space, letters, digits, underscore, colon, dot and
        // hyphen with one underscore. Quotes and angle brackets never survive into the quoted
        // script argument or span attribute.
        return input.replaceAll("[^ A-Za-z0-9_:.-]", "_");
    }

    /**
     * Transform the value provided into a safe span ID, as supported by Optimost
     * @param input
     * @return
     */
    public static String toOptimostSafeName(String input) {
        // Unlike toModuleSafeName, a whole run of disallowed characters becomes a single
        // underscore. For example, "a:.b" becomes "a_b".
        return input.replaceAll("[^A-Za-z0-9_]+", "_");
    }
    
    /**
     * Converts a propertyName and a list of ids into a variable/method name
     *   ex:  toDelimitedName( "run", "ID1")         => "run__ID1"
     *        toDelimitedName( "run", "ID1", "ID2" ) => "run__ID1__ID2"
     */
    public static String toDelimitedName(String propertyName, String... ids)
    {
        // With no ids, returns propertyName unchanged. A null id is appended as the text "null".
        StringBuffer buf = new StringBuffer(propertyName);
        // Append each ID after the delimiter
        for(String id : ids) {
            buf.append(NAME_ID_DELIM).append(id);
        }
        return buf.toString();
    }
    
    
    /**
     * Converts a valid variable name to an array of 2 strings, the prefix and the ID.
     */
    public static String[] fromDelimitedName(String variableName) throws IllegalArgumentException {
        // Exactly one ID is split off. Any earlier delimiters stay in the prefix.
        return fromDelimitedName(variableName, 1);
    }

    /**
     * Converts a valid variable name to an array of N strings, the prefix and the IDs.
     * Returns null for a blank variable name.
     *   ex:  _run__001 -> [ _run, 001 ] 
     *        run__VALUE__NAME -> [ run, VALUE, NAME ]
     * @throws IllegalArgumentException
     */
    public static String[] fromDelimitedName(String variableName, int ids) 
        throws IllegalArgumentException 
    {
        String[] result = null;
        if(StringUtils.isNotBlank(variableName)) {
            // IDs are filled from the right, into indices ids down to 1, and the prefix takes
            // index 0. With ids = 0 the whole name is returned as the only element.
            result = new String[1+ids]; //extra for value field
            int end = variableName.length();
            // extract ID's
            for(int i = ids; i > 0; i--) {
                // Searching from end minus the delimiter length means the delimiter ends at or
                // before end. For example, "run__VALUE__NAME" with one id gives ["run__VALUE",
                // "NAME"], and "run__" gives ["run", ""].
                int delimiterIndex = variableName.lastIndexOf(NAME_ID_DELIM, end - NAME_ID_DELIM.length());
                // Thrown when the name has fewer delimiters than the requested number of IDs.
                if(delimiterIndex < 0)
                    throw new IllegalArgumentException("fromDelimitedName: invalid variable name: "+ variableName + ", expecting " + ids + " ids.");
                result[i] = variableName.substring(delimiterIndex + NAME_ID_DELIM.length(), end);
                end = delimiterIndex;
            }
            // extract value
            result[0] = variableName.substring(0, end);
        }
        return result;
    }
}
