/*
 * Compiles an XSL stylesheet string and applies it to a dom4j document, returning the output as a
 * string. transform compiles the template with compileTemplates, configures the transformer from
 * the page type's output settings and the request's file DAL, runs it, and for XML output served
 * as text/html expands self-closed HTML tags. compileTemplates picks the Saxon or the default
 * transformer factory by the rendering engine id, so the engine must be set before either method
 * runs. Timing and debug logging happen only when the matching log level is on.
 */
package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.xsl.ext.web.ExtensionContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XslTransformer extends BaseTransformer{
	
    private Log log = LogFactory.getLog(getClass());
    protected static final String RENDER_XSL2 = "xsl2";
    public static final String RENDER_XSL = "xsl";

	/**
	 * @see RenderingEngineTransformer#transform(String, Document, BaseRequestContext)
	 */
	public String transform(String template, Document dom, BaseRequestContext requestContext) {
        EventTimer timer = null;

        // The timer exists only when info logging is on, and every later timer call is guarded by
        // the same check.
        if (log.isInfoEnabled()){
            timer = new EventTimer("transformXsl: " + requestContext.getComponentId());
            timer.set("initialize transformer");
        }

        // The context that the stylesheet's extensions read (ExtensionContext.getContext()) on this thread.
        new ExtensionContext(requestContext.getParameters(), requestContext.getSite(), requestContext.getLocale());

        Templates compiledTemplates = compileTemplates(template, requestContext);
        Transformer transformer = null;

        try{
            // A fresh Transformer is made from the compiled Templates on each call.
            transformer = compiledTemplates.newTransformer();
        }catch(TransformerConfigurationException e){
        	throw new RuntimeException("cannot create TransformerFactory\n[" + template + "\n]", e);
        }

        // URIs the stylesheet references are handed to a Resolver built on the request's file DAL.
        transformer.setURIResolver(new Resolver(requestContext.getFileDal()));
        // The output method comes from the page type's Output, the same object that later decides
        // whether the HTML tag fix-up runs.
        transformer.setOutputProperty(OutputKeys.METHOD, requestContext.getPageLayoutConfig().getPageType().getOutput().getMethod());
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        if (log.isInfoEnabled()) timer.set("new xml source");

        DocumentSource source = new DocumentSource(dom);
        StringWriter result = new StringWriter();

        if (log.isInfoEnabled()) timer.set("transform");

        try{
            transformer.transform(source, new StreamResult(result));
        }catch(TransformerException e){
        	throw new RuntimeException("cannot transform the template", e);
        }

        String resultStr = result.toString();

		/*
		 * Elements which cannot be empty in HTML may have been written
		 * by the transformer as empty tags, e.g. <tag>text</tag> --> <tag/>.
		 * 
		 * Since at this point we know the output method and content type
		 * we replace such self-closed tags with an explicit open and close tag.
		 */
        Output output = requestContext.getPageLayoutConfig().getPageType().getOutput();
		// Both checks must hold: method "xml" together with content type "text/html"; any other
		// combination leaves the result unchanged.
		if ("xml".equals(output.getMethod())
                && "text/html".equals(output.getContentType())){
			// Group 1 keeps the open tag with its attributes and group 2 the tag name, so <div
			// class="x"/> becomes <div class="x"></div>; the \b stops prefix matches, so <br/> is
			// left as is because "b" is followed by "r".
			resultStr = resultStr.replaceAll("(<(a|abbr|acronym|address|applet|b|bdo|big|blockquote|body|button|caption|center|cite|code|col|colgroup|dd|del|dir|div|dfn|dl|dt|em|fieldset|font|form|frameset|h1|h2|h3|h4|h5|h6|head|html|i|iframe|ins|isindex|kbd|label|legend|li|map|menu|noframes|noscript|object|ol|optgroup|option|p|param|pre|q|s|samp|script|select|small|span|strike|strong|style|sub|sup|table|tbody|td|textarea|tfoot|th|thead|title|tr|tt|u|ul|var|xmp)\\b[^>]*)/>", "$1></$2>");
		}

		// The full source XML, stylesheet and result are assembled only at debug level, since
		// dom.asXML() serialises the whole document.
		if(log.isDebugEnabled()){
            StringBuffer sb = new StringBuffer();
            sb.append("\r\n===========START:XML=====\r\n");
            sb.append(dom.asXML());
            sb.append("\r\n=============END:XML=====\r\n");
            sb.append("===========START:XSL=====\r\n");
            sb.append(template);
            sb.append("\r\n=============END:XSL=====\r\n");
            sb.append("===========START:RESULT=====\r\n");
            sb.append(resultStr);
            sb.append("\r\n=============END:RESULT=====\r\n");
            log.debug(sb);
        }

        if (log.isInfoEnabled()){
            timer.reset();
            log.info(timer);
        }
        return resultStr;
	}

    /**
     *
     * @param template String
     * @param requestContext BaseRequestContext
     * @return Templates
     */
    protected Templates compileTemplates(String template, BaseRequestContext requestContext) {

        EventTimer timer = null;

        if (log.isInfoEnabled()){
            timer = new EventTimer("getTemplate");
            timer.set("create reader");
        }

        try{
            if (log.isInfoEnabled()) timer.set("new SAX reader");

            TemplatesHandler templatesHandler;
            // An engine id of "xsl2" in any case, such as "XSL2", selects the request's Saxon
            // factory; any other id uses its default factory.
            if(getRenderingEngine().getId().equalsIgnoreCase(XslTransformer.RENDER_XSL2)){

                // Casting to SAXTransformerFactory lets the stylesheet be compiled from SAX events
                // rather than from a stream.
                templatesHandler= ((SAXTransformerFactory)requestContext.getSaxonTransformerFactory()).newTemplatesHandler();
            }else{
                templatesHandler = ((SAXTransformerFactory)requestContext.getTransformerFactory()).newTemplatesHandler();
            }

            // The request's shared XML reader is pointed at the handler, so parsing the template
            // string streams its events into the compiler.
            requestContext.getXMLReader().setContentHandler(templatesHandler);
            requestContext.getXMLReader().parse(new InputSource(new StringReader(template)));

            if (log.isInfoEnabled()) timer.set("new templates");

            if (log.isInfoEnabled()){
                timer.reset();
                log.info(timer);
            }

            // The Templates are available only after the parse above has finished.
            return templatesHandler.getTemplates();
        }catch(SAXException e){
            // Each checked failure is rethrown unchecked with the full template text in the
            // message.
            throw new RuntimeException("cannot create Stylesheet\n[" + template + "\n]", e);
        }catch(TransformerConfigurationException e){
        	throw new RuntimeException("cannot create TransformerFactory\n[" + template + "\n]", e);
        }catch(IOException e){
        	throw new RuntimeException("cannot parse Stylesheet\n[" + template + "\n]", e);
        }
    }
}
