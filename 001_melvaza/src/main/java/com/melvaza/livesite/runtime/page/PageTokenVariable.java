package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base implementation of the default livesite page tokens.
 * See {@link PageToken} interface for definition of each token.
 * 
 * This class defines several commonly used functions by all pages tokens
 * such as generating string output and converting it to a DOM4J 
 * element and also helper methods ( {@link #processAction(String, String)} ) for 
 * common operations to text.
 */
public abstract class PageTokenVariable implements PageToken
{

  private static final long serialVersionUID = 1L;

/**
 * The logger is named after the concrete subclass, not this base class.
 */
protected final Log mLogger = LogFactory.getLog(getClass());

  public static final String ACTION_URL_ESCAPE = "URL_ESCAPE";
  public static final String ACTION_URL_UNESCAPE = "URL_UNESCAPE";
  public static final String ACTION_HTML_ESCAPE = "HTML_ESCAPE";
  public static final String ACTION_HTML_UNESCAPE = "HTML_UNESCAPE";
  public static final String ACTION_XML_ESCAPE = "XML_ESCAPE";
  public static final String ACTION_XML_UNESCAPE = "XML_UNESCAPE";
  public static final String ACTION_JAVA_ESCAPE = "JAVA_ESCAPE";
  public static final String ACTION_JAVA_UNESCAPE = "JAVA_UNESCAPE";
  public static final String ACTION_JAVASCRIPT_ESCAPE = "JAVASCRIPT_ESCAPE";
  public static final String ACTION_JAVASCRIPT_UNESCAPE = "JAVASCRIPT_UNESCAPE";
  
  public final static char ACTION_DELIMITER = ';';

  /** Token ID */
  protected String mTokenName;
  
  /** Optional parameter */
  protected String mParameter = "";
  
  /** Hosting component or template ID */
  protected String mParentComponentId;

  /**
   * Sets the token ID
   * @see PageToken
   */
  public void setTokenName(String tokenName)
  {
    mTokenName = tokenName;
  }

  /**
   * Sets the hosting component or template ID  
   */
  public void setParentComponentId(String componentId)
  {
    mParentComponentId = componentId;
  }
  
  /**
   * Sets the token optional parameter
   * @see PageToken
   */
  public void setParameter(String parameter)
  {
    // emit calls length() on the parameter, so a null parameter makes emit throw
    // NullPointerException.
    mParameter = parameter;
  }

  /**
   * @return parent ID for component or template hosting this token.
   */
  @Override
  public String getParentComponentId()
  {
    return mParentComponentId;
  }

  /**
   * Generates an output string with the token, can be used to write the token
   * without calling render which requires a request context.
   * @param writer output stream
   * @see PageToken
   */
  @Override
  public void emit(PrintWriter writer) throws Exception
  {
    // Output matches the source form: name MODEL with parameter a emits $MODEL[a], and an empty
    // parameter emits just $MODEL.
    writer.print('$');
    writer.print(mTokenName);
    
    if(mParameter.length() > 0)
    {
      writer.write('[');
      writer.print(mParameter);
      writer.write(']');
    }
  }

  /**
   * Converts this token into a DOM4J element.
   * @return DOM4J {@link Element}, root element is "PageToken"
   */
  @Override
  public Element toElement()
  {
    return toElement("PageToken");
  }

  /**
   * Converts this token into a DOM4J element.
   * @return DOM4J {@link Element}
   */
  @Override
  public Element toElement(String elementName)
  {
    Element pageToken = DocumentHelper.createElement(elementName);
    pageToken.addAttribute("Class", getClass().getName());
    // A null parent id is written as "0".
    pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
    pageToken.addElement("Variable").addText(mTokenName);
    pageToken.addElement("Parameter").addText(mParameter);
    return pageToken;
  }

  /**
   * It does nothing, it is implemented here for those tokens that do not need it.
   * 
   * @see PageToken
   * 
   * @param context unused, but it is defined to avoid having tokens that require
   *                it to have a redundant implementation of this method. 
   */
  @Override
  public void init(BaseRequestContext context)
  {
  }

  /**
   * It does nothing, it is implemented here for those tokens that do not need it.
   * 
   * @see PageToken
   * 
   * @param context unused, but it is defined to avoid having tokens that require
   *                it to have a redundant implementation of this method. 
   */
  @Override
  public void preRender(BaseRequestContext context)
  {
  }

  /**
   * Renders the page token output to a stream
   * 
   * @see {@link PageToken}
   * 
   * @param writer output stream
   * @param context active HTTP request context
   */
  @Override
  public abstract void render(PrintWriter writer, BaseRequestContext context) throws Exception;

  /**
   * For debug purposes, converts this object into a string containing the class name
   *  and the content.
   */
  @Override
  public String toString()
  {
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out, true);
    writer.print(getClass().getName() + "\r\n{\r\n");
    // An exception from emit is printed into the text instead of thrown, so toString does not fail
    // on it.
    try { emit(writer); } catch(Exception e) { writer.print(e); }
    writer.print("\r\n}\r\n");
    return out.toString();
  }

  /**
   * offset is the index just after the token name. The method expects '[' there and returns the
   * index after the first ']' that follows it, storing the text between as the parameter. Example:
   * buffer $MODEL[x]y with offset 6 gives parameter x and returns 9. It returns -1 when no '[' is
   * at offset or no ']' follows, and the parameter is then left unchanged. Since the first ']'
   * ends it, a parameter cannot contain ']'.
   */
  public int parse(String buffer, int offset)
  {
    if(offset < buffer.length() && '[' == buffer.charAt(offset))
    {
        offset++;
        int posEnd = buffer.indexOf(']', offset);
        if(-1 != posEnd)
        {
          setParameter(buffer.substring(offset, posEnd));
          return posEnd + 1;
        }
      }

    return -1;
  }

  /**
   * Process an action.
   * Supported actions:
   * <li>ACTION_HTML_ESCAPE</li>
   * <li>ACTION_HTML_UNESCAPE</li>
   * <li>ACTION_XML_ESCAPE</li>
   * <li>ACTION_XML_UNESCAPE</li>
   * <li>ACTION_URL_ESCAPE</li>
   * <li>ACTION_URL_UNESCAPE</li>
   * <li>ACTION_JAVA_ESCAPE</li>
   * <li>ACTION_JAVA_UNESCAPE</li>
   * <li>ACTION_JAVASCRIPT_ESCAPE</li>
   * <li>ACTION_JAVASCRIPT_UNESCAPE</li>
   * 
   * @param action action to process
   * @param input original text
   * @return the result of the action in case there is an output.
   * @see {@link PageToken}
   */
  protected String processAction(String action, String input) {
    // Action names are matched exactly and case-sensitively. A null action throws
    // NullPointerException, and an unknown one throws RuntimeException listing the valid names.
    String output = null;
  
    if(action.equals(ACTION_HTML_ESCAPE))
    {
      output = StringEscapeUtils.escapeHtml4(input);
      // Debug output logs both the input and the output text in full.
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_HTML_UNESCAPE))
    {
      output = StringEscapeUtils.unescapeHtml4(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_XML_ESCAPE))
    {
      output = StringEscapeUtils.escapeXml(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
      
    }
    else if(action.equals(ACTION_XML_UNESCAPE))
    {
      output = StringEscapeUtils.unescapeXml(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_URL_ESCAPE))
    {
      output = URLUTF8Codec.encodeString(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_URL_UNESCAPE))
    {
      output = URLUTF8Codec.decodeString(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_JAVA_ESCAPE))
    {
      output = StringEscapeUtils.escapeJava(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_JAVA_UNESCAPE))
    {
      output = StringEscapeUtils.unescapeJava(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_JAVASCRIPT_ESCAPE))
    {
      output = StringEscapeUtils.escapeEcmaScript(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else if(action.equals(ACTION_JAVASCRIPT_UNESCAPE))
    {
      output = StringEscapeUtils.unescapeEcmaScript(input);
      if(mLogger.isDebugEnabled())
        mLogger.debug("Executing " + action + ": " + input + " -> " + output);
    }
    else
    {
      throw new RuntimeException("Unable to find token action: " + action + " for "
              + input + " - valid: "
      + ACTION_HTML_ESCAPE + ", " + ACTION_HTML_UNESCAPE
          + ", " + ACTION_XML_ESCAPE + ", " + ACTION_XML_UNESCAPE
          + ", " + ACTION_URL_ESCAPE + ", " + ACTION_URL_UNESCAPE
          + ", " + ACTION_JAVA_ESCAPE + ", " + ACTION_JAVA_UNESCAPE
          + ", " + ACTION_JAVASCRIPT_ESCAPE + ", " + ACTION_JAVASCRIPT_UNESCAPE);
    }
  
    return output;
  }
}
