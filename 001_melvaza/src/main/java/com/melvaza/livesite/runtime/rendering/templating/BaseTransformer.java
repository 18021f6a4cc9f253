/*
 * Loads a template file through the request's file DAL and passes its text to the subclass's
 * transform, turning any read failure into an unchecked exception.
 */
package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

public abstract class BaseTransformer extends BaseRenderingEngineProcessor implements RenderingEngineTransformer{
    private Log logger = LogFactory.getLog(getClass());

    /**
     * @see RenderingEngineTransformer#transformFile(String, org.dom4j.Document,com.melvaza.livesite.runtime.impl.BaseRequestContext)
     */
    public String transformFile(String templatePath, Document dom, BaseRequestContext requestContext) {
        // The path is joined to the DAL root with no separator added, so root "/site/" and
        // "tpl/page.xsl" give "/site/tpl/page.xsl".
        String templateFullPath = requestContext.getFileDal().getRoot().concat(templatePath);

        try (InputStream in = requestContext.getFileDal().getStream(templateFullPath)) {
            String template = IOUtils.toString(in, "UTF-8");
            return transform(template, dom, requestContext);
        } catch (IOException e) {
            logger.error("Could not load the template file", e);
        }

        // Reached only after an IOException was logged, so callers never get null back.
        throw new RuntimeException("Could not load the template file");
    }
}
