package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.common.util.GeneratorUtils;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.external.PropertyContext;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Debugging general purposes java methods for java based components
 *
 */
public class Debugging {

  /** The logger */
  private static final transient Log LOGGER = LogFactory.getLog(Debugging.class);

  /** Random number generator used by the sample methods */
  protected Random mRNG = new Random(System.currentTimeMillis());

  /**
   * A very basic, no-parameter java routine that generates Xml used for testing purposes
   */
  public Document dumpContext(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.dumpContext");
    }

    Document doc = Dom4jUtils.newDocument();

    // Add the RunTimeContext to the output
    doc.add(context.toElement());

    return doc;
  }

  /**
   * A routine to ouput a copy of the component model to the result document.
   */
  public Document dumpModel(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.dumpContext");
    }

    Document doc = Dom4jUtils.newDocument();

    // Add the model to the output
    doc.add(context.getThisComponentModel().createCopy());

    return doc;
  }

  /**
   * A routine to ouput the context to the log as a fatal message.
   */
  public Document dumpContextToLogAsFatal(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.dumpContextToLogAsError");
    }

    // Dump the string representation to the log as a fatal message
    LOGGER.fatal(context.toString());
    return null;
  }

  /**
   * A very basic java routine that generates Xml used for testing purposes
   */
  public Document helloWorld(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.helloWorld");
    }

    Document doc = Dom4jUtils.newDocument();

    String value = "Hello World";
    String strAddOn = context.getParameterString("addOn");
    if (null!=strAddOn) {
      value += " + " + strAddOn;
    }

    doc.addElement("Debugging").addCDATA(value);

    return doc;
  }

  /**
   * A very basic java routine that generates Xml used for testing Java Segmentation definition
   */
  public Document addSegmentsFromUrl(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.addSegmentsFromUrl");
    }

    Document doc = Dom4jUtils.newDocument();
    Element eBase = doc.addElement("AddedSegments");

    // If a segment is being added through the Url, add it
    String id = context.getParameterString("addSegment");
    if (null!=id) {
      eBase.addElement(id);

      Segment segment = new Segment(id);
      UserProfile profile = context.getSession().getUserProfile();

      if (null!=profile) {
        profile.getSegments().add(segment);
      }
    }

    return doc;
  }

  /**
   * A Java method for a java-based component that outputs a set of options used by a test select field
   * @param context the Component execution context
   */
  public Document getDebugOptions(PropertyContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.getDebugOptions");
    }
    Document doc = Dom4jUtils.newDocument();

    Element optionsBase = doc.addElement("Options");

    String str = (String)context.getParameters().get("basename");
    String basename = (null==str ? "DebugItem" : str);

    str = (String)context.getParameters().get("start");
    int startN = (null!=str ? Integer.parseInt(str) : 3);

    str = (String)context.getParameters().get("count");
    int countN = (null!=str ? Integer.parseInt(str) : 3);

    for(int i=startN; i<startN+countN; i++) {
      GeneratorUtils.addOption(optionsBase, basename+i, basename+"_"+i);
    }

    return doc;
  }

  /**
    * Debug Hashtable to dom4j converter...same as above but uses a property passed in.
    */
  public Document getDebugOptionsWithPropertyPrefix(Hashtable params) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.getDebugOptionsWithPropertyPrefix");
    }
    Document doc = Dom4jUtils.newDocument();

    Element optionsBase = doc.addElement("Options");

    String str = (String)params.get("basename");
    String basename = (null==str ? "PrefixDebugItem" : str);

    str = (String)params.get("start");
    int startN = (null!=str ? Integer.parseInt(str) : 3);

    str = (String)params.get("count");
    int countN = (null!=str ? Integer.parseInt(str) : 3);

    for(int i=startN; i<startN+countN; i++) {
      GeneratorUtils.addOption(optionsBase, basename+i, basename+"_"+i);
    }

    return doc;
  }

  /**
   * External extended debug method, with Component Execution Context
   */
  public Document externalDebug(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.externalDebug");

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug(context.toString());
      LOGGER.debug("--- END: RequestContext ---");
    }

    Document doc = Dom4jUtils.newDocument();
    doc.addElement("externalDebug");

    return doc;
  }

  /**
   * Outputs the value of the request parameter named by the "name" parameter.
   * @param context
   */
  public Document getParam(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.externalDebug");

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug(context.toString());
      LOGGER.debug("--- END: RequestContext ---");
    }

    Document doc = Dom4jUtils.newDocument();
    String paramName = (String)context.getParameters().get("name");
    String paramVal = null;
    if (paramName != null){
      paramVal = context.getRequest().getParameter(paramName);
    }
    doc.addElement("param").addText(paramVal != null ? paramVal : "null");
    return doc;
  }

  /**
   * Add a few words to the meta keywords of the html page.
   */
  public Document addSomeMetaKeywords (RequestContext context)
  {
    if ( LOGGER.isDebugEnabled() ) {
      LOGGER.debug("Executing Debugging.addSomeMetaKeywords: Adding words to keywords of the component");

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug( context.toString() );
      LOGGER.debug("--- END: RequestContext ---");
    }

    Map scopedata = context.getPageScopeData();

    if(scopedata.containsKey("keywords")){
      String str = (String)scopedata.get("keywords");
      str = str + ",word0,word1,word2,word3";
      scopedata.put("keywords", str);
    }
    else{
      scopedata.put("keywords", "word0,word1,word2,word3");
    }
    return null;
  }

  /**
   * This Java component always throws an exception, to demonstrate
   * exception handling of Java components.
   *
   * @param context
   */
  public Document throwException(RequestContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.throwException");
    }

    throw new RuntimeException("This exception was intentionally thrown by Debugging.throwException");
  }

  /**
   * This Java component sets a random page title.
   *
   * @param context
   */
  public Document setRandomPageTitle(RequestContext context) {
    String[] sample = {
      "clowns",
      "eggplants",
      "shoes",
      "tacos",
      "elephants",
      "salami",
      "books",
      "ice"};
    int sel = mRNG.nextInt(sample.length);
    String title = "Page about "+sample[sel];

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.setRandomPageTitle: "+title);

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug( context.toString() );
      LOGGER.debug("--- END: RequestContext ---");
    }

    context.getPageScopeData().put("title", title);
    return null;
  }

  /**
   * This Java component returns some dummy head injection content.
   *
   * @param context the Context Execution Context
   */
  public Document setRandomHeadInjection(RequestContext context) {
    String[] sample = {
      "Africa",
      "Antarctica",
      "Asia",
      "Europe",
      "North America",
      "South America",
      "Oceania"};
    int sel = mRNG.nextInt(sample.length);
    String str =
      "<script type='text/javascript'><!--\r\n"+
      " alert('Head injection from "+sample[sel]+"');"+
      " //-->\r\n"+
      "</script>\r\n";

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.setRandomHeadInjection: "+str);

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug( context.toString() );
      LOGGER.debug("--- END: RequestContext ---");
    }

    context.getPageScopeData().put("head_injection", str);
    return null;
  }

  /**
   * This Java component returns some dummy body injection content.
   *
   * @param context the Context Execution Context
   */
  public Document setRandomBodyTopInjection(RequestContext context) {
    String[] sample = {
      "Troposphere",
      "Stratosphere",
      "Mesosphere",
      "Thermosphere",
      "Exosphere"};
    int sel = mRNG.nextInt(sample.length);
    String str = "<b>Page &lt;body&gt <i>top</i> injection: Hello from "+sample[sel]+"</b><br/>";

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.setRandomBodyTopInjection: "+str);

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug( context.toString() );
      LOGGER.debug("--- END: RequestContext ---");
    }

    context.getPageScopeData().put("body_injection_top", str);
    return null;
  }

  /**
   * This Java component returns some dummy body injection content.
   *
   * @param context the Context Execution Context
   */
  public Document setRandomBodyBottomInjection(RequestContext context) {
    String[] sample = {
      "Crust",
      "Mantle",
      "Liquid Outer Core",
      "Solid Inner Core"};
    Random rng = new Random(System.currentTimeMillis());
    int sel = rng.nextInt(sample.length);
    String str = "<b>Page &lt;body&gt <i>bottom</i> injection: Hello from "+sample[sel]+"</b><br/>";

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.setRandomBodyBottomInjection: "+str);

      LOGGER.debug("--- START: RequestContext ---");
      LOGGER.debug( context.toString() );
      LOGGER.debug("--- END: RequestContext ---");
    }

    context.getPageScopeData().put("body_injection_bottom", str);
    return null;
  }

  /**
   * Marks the request as having run the sample analytics component.
   */
  public Document sampleLivesiteAnalytics(RequestContext context) {
    context.getRequest().setAttribute("LivesiteAnalytics", "executed");
    Document doc = Dom4jUtils.newDocument();
    doc.addElement("LiveSiteAnalytics");
    return doc;
  }

  /**
   * Sleeps for the number of milliseconds given by the "delay" parameter,
   * then runs helloWorld
   */
  public Document delayHelloWorld(RequestContext context) {
    ParameterHash params = context.getParameters();
    try {
      Thread.sleep(Long.parseLong(StringUtils.defaultString((String)params.get("delay"), "0")));
    }
    catch(InterruptedException e) {
    }

    return helloWorld(context);
  }

  /**
   * Picks a random skin name from the BASE and MAX parameters after a short delay.
   */
  public Document selectRandomSkin(RequestContext context) {
    String base = context.getParameterString("BASE");
    String maxVal = context.getParameterString("MAX");
    int max = Integer.parseInt(maxVal);

    int sleepTime = 5+mRNG.nextInt(5);
    try {
      Thread.sleep(sleepTime);
    }
    catch(InterruptedException e) {
      LOGGER.error(e);
      Thread.currentThread().interrupt();
      return null;
    }

    String skinName = base+mRNG.nextInt(max);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.selectRandomSkin: "+skinName);
    }

    context.getPageScopeData().put("component_custom_skin", skinName);

    return null;
  }

  /**
   * A very basic, no-parameter java routine that generates Xml used for testing a "rule action"
   */
  public Element actionHelloWorld(RuleActionContext context) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Executing Debugging.actionHelloWorld: "+context.getAction().asXML());
    }

    Element root = DocumentHelper.createElement("Message");
    root.setText("Hello World!");
    return root;
  }

  /**
   * Renders ajax parameters as json to be consumed client side
   * @param context the Request Context
   */
  public void ajaxRenderAsJson(RequestContext context) {
    try {
      PrintWriter writer = context.getResponse().getWriter();
      StringBuilder json = new StringBuilder();
      json.append("context {\r\n");
      json.append("  ajaxdata {\r\n");
      for (Object ajaxNameKey : context.getThisComponent().getAjaxOutputGenerator().getParams().keySet()) {
        json.append("    ");
        json.append((String)ajaxNameKey);
        json.append(":\"");
        json.append((String)context.getThisComponent().getAjaxOutputGenerator().getParams().get(ajaxNameKey));
        json.append("\",\r\n");
      }
      json.append("  }\r\n");
      json.append("  parameters {\r\n");
      for (Object key : context.getParameters().keySet()) {
        json.append("    ");
        json.append((String)key);
        json.append(":\"");
        json.append(context.getParameterString((String)key));
        json.append("\",\r\n");
      }
      json.append("  }\r\n");
      json.append("}");
      context.getResponse().setContentType("text/plain");
      context.getResponse().setContentLength(json.toString().getBytes(context.getResponse().getCharacterEncoding()).length);
      writer.write(json.toString());
    }
    catch(Exception e) {
      throw new RuntimeException("Unable to write to socket", e);
    }
  }
}
