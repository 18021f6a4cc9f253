package com.melvaza.livesite.iw.servlet.preview.rendering;

import com.melvaza.livesite.common.text.GenericMessageResources;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Class that generates html for error pages
 */
public final class ErrorPageGenerator {
    //no instances
    private ErrorPageGenerator() {}
    
    /**
     * Error for an unhandled exception, showing its stack trace
     *  
     * @param buf The string buffer used for the generated html
     * @param e The unhandled exception
     * @param resources
     */
    public static void generateUnhandledException(StringBuffer buf, Throwable e,
            GenericMessageResources resources) {
        // The stack trace is HTML-escaped because generateErrorPage appends error and description
        // verbatim as markup.
        generateErrorPage(buf, resources.getMessage("error.generator.unhandled"), 
                StringEscapeUtils.escapeHtml4(ExceptionUtils.getStackTrace(e)), resources);
    }  

    /**
     * Error when login page isn't set
     * 
     * @param buf
     * @param resources
     */
    public static void generateLoginPageNotSet(StringBuffer buf,
            GenericMessageResources resources) {
        generateErrorPage(buf, resources.getMessage("error.generator.login.notset"), 
                resources.getMessage("error.generator.login.notset.description"), resources);
    }

    /**
     * Error when seed is null
     * 
     * @param buf
     * @param resources
     */
    public static void generatePreviewSeedNull(StringBuffer buf,
            GenericMessageResources resources) {
        generateErrorPage(buf, resources.getMessage("error.generator.seed"), 
                resources.getMessage("error.generator.seed.description"), resources);
    }
    
    /**
     * Error when file cannot be found
     * 
     * @param buf
     * @param e
     * @param resources
     */
    public static void generateFileNotFoundEx(StringBuffer buf, Throwable e,
            GenericMessageResources resources) {
        // The escaped exception message becomes the heading, and no description row is shown.
        generateErrorPage(buf, StringEscapeUtils.escapeHtml4(e.getMessage()), null, resources);
    }

    /**
     * when a template cannot be used 
     * 
     * @param buf
     * @param pageType
     * @param requiredPageType
     * @param resources
     */
    public static void generatePageTypeIncompatible(StringBuffer buf,
            String pageType, String requiredPageType,
            GenericMessageResources resources) {
        // Order matters: the message pattern receives the required page type first, then the
        // actual one.
        generateErrorPage(buf, resources.getMessage("error.generator.pageTypeIncompatible"), 
                resources.getMessage("error.generator.pageTypeIncompatible.description", 
                        new Object[]{requiredPageType, pageType}), resources);
    }

    /**
     * Creates the basic HTML for an error page
     * 
     * @param buf
     * @param error
     * @param description
     * @param resources
     */
    public static void generateErrorPage(StringBuffer buf, String error, String description,
            GenericMessageResources resources) {
        //add basic HTML framework
        buf.append("<html><head><title>");
        buf.append(resources.getMessage("error.generator.title"));
        buf.append("</title></head>" +
                "<body style=\"font: 8pt Verdana, Arial, Sans-serif; background-color: white; color: black; padding: 0; margin: 0\">");
        
        //add table
        buf.append("<div style=\"width: 100%; height: 100%; padding: 20px; \">" +
                "<table style=\"width: 100%; font: 8pt Verdana, Arial, Sans-serif; background-color: white; " +
                "color: black; padding: 0; margin: 0\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        
        //add error
        buf.append("<tr><td style=\"font-size: 16pt; font-weight: bold; padding: 10px\">");
        // Appended verbatim, so callers must escape any plain text first, as
        // generateUnhandledException does.
        buf.append(error);
        
        //add description (optional)
        if (null!=description && description.length()>0) {
            // A null or empty description omits the second row. The closing tags below then close
            // the first cell instead.
            buf.append("</td></tr><tr><td style=\"font-size: 10pt; font-weight: bold; padding: 10px; color: #CCCCCC\"><div>");
            buf.append(description);
            buf.append("</div>");
        }
        
        //close the open tags
        buf.append("</td></tr></table></div></body></html>");
    }
}
