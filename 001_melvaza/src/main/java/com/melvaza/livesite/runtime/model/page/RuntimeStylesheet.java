/*
 * Holds a component stylesheet as raw text plus the name of its rendering engine. transform
 * resolves the engine by name on each call and then does one of three things: it runs the engine's
 * server-side transformer, returns the stylesheet text unchanged, or calls getAsyncLoader. That
 * last path emits an inline script which fetches the component model in the browser and renders it
 * there. Only strings are stored; the engine is looked up again whenever it is needed.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.Serializable;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * The RuntimeStylesheet holds the stylesheets as text.
 * It also implements transform to perform the transformations.
 *
 */
public class RuntimeStylesheet implements Serializable 
{
  
  /**
   * logger
   */
  protected static final Log LOGGER                        = LogFactory.getLog(RuntimeStylesheet.class);

  static final long serialVersionUID = 2911964381376417035L;

  /**
   * Raw stylesheet text; for client rendering it becomes either a quoted script string or an
   * inlined script expression.
   */
  private String   mStylesheet  = null;
  
  /**
   * Engine name, resolved through RenderingEngine.getRenderingEngine on every use rather than kept
   * as an engine object.
   */
  private String mRenderingEngine;
  
  private String mStylesheetName = null;
  /**
   * the stylesheet
   * @param context                 request context
   * @param stylesheet              xsl
   * @param engine                  rendering engine name
   */
  public RuntimeStylesheet(BaseRequestContext context, String stylesheet, String engine)
  {
    mStylesheet = stylesheet; 
    mRenderingEngine = engine;
  }
  
  
  /**
   * Same as the three-argument constructor but also records a name for getStylesheetName; the
   * other constructor leaves it null.
   */
  public RuntimeStylesheet(BaseRequestContext context, String stylesheet, String engine, String name)
  {
    mStylesheet = stylesheet; 
    mRenderingEngine = engine;
    mStylesheetName = name;
  }

  /**
   * perform the transformation on the xml
   * @param xml
   * @param context
   * @return
   * @throws TransformerException
   */
  public String transform (Document xml, BaseRequestContext context) throws TransformerException
  {
    RenderingEngine engine = RenderingEngine.getRenderingEngine(mRenderingEngine);
    // Server transform is checked first, so an engine reporting both flags uses the transformer;
    // an engine reporting neither gets the client loader.
    if(engine.isServerTransform())
      return engine.getServerConfig().getTransformer().transform( mStylesheet, xml, context);
    else if(engine.isServerRendered())
    {
      return mStylesheet;
    }
    else
      return getAsyncLoader(context);
  }
  
  /**
   * Every generated script identifier is suffixed with the context's component id, so several
   * components on one page get distinct loader_, readyFunction_ and init_ names.
   */
  public String getAsyncLoader(BaseRequestContext context)
  {
    RenderingEngine engine = RenderingEngine.getRenderingEngine(mRenderingEngine);
    String transformerCode = engine.getClientConfig().getTransformerCode();
    String skinRef = null;
    // Non-precompilable stylesheets are escaped and embedded as a string literal; precompilable
    // ones are pasted in as code, so their text must be a valid script expression.
    if( !engine.isPrecompilable())
      skinRef = "\"".concat(StringEscapeUtils.escapeEcmaScript(mStylesheet)).concat("\"");
    else
    {
      skinRef = "(function(){return ".concat(mStylesheet).concat("}())");
    }
    StringBuilder asyncBuilder = new StringBuilder();
    asyncBuilder.append("<script id=\"loader_").append(context.getComponentId()).append("\" type=\"text/javascript\">")
                .append("var readyFunction_").append(context.getComponentId()).append(" = ");
    // In edit mode, readyState is polled every 50 ms and the interval is cleared once it reads
    // loaded or complete; otherwise init runs on the window load event.
    if(context.getMode().equals(RequestContext.ContextMode.EDIT))
    {
      asyncBuilder.append("setInterval(function(){if (/loaded|complete/.test(document.readyState)){")
                  .append("clearInterval(readyFunction_").append(context.getComponentId()).append(");")
                  .append("init_").append(context.getComponentId()).append("()}},50);");
    }
    else
    {
        asyncBuilder.append("window.addEventListener('load', function(){")
                    .append("init_").append(context.getComponentId()).append("()});"); 
    }
    // The init function GETs the literal $ASYNC_MODEL_URL with a 2000 ms timeout. Only on status
    // 200 does it parse the response into $context and run the engine's transformer code; any
    // other status produces no output. $injectHtmlFn appends parsed HTML to the loader script's
    // parent element.
    asyncBuilder.append("function init_").append(context.getComponentId()).append("() { ")
                .append("(function() {").append("var ").append("$templateRef").append(" = ").append(skinRef).append(";")
                .append("var ").append("$injectHtmlFn").append(" = function(html) { ")
                .append("var parsed = new DOMParser().parseFromString(html, \"text/html\").body;")
                .append("var target = document.getElementById(\"loader_").append(context.getComponentId()).append("\")")
                .append(".parentElement;")
                .append("while (parsed.firstChild) { target.appendChild(parsed.firstChild); }")
                .append("};").append("var url = \"").append("$ASYNC_MODEL_URL").append("\";")
                .append("var xhr = new XMLHttpRequest();").append("xhr.timeout = 2000;")
                .append("xhr.onreadystatechange = function(e) {")
                .append("if (xhr.readyState === 4) {")
                .append("if (xhr.status === 200) {")
                .append("var ").append("$context").append(" = JSON.parse(xhr.response);")
                .append(transformerCode)
              .append("}")
            .append("}")
        .append("};")
        .append("xhr.open('get', url, true);")
        .append("xhr.send();")
        .append("})();")
          .append("}")
          .append("</script>");

    // Each client library path becomes its own script tag, placed after the loader script.
    for (String script : engine.getClientConfig().getLibPaths())
    {
      asyncBuilder.append("<script type=\"text/javascript\"")
          .append(" src=\"").append(script).append("\"></script>");
    }
    return asyncBuilder.toString();
  } 
  
  @Override
  public String toString()
  {
    // Escapes the stylesheet for HTML, so dumps show its markup as text.
    return StringEscapeUtils.escapeHtml4(mStylesheet);
  }

  public String getStylesheet()
  {
    return mStylesheet;
  }


  public RenderingEngine getRenderingEngine()
  {
    return RenderingEngine.getRenderingEngine(mRenderingEngine);
  }


  /**
   * get the name of the stylesheet
   * @return name of the stylesheet
   */
  public String getStylesheetName()
  {
    return mStylesheetName;
  }
}
