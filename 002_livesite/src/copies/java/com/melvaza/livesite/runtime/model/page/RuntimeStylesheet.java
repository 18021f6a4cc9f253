package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Manages a compiled stylesheet.
 * 
 */
public class RuntimeStylesheet implements Serializable {
  protected static final Log LOGGER = LogFactory
      .getLog(RuntimeStylesheet.class);
  
  static final long serialVersionUID = 2911964381376417035L;
  private String mStylesheet = null;

  
  public static final String RENDER_XSL = "xsl";
  public static final String RENDER_HTML = "html";

  /**
   * The compiled stylesheet, created lazily.
   */
  protected transient Templates mTemplates = null;
  
  /**
   * Overwritten by the constructor argument. The value must not be null, because transform calls
   * equalsIgnoreCase on it.
   */
  private String mRenderingEngine = RENDER_XSL;  // assume XSL by default


  /**
   * Constructor.
   * 
   * @param context
   *          the BaseRequestContext
   * @param stylesheet
   *          The stylesheet as an XML string.
   * @param renderingEngine
   *          String indicating rendering engine used to render this stylesheet XSL or HTML
   */
  public RuntimeStylesheet(final BaseRequestContext context,
                           final String stylesheet,
                           final String renderingEngine) {
    mStylesheet = stylesheet;
    mRenderingEngine = renderingEngine;
  }

  /**
   * Load and compile the transform.
   * 
   * @param context
   *          the BaseRequestContext providing the XMLReader and TransformerFactory
   */
  protected void initializeTemplates(final BaseRequestContext context) {
    // Compiled once per instance and then reused. After deserialization the transient field is
    // null, so the stylesheet is compiled again on first use.
    if (null == mTemplates) {
      EventTimer timer = null;
      // The timer exists only when info logging is enabled, and each later use checks the same
      // condition.
      if (LOGGER.isInfoEnabled()) {
        timer = new EventTimer("getTemplate");
        timer.set("create reader");
      }
      try {
        if (LOGGER.isInfoEnabled()) timer.set("new SAX reader");
        SAXSource src = new SAXSource(context.getXMLReader(), new InputSource(
          new StringReader(mStylesheet)));
        if (LOGGER.isInfoEnabled()) timer.set("new templates");
        mTemplates = context.getTransformerFactory().newTemplates(src);
        if (LOGGER.isInfoEnabled()) {
          timer.reset();
          LOGGER.info(timer);
        }
      } catch (SAXException e) {
        // Both messages embed the full stylesheet text.
        throw new RuntimeException("cannot create Stylesheet\n[" + mStylesheet + "\n]", e);
      } catch (TransformerConfigurationException e) {
        throw new RuntimeException("cannot create TransformerFactory\n[" + mStylesheet + "\n]",
          e);
      }
    }
  }

  /**
   * Transform xml to xsl if the rendering engine is xsl, otherwise just return the stylesheet. This
   * is for supporting alternative rendering engines where rendered content is generated ahead of
   * time and stored in the stylesheet, rather than being generated dynamically by running the
   * stylesheet.
   * 
   * @param xml
   *          dom containing xml data
   * @param context
   *          the BaseRequestContext
   * @return rendered content
   * @throws TransformerException
   */
  public String transform(final Document xml, final BaseRequestContext context)
    throws TransformerException {
    // Case-insensitive, so "HTML" also selects the pre-rendered path. That path returns the stored
    // text and ignores xml.
    if (mRenderingEngine.equalsIgnoreCase(RENDER_HTML)) {
      // just return the stylesheet since it's been pre-rendered
      return mStylesheet;
    } else {
      // transform the xml
      return transformXsl(xml, context);
    }
  }

  /**
   * Transform the xml with the xsl.
   * 
   * @param xml
   *          The xml as a dom
   * @return The transformed result
   */
  public String transformXsl(final Document xml, final BaseRequestContext context)
    throws TransformerException {

    EventTimer timer = null;
    if (LOGGER.isInfoEnabled()) {
      timer = new EventTimer("transformXsl: " + context.getComponentId());
      timer.set("initialize transformer");
    }
    initializeTemplates(context);

    // Templates are compiled once and shared, but a JAXP Transformer is not thread-safe, so each
    // call gets its own.
    Transformer transformer = mTemplates.newTransformer();
    transformer.setURIResolver(new Resolver(context.getFileDal()));
    transformer.
            setOutputProperty(OutputKeys.METHOD, context.getPageLayoutConfig().getPageType().getOutput().getMethod());
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

    // new xml source
    if (LOGGER.isInfoEnabled()) timer.set("new xml source");
    DocumentSource source = new DocumentSource(xml);

    StringWriter result = new StringWriter();

    // transform
    if (LOGGER.isInfoEnabled()) timer.set("transform");
    transformer.transform(source, new StreamResult(result));
    String resultStr = result.toString();

    Output output = context.getPageLayoutConfig().getPageType().getOutput();
    // Same self-closed tag expansion as in RuntimePage, but no XHTML namespace is added here.
    if ("xml".equals(output.getMethod())
            && "text/html".equals(output.getContentType())) {
      resultStr = resultStr.replaceAll(RuntimePage.REGEX_CLOSED_TAGS_MATCH,
                                       RuntimePage.REGEX_CLOSED_TAGS_REPLACE);
    }

    // Debug logging dumps the input XML, the whole stylesheet and the result on every transform.
    if (LOGGER.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer();
      sb.append("\r\n===========START:XML=====\r\n");
      sb.append(xml.asXML());
      sb.append("\r\n=============END:XML=====\r\n");
      sb.append("===========START:XSL=====\r\n");
      sb.append(mStylesheet);
      sb.append("\r\n=============END:XSL=====\r\n");
      sb.append("===========START:RESULT=====\r\n");
      sb.append(resultStr);
      sb.append("\r\n=============END:RESULT=====\r\n");
      LOGGER.debug(sb);
    }
    if (LOGGER.isInfoEnabled()) {
      timer.reset();
      LOGGER.info(timer);
    }
    return resultStr;
  }

  /**
   * Returns the stylesheet xml, HTML-escaped.
   */
  public String toString() {
    return StringEscapeUtils.escapeHtml(mStylesheet);
  }

  /**
   * Returns the stylesheet xml as a string.
   */
  public String getStylesheet() {
    return mStylesheet;
  }

  /**
   * returns the rendering engine for this stylesheet
   * 
   * @return the rendering engine, xsl or html
   */
  public String getRenderingEngine() {
    return mRenderingEngine;
  }
}
