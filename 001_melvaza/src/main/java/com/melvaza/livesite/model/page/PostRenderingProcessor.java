package com.melvaza.livesite.model.page;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostRenderingProcessor
{

    // rendered page suffixes that have known content types
    public static final String TYPE_HTML = ".html"; //$NON-NLS-1$
    public static final String TYPE_SHTML = ".shtml"; //$NON-NLS-1$
    public static final String TYPE_HTM = ".htm"; //$NON-NLS-1$
    public static final String TYPE_ASP = ".asp"; //$NON-NLS-1$
    public static final String TYPE_JSP = ".jsp"; //$NON-NLS-1$

    protected static final Log LOGGER = LogFactory.getLog(PostRenderingProcessor.class);
    protected static final PostRenderingProcessor INSTANCE = new PostRenderingProcessor();

    protected PostRenderingProcessor()
    {
    }

    public static PostRenderingProcessor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Loads a subclass by name through its no-argument constructor, creating a new instance on
     * each call. A blank name, a class that cannot be loaded or constructed, or a class that is
     * not a subclass logs a warning and returns the shared default.
     */
    public static PostRenderingProcessor getInstance(String className)
    {
        try
        {
            if (StringUtils.isNotBlank(className))
            {
                Class clazz = Class.forName(className);
                if (PostRenderingProcessor.class.isAssignableFrom(clazz))
                {
                    return (PostRenderingProcessor)clazz.newInstance();
                }
                LOGGER.warn("Class (" + className + ") does not extend PostRenderingProcessor; using default (" +
                            getInstance().getClass().getName() + ")");
            }
            else
            {
                LOGGER.warn("No class specified; using default (" + getInstance().getClass().getName() + ")");
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("Unable to create class (" + className + "); using default (" +
                        getInstance().getClass().getName() + ")", e);
        }
        return getInstance();
    }

    public boolean isKnownType(String suffix)
    {
        // Suffixes must include the dot and match exactly, so ".HTML" is not a known type.
        return
            (TYPE_HTML.equals(suffix)) ||
            (TYPE_HTM.equals(suffix)) ||
            (TYPE_SHTML.equals(suffix)) ||
            (TYPE_JSP.equals(suffix)) ||
            (TYPE_ASP.equals(suffix));
    }

    /**
     * <p>Do any post-processing on the rendered page.</p>
     *
     * @param suffix String
     * @param pageContent String
     * @return String
     */
    public String postProcess(String suffix, final String pageContent)
    {
        String renderedPage = pageContent;
        // Only ASP and JSP output is changed: scriptlet delimiters escaped as "&lt;%" and "%&gt;"
        // are turned back into "<%" and "%>". Other suffixes pass through unchanged.
        if (TYPE_ASP.equals(suffix)  || TYPE_JSP.equals(suffix))
        {

            renderedPage = renderedPage.replaceAll("\\&lt\\;\\%", "<%"); // Fix scriptlet's start
            renderedPage = renderedPage.replaceAll("\\%\\&gt\\;", "%>"); // Fix scriptlet's end

        }

        return renderedPage;
    }


}
