/*
 * Turns a dom4j document into rendered output using stylesheet text held as a string. A type
 * string picks the engine: XSLT via JAXP (a Saxon factory for xsl2), Freemarker, or raw
 * pass-through for html. transform dispatches on the engine. transformXsl compiles the stylesheet
 * once into cached Templates through initializeTemplates, creates a new Transformer per call, and
 * then expands self-closed tags when HTML is served as XML. transformFtl shares one static
 * Freemarker Configuration across all instances and recompiles the template on each call. Timings
 * go to the info log, and full inputs and outputs go to the debug log.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.xml.FmTemplateResolver;
import com.melvaza.livesite.common.xml.FreemarkerWrapper;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RuntimeStylesheet implements Serializable {
   /**
    * Only mStylesheet and mRenderingEngine are serialized state, since mTemplates is transient.
    */
   static final long serialVersionUID = 2911964381376417035L;
   protected static final Log LOGGER = LogFactory.getLog(RuntimeStylesheet.class);
   /**
    * Raw stylesheet source: XSLT, Freemarker text or, for the html engine, the finished output
    * itself.
    */
   private String mStylesheet = null;

   /**
    * Engine keys are matched case-insensitively in transform; xsl2 selects the context's Saxon
    * transformer factory instead of its default one.
    */
   public final static String RENDER_XSL2 = "xsl2";
   public final static String RENDER_XSL = "xsl";
   public final static String RENDER_HTML = "html";

   /**
    * Compiled stylesheet cache; being transient, it is null after deserialization and
    * initializeTemplates rebuilds it on the next XSL transform.
    */
   protected transient Templates mTemplates = null;

   /**
    * Default only; the constructor always overwrites it with stType, which must not be null
    * because transform calls equalsIgnoreCase on it.
    */
   private String mRenderingEngine = RENDER_XSL;
   /**
    * Identifier representing the Freemarker template type.
    */
   public static final String RENDER_FTL = "ftl";
   /**
    * Shared Freemarker configuration, created lazily on first use.
    */
   private static Configuration fmConfiguration = null;


   public RuntimeStylesheet(BaseRequestContext context, String stylesheet, String stType) {
      this.mStylesheet = stylesheet;

      mRenderingEngine = stType;
   }

   /**
    * Create the Templates based on the configured Stylesheet, if they have not
    * been created yet.
    * 
    * @param context
    */
   protected void initializeTemplates(BaseRequestContext context) {
      // Compiles once per instance and later calls reuse the cached Templates; JAXP Templates may
      // be shared, so only the per-call Transformer differs.
      if (null == mTemplates) {
         EventTimer timer = null;
         if (LOGGER.isInfoEnabled()) {
            timer = new EventTimer("getTemplate");
            timer.set("create reader");
         }
         try {
            if (LOGGER.isInfoEnabled()) {
               timer.set("new SAX reader");
            }
            TemplatesHandler templatesHandler = null;

            if (mRenderingEngine.equalsIgnoreCase(RENDER_XSL2)) {
               // The factory is cast to SAXTransformerFactory because only that subtype can
               // produce a TemplatesHandler, a SAX ContentHandler that compiles a stylesheet from
               // parse events.
               templatesHandler = ((SAXTransformerFactory) context.getSaxonTransformerFactory()).newTemplatesHandler();
            } else {
               templatesHandler = ((SAXTransformerFactory) context.getTransformerFactory()).newTemplatesHandler();
            }

            // The context's XMLReader is reused: setting its content handler before parse makes
            // the parsed stylesheet text feed the compiler, and getTemplates is only valid after
            // parse has finished.
            context.getXMLReader().setContentHandler(templatesHandler);
            context.getXMLReader().parse(new InputSource(new StringReader(mStylesheet)));

            if (LOGGER.isInfoEnabled()) {
               timer.set("new templates");
            }
            mTemplates = templatesHandler.getTemplates();

            if (LOGGER.isInfoEnabled()) {
               timer.reset();
               LOGGER.info(timer);
            }
         } catch (SAXException e) {
            // Checked failures are rethrown unchecked with the full stylesheet text in the
            // message; mTemplates stays null, so the next call tries to compile again.
            throw new RuntimeException("cannot create Stylesheet\n[" + mStylesheet + "\n]", e);
         } catch (TransformerConfigurationException e) {
            throw new RuntimeException("cannot create TransformerFactory\n[" + mStylesheet + "\n]", e);
         } catch (IOException e) {
            throw new RuntimeException("cannot parse Stylesheet\n[" + mStylesheet + "\n]", e);
         }
      }
   }

   /**
    * Apply the document to the stylesheet
    * 
    * @param xml
    * @param context
    * @return the transformation output
    */
   public String transform(org.dom4j.Document xml, BaseRequestContext context) throws TransformerException {
      String result;

      // html returns the stylesheet text unchanged, ignoring the document and context.
      if (mRenderingEngine.equalsIgnoreCase(RENDER_HTML)) {
         return mStylesheet;
      }

      if (mRenderingEngine.equalsIgnoreCase(RENDER_XSL) || mRenderingEngine.equalsIgnoreCase(RENDER_XSL2)) {
         result = transformXsl(xml, context);
      } else if (mRenderingEngine.equalsIgnoreCase(RENDER_FTL)) {
         result = transformFtl(xml, context);
      } else {
         // An unrecognised engine does not throw; this message string is returned as the rendered
         // output.
         result = "Incorrect template engine selected";
      }
      return result;
   }

   public String transformXsl(org.dom4j.Document xml, BaseRequestContext context) throws TransformerException {
      EventTimer timer = null;
      if (LOGGER.isInfoEnabled()) {
         timer = new EventTimer("transformXsl: " + context.getComponentId());
         timer.set("initialize transformer");
      }
      initializeTemplates(context);
      // A new Transformer per call, since a JAXP Transformer holds per-transform state and must
      // not be shared.
      Transformer transformer = mTemplates.newTransformer();
      transformer.setURIResolver(new Resolver(context.getFileDal()));
      // The output method comes from the page type's Output, e.g. html or xml; the same value
      // decides the tag expansion below.
      transformer.setOutputProperty(OutputKeys.METHOD, context.getPageLayoutConfig().getPageType().getOutput()
              .getMethod());
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      if (LOGGER.isInfoEnabled()) {
         timer.set("new xml source");
      }
      DocumentSource source = new DocumentSource(xml);
      StringWriter result = new StringWriter();
      if (LOGGER.isInfoEnabled()) {
         timer.set("transform");
      }

      transformer.transform(source, new StreamResult(result));
      String resultStr = result.toString();

      // if the method is xml and the content type is set to html, self-closed
      // tags of the listed html elements are split into an opening and a
      // closing tag.
      Output output = context.getPageLayoutConfig().getPageType().getOutput();
      // Example: with method xml and content type text/html, <div class="x"/> becomes <div
      // class="x"></div> and <p/> becomes <p></p>. The \b after the name stops a short name
      // matching a longer one, so <br/> is left alone, and for <bdo/> the alternation backtracks
      // past b to bdo.
      if ("xml".equals(output.getMethod()) && "text/html".equals(output.getContentType())) {

         // XML and HTML have different ways of handling short notations
         // Short - The old HTML SGML way is <p> and </p>
         // Long - the XML and NEW HTML way is <p></p>
         // This is important because the parser will assume <p>
         // as just that <p> and not </p> when not using the short hand.
         // The short hand will cause all nested tags to be nested in the
         // <p>
         // tag and cause a UI collapse at the closure.

         // Look for common short notation tags and look for the HTML
         // short preceding tags as <script * /> so we can expand the tag
         // use instead.

         String notationResult = resultStr.replaceAll(
                 "(<(a|abbr|acronym|address|applet|b|bdo|big|blockquote|body|button|caption|center|cite|code|col|colgroup|dd|del|dir|div|dfn|dl|dt|em|fieldset|font|form|frameset|h1|h2|h3|h4|h5|h6|head|html|i|iframe|ins|isindex|kbd|label|legend|li|map|menu|noframes|noscript|object|ol|optgroup|option|p|param|pre|q|s|samp|script|select|small|span|strike|strong|style|sub|sup|table|tbody|td|textarea|tfoot|th|thead|title|tr|tt|u|ul|var|xmp)\\b[^>]*)/>",
                 "$1></$2>");

         resultStr = notationResult;
      }

      // The dump serializes the whole input document and also includes the stylesheet and result,
      // so it is built only when debug logging is on.
      if (LOGGER.isDebugEnabled()) {
         StringBuffer sb = new StringBuffer();

         sb.append("\r\n");
         sb.append("===========START:XML=====");
         sb.append("\r\n");

         sb.append(xml.asXML());
         sb.append("\r\n");
         sb.append("=============END:XML=====");
         sb.append("\r\n");

         sb.append("===========START:XSL=====");
         sb.append("\r\n");

         sb.append(mStylesheet);
         sb.append("\r\n");
         sb.append("=============END:XSL=====");
         sb.append("\r\n");

         sb.append("===========START:RESULT=====");
         sb.append("\r\n");

         sb.append(resultStr);
         sb.append("\r\n");
         sb.append("=============END:RESULT=====");
         sb.append("\r\n");
         LOGGER.debug(sb);
      }

      if (LOGGER.isInfoEnabled()) {
         timer.reset();
         LOGGER.info(timer);
      }

      return resultStr;
   }

   public String transformFtl(org.dom4j.Document xml, BaseRequestContext context) {

      String resultStr;
      EventTimer timer = null;
      if (LOGGER.isInfoEnabled()) {
         timer = new EventTimer("transformFtl: " + context.getComponentId());
         timer.set("initialize transformer");
      }
      // Initialize the Freemarker configuration object just once.
      if (fmConfiguration == null) {
         // Lazily fetched from FreemarkerWrapper into a static field, so every instance shares one
         // Configuration.
         fmConfiguration = FreemarkerWrapper.getfmComfiguration();
      }
      if (LOGGER.isInfoEnabled()) {
         timer.set("new xml source");
      }

      Map root = new HashMap();
      StringWriter result = null;
      try {
         // FmTemplateResolver receives the file DAL and the raw template text; its resolved text,
         // not mStylesheet, is what gets compiled.
         FmTemplateResolver fmTemplateResolver = new FmTemplateResolver(context.getFileDal(), mStylesheet);
         String pathresolvedFtl = fmTemplateResolver.resolve(fmConfiguration);

         // The template is compiled anew on each call; unlike the XSL path, nothing is cached per
         // instance.
         Template template = new Template("template", new StringReader(pathresolvedFtl), fmConfiguration);
         InputSource is = new InputSource();
         // The dom4j document is serialized to XML text and reparsed by Freemarker's NodeModel,
         // which the template then reads as doc.
         is.setCharacterStream(new StringReader(xml.asXML()));

         root.put("doc", NodeModel.parse(is));

         result = new StringWriter();

         // process the template
         template.process(root, result);
      } catch (TemplateException te) {
         LOGGER.error("cannot process template", te);
         throw new RuntimeException("cannot process template", te);
      } catch (Exception e) {
         LOGGER.error("cannot render template", e);
         throw new RuntimeException("cannot render template", e);
      }
      if (LOGGER.isInfoEnabled()) {
         timer.set("transform");
      }
      resultStr = result.toString();

      if (LOGGER.isDebugEnabled()) {
         StringBuffer sb = new StringBuffer();

         sb.append("\r\n");
         sb.append("===========START:XML=====");
         sb.append("\r\n");

         sb.append(xml.asXML());
         sb.append("\r\n");
         sb.append("=============END:XML=====");
         sb.append("\r\n");

         sb.append("===========START:FTL=====");
         sb.append("\r\n");

         sb.append(mStylesheet);
         sb.append("\r\n");
         sb.append("=============END:FTL=====");
         sb.append("\r\n");

         sb.append("===========START:RESULT=====");
         sb.append("\r\n");

         sb.append(resultStr);
         sb.append("\r\n");
         sb.append("=============END:RESULT=====");
         sb.append("\r\n");
         LOGGER.debug(sb);
      }

      if (LOGGER.isInfoEnabled()) {
         timer.reset();
         LOGGER.info(timer);
      }
      return resultStr;
   }

   /**
    * <code>toString</code>
    * 
    * @return a <code>String</code> value for logging, HTML-escaped.
    */
   public String toString() {
      // Escapes the stylesheet for HTML so it can be shown inside a page, e.g. < becomes &lt;.
      String result = org.apache.commons.lang.StringEscapeUtils.escapeHtml(mStylesheet);
      return result;
   }


   /**
    * getter for the stylesheet for expressions
    * 
    * @return String
    */
   public String getStylesheet()
   {
      return mStylesheet;
   }

   /**
    * getter for the stylesheet engine for expressions
    * 
    * @return String
    */
   public String getRenderingEngine()
   {
      return mRenderingEngine;
   }
}
