package com.melvaza.livesite.optimost;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.Component;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Optimost Utilities.
 */
public final class OptimostUtils
{
    /** Header js file name. */
    public static final String OPTIMOST_HEADER_JS_FILE_NAME = "optimost-header.js";
    /** Footer js file name. */
    public static final String OPTIMOST_FOOTER_JS_FILE_NAME = "optimost-footer.js";
    /** Optimost JavaScript directory base within site. */
    public static final String OPTIMOST_JS_DIRECTORY_BASE = "iwov-resources/optimost/";
    /** Delimeter used for creating unique names/IDs for Optimost submission. */
    private static final String NAME_ID_DELIM = "__";

    /**
     * Construct the utility class.
     */
    protected OptimostUtils()
    {
    }

    /**
     * Get the optimost header js file path for the given context.
     * 
     * @param context
     * @return String
     */
    public static String getOptimostHeaderJavaScriptPath(RequestContext context)
    {
        // Relative to the site root. Site "s1" and page "p1" give
        // "iwov-resources/optimost/s1/p1/optimost-header.js".
        return getOptimostJavaScriptDirectory(context.getSite().getName(), context.getPageName()) + "/" + OPTIMOST_HEADER_JS_FILE_NAME;
    }

    /**
     * Get the optimost footer js file path for the given context.
     * 
     * @param context
     * @return String
     */
    public static String getOptimostFooterJavaScriptPath(RequestContext context)
    {
        return getOptimostJavaScriptDirectory(context.getSite().getName(), context.getPageName()) + "/" + OPTIMOST_FOOTER_JS_FILE_NAME;
    }

    /**
     * Get the optimost javascript directory for the given site and page.
     * 
     * @param site
     * @param page
     * @return String
     */
    public static String getOptimostJavaScriptDirectory(String site, String page)
    {
        // Site and page names are joined as given, with no escaping or separator checks, so a page
        // name containing "/" adds directory levels.
        return OPTIMOST_JS_DIRECTORY_BASE + site + "/" + page;
    }

    /**
     * Write out the preliminary HTML for a given component, if applicable.
     * 
     * @param context Context in which component resides.
     * @param writer Writer to which the HTML will be written.
     */
    public static void writePreComponent(BaseRequestContext context, PrintWriter writer)
    {
        FileDal fileDal = context.getFileDal();
        // The span opens only if the header script exists and the mode is RUNTIME, GENERATE_HTML
        // or EMBEDDED. writePostComponent closes it only if the footer script exists, so both
        // files must exist together for the markup to balance.
        if (fileDal.exists(fileDal.getRoot() + "/" + getOptimostHeaderJavaScriptPath(context))
                && (RequestContext.ContextMode.RUNTIME == context.getMode() || RequestContext.ContextMode.GENERATE_HTML == context.getMode() || RequestContext.ContextMode.EMBEDDED == context
                        .getMode()))
        {
            Component component = context.getThisComponent();
            writer.write(getPreComponentHtml(component.getDisplayName(), component.getID()));
        }
    }

    /**
     * Get the preliminary HTML for a given component.
     * 
     * @param componentDisplayName Component display name.
     * @param componentId Component ID.
     * @return String of components preliminary start HTML.
     */
    public static String getPreComponentHtml(String componentDisplayName, String componentId)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\r\n<span class='opDefaultContent' id='");
        // The span id and the displayModule argument in getPostComponentHtml both come from
        // getModuleName, which ties the span to its module.
        builder.append(getSpanId(componentDisplayName, componentId));
        builder.append("'>");

        return builder.toString();
    }

    /**
     * Write out the closing HTML for a given component, if applicable.
     * 
     * @param context Context in which component resides.
     * @param writer Writer to which the HTML will be written.
     */
    public static void writePostComponent(BaseRequestContext context, PrintWriter writer)
    {
        FileDal fileDal = context.getFileDal();
        if (fileDal.exists(fileDal.getRoot() + "/" + getOptimostFooterJavaScriptPath(context))
                && (RequestContext.ContextMode.RUNTIME == context.getMode() || RequestContext.ContextMode.GENERATE_HTML == context.getMode() || RequestContext.ContextMode.EMBEDDED == context
                        .getMode()))
        {
            // Closes the span opened by writePreComponent and emits the script that shows the
            // module for this component.
            writer.write(getPostComponentHtml(context.getThisComponent().getDisplayName(), context.getThisComponent().getID()));
        }
    }

    /**
     * Get the closing HTML for a given component.
     * 
     * @param componentDisplayName Component display name.
     * @param componentId Component ID.
     * @return String of components closing end HTML.
     */
    public static String getPostComponentHtml(String componentDisplayName, String componentId)
    {
        StringBuilder builder = new StringBuilder();
        String moduleName = getModuleName(componentDisplayName, componentId);
        builder.append("</span>\r\n");
        builder.append("<script language='javascript' type='text/javascript'><!--\r\n");
        builder.append("  optimost.displayModule('");
        builder.append(moduleName);
        builder.append("');\r\n //--></script>\r\n");

        return builder.toString();
    }

    /**
     * Get the module name for the given component display name and ID.
     * 
     * @param componentDisplayName Component display name.
     * @param componentId Component ID.
     * @return String
     */
    public static String getModuleName(String componentDisplayName, String componentId)
    {
        // For display name "Top Banner!" and id "c1": "Top Banner!__c1" becomes "Top Banner___c1".
        return toModuleSafeName(toDelimitedName(componentDisplayName, componentId));
    }

    /**
     * Get the span ID for the given component display name and ID.
     * 
     * @param componentDisplayName Component display name.
     * @param componentId Component ID.
     * @return String
     */
    public static String getSpanId(String componentDisplayName, String componentId)
    {
        // The module name is lowercased, then runs of characters outside letters, digits and "_"
        // collapse to one "_". "Top Banner___c1" gives "opmodule_top_banner___c1".
        return "opmodule_" + toOptimostSafeName(getModuleName(componentDisplayName, componentId).toLowerCase());
    }

    /**
     * Convert the given input to a "Optimost Module" safe name. The only allowable characters are: space, alphanumeric (case-insensitive),
     * underscore, colon, period, dash.
     * 
     * @param input
     * @return String
     */
    public static String toModuleSafeName(String input)
    {
        // Each disallowed character is replaced on its own, so the length never changes.
        return input.replaceAll("[^ A-Za-z0-9_:.-]", "_");
    }

    /**
     * Convert the given input to Optimost safe name. The only allowable characters are: alphanumeric (case-insensitive), underscore.
     * 
     * @param input
     * @return String
     */
    public static String toOptimostSafeName(String input)
    {
        // A whole run of disallowed characters becomes a single "_", so "a. -b" gives "a_b".
        return input.replaceAll("[^A-Za-z0-9_]+", "_");
    }

    /**
     * Convert the given property name and entity IDs into a delimited variable name that can easily be split back into its constituent parts
     * at a later time.
     * 
     * @param propertyName Name of the property.
     * @param ids Optimost ID's that should be incorporated into the variable name.
     * @return String
     */
    public static String toDelimitedName(String propertyName, String... ids)
    {
        // With no ids the property name comes back unchanged. If a name or id contains "__",
        // fromDelimitedName can split it at the wrong place.
        StringBuffer buf = new StringBuffer(propertyName);

        // Add all those ID's on...
        for (String id : ids)
            buf.append(NAME_ID_DELIM).append(id);

        return buf.toString();
    }

    /**
     * Split the delimited variable name into its constituent ids. Assumes a single Optimost id is used in the variable name.
     * 
     * @param variableName Delimited variable name.
     * @return String[] Array of constituent parts, where index 0 is the property name and the latter indices are the respective IDs.
     * @throws IllegalArgumentException
     */
    public static String[] fromDelimitedName(String variableName) throws IllegalArgumentException
    {
        return fromDelimitedName(variableName, 1);
    }

    /**
     * Split the delimited variable name into its constituent parts.
     * 
     * @param variableName Delimited variable name.
     * @param ids Number of Optimost id's used in the variable name.
     * @return String[] Array of constituent parts, where index 0 is the property name and the latter indices are the respective IDs.
     * @throws IllegalArgumentException
     */
    public static String[] fromDelimitedName(String variableName, int ids) throws IllegalArgumentException
    {
        String[] result = null;
        // Blank or null input returns null, not an empty array.
        if (StringUtils.isNotBlank(variableName))
        {
            // Allocate enough for propertyName, plus all those ids...
            result = new String[1 + ids];

            // Parse the name into its constituents
            int delimiterIndex, end = variableName.length();
            // Parts are taken from the right, so the property name may contain "__" but the ids
            // may not.
            for (int i = ids; i > 0; i--)
            {
                // The search starts two characters before end, so a match must end at or before
                // end. For "name__42": end 8, match at 4, id "42", then end 4 leaves "name".
                delimiterIndex = variableName.lastIndexOf(NAME_ID_DELIM, end - NAME_ID_DELIM.length());
                // There are fewer delimiters than the expected number of ids.
                if (delimiterIndex < 0)
                    throw new IllegalArgumentException("fromDelimitedName: invalid variable name: " + variableName + ", expecting " + ids
                            + " ids.");

                result[i] = variableName.substring(delimiterIndex + NAME_ID_DELIM.length(), end);
                end = delimiterIndex;
            }

            // Now the name is at the beginning
            result[0] = variableName.substring(0, end);
        }

        return result;
    }
}
