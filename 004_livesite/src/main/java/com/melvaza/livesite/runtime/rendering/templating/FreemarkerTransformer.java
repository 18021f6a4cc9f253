/*
 * Turns a dom4j document into text by running it through a FreeMarker template. The template
 * source is first passed through FmTemplateResolver, using the request context's file access, and
 * the resolved text is what gets compiled. The XML is exposed to the template as a single
 * variable, doc. Any failure is logged and rethrown as a RuntimeException, and timing and debug
 * dumps are produced only when those log levels are enabled.
 */
package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.xml.FmTemplateResolver;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.xml.sax.InputSource;

public class FreemarkerTransformer extends BaseTransformer {
    
    private Log log = LogFactory.getLog(this.getClass());
    
    public static final String RENDER_FREEMARKER = "ftl";
    /**
     * Built once per transformer instance and shared by every transform call, both for resolving
     * and for compiling templates.
     */
    private Configuration freemarkerConfig = getfmComfiguration();

    public String transform(String template, Document dom, BaseRequestContext context) {

        // The timer exists only when info logging is on, so each later timer call sits behind the
        // same check.
        EventTimer timer = null;
        if (log.isInfoEnabled()) {
            timer = new EventTimer("transformFtl: " + context.getComponentId());
            timer.set("initialize transformer");
        }

        if (log.isInfoEnabled())
            timer.set("new xml source");

        Map<String, Object> root = new HashMap<>();
        StringWriter result = null;
        try {
            FmTemplateResolver fmTemplateResolver = new FmTemplateResolver(context.getFileDal(), template);
            // The resolver works on the raw template text, and only its output is compiled below.
            String pathresolvedFtl = fmTemplateResolver.resolve(freemarkerConfig); 

            Template templ = new Template("template", new StringReader(pathresolvedFtl), freemarkerConfig);
            InputSource is = new InputSource();
            // The dom4j tree is turned into an XML string and parsed again so FreeMarker can walk
            // it as a DOM node model.
            is.setCharacterStream(new StringReader(dom.asXML()));
            root.put("doc", NodeModel.parse(is));
            result = new StringWriter();
            templ.process(root, result);
        } catch (TemplateException te) {
            log.error("There was an error transforming the freemarker template.", te);
            throw new RuntimeException("cannot transform the template", te);
        } catch (Exception e) {
            log.error("There was an uncaught error transforming the freemarker template.", e);
            throw new RuntimeException("cannot transform the template", e);
        }

        if (log.isInfoEnabled())
            timer.set("transform");

        String resultStr = result.toString();
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("\r\n===========START:XML=====\r\n");
            sb.append(dom.asXML());
            sb.append("\r\n=============END:XML=====\r\n");

            sb.append("===========START:FTL=====\r\n");
            sb.append(template);
            sb.append("\r\n=============END:FTL=====\r\n");

            sb.append("===========START:RESULT=====\r\n");
            sb.append(resultStr);
            sb.append("\r\n=============END:RESULT=====\r\n");
            log.debug(sb);
        }

        if (log.isInfoEnabled()) {
            timer.reset();
            log.info(timer);
        }
        return resultStr;
    }

    public static Configuration getfmComfiguration() {
        Configuration configuration = new Configuration();
        // RETHROW_HANDLER makes template errors throw TemplateException instead of writing error
        // text into the output.
        configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        configuration.setDefaultEncoding("UTF-8");
        return configuration;
    }
}
