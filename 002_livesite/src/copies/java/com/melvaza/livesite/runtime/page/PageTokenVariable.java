package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.codec.URLUTF8Codec;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base-Class for Variable style Tokens, it provides methods for tokens that can
 * be
 * 
 * <pre>
 * $FOO_BAR_TOKEY_OP
 * $FOO_BAR_TOKEY_OP[FOO]
 * </pre>
 * 
 * Apart from <code>init</code> and <code>preRender</code> callbacks being
 * available, you would normally overwrite <code>render</code>
 */
public abstract class PageTokenVariable implements PageToken
{
    private static final long serialVersionUID = 1L;

    /**
     * Logging instance
     */
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    // TODO : Consider hiding the actual action names ?

    /* the action name for URL escaping */
    public static final String ACTION_URL_ESCAPE = "URL_ESCAPE";

    /* the action name for URL unescaping */
    public static final String ACTION_URL_UNESCAPE = "URL_UNESCAPE";

    /* the action name for HTML escaping */
    public static final String ACTION_HTML_ESCAPE = "HTML_ESCAPE";

    /* the action name for HTML unescaping */
    public static final String ACTION_HTML_UNESCAPE = "HTML_UNESCAPE";

    /* the action name for XML escaping */
    public static final String ACTION_XML_ESCAPE = "XML_ESCAPE";

    /* the action name for XML unescaping */
    public static final String ACTION_XML_UNESCAPE = "XML_UNESCAPE";

    /* the action name for Java escaping */
    public static final String ACTION_JAVA_ESCAPE = "JAVA_ESCAPE";

    /* the action name for Java unescaping */
    public static final String ACTION_JAVA_UNESCAPE = "JAVA_UNESCAPE";

    /* the action name for JavaScript escaping */
    public static final String ACTION_JAVASCRIPT_ESCAPE = "JAVASCRIPT_ESCAPE";

    /* the action name for JavaScript unescaping */
    public static final String ACTION_JAVASCRIPT_UNESCAPE = "JAVASCRIPT_UNESCAPE";

    /**
     * the delimter for multiple action definitions
     */
    public static final char ACTION_DELIMITER = ';';

    /**
     * String representation of the Tokens Name
     */
    protected String mTokenName;

    /**
     * String representation of the options
     */
    protected String mParameter = "";

    /**
     * Holds the id for the component that this PageToken belongs to
     */
    protected String mParentComponentId;

    /**
     * @param name Set the Token's Name, as defined in class constants
     */
    public void setTokenName(String name)
    {
        mTokenName = name;
    }

    /**
     * @param id Set the Token's Parent-Component-Id
     */
    public void setParentComponentId(String id)
    {
        mParentComponentId = id;
    }

    /**
     * @return Token's Parent-Component-Id
     */
    public String getParentComponentId()
    {
        return mParentComponentId;
    }

    /**
     * Emit this PageToken into the writer
     */
    public void emit(PrintWriter writer) throws Exception
    {
        // Output is "$" plus the token name, with "[parameter]" only when the parameter is
        // non-empty. For example, name "FOO" with parameter "bar" gives "$FOO[bar]", and an empty
        // parameter gives "$FOO". mParameter starts as "", so length() only fails if
        // setParameter(null) was called.
        writer.print('$');
        writer.print(mTokenName);

        if (mParameter.length() > 0)
        {
            writer.write('[');
            writer.print(mParameter);
            writer.write(']');
        }
    }

    public Element toElement()
    {
        return toElement("PageToken");
    }

    public Element toElement(String nodeName)
    {
        Element token = DocumentHelper.createElement(nodeName);
        token.addAttribute("Class", this.getClass().getName());

        // An unset parent component id is written as "0", the same value
        // PageTokenVariableComponent.preRender resets the component id to.
        token.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
        token.addElement("Variable").addText(mTokenName);
        // TODO Unescape this parameter
        token.addElement("Parameter").addText(mParameter);

        return token;
    }

    /**
     * Initialization callback, does nothing by default
     */
    public void init(BaseRequestContext context)
    {
    }

    /**
     * Callback run before rendering, does nothing by default
     */
    public void preRender(BaseRequestContext context)
    {
    }

    /**
     * Render the PageToken's output, you normally overwrite it
     */
    public abstract void render(PrintWriter writer, BaseRequestContext context) throws Exception;

    /**
     * Wraps the emitted token in the class name and braces with CRLF line ends. An exception from
     * emit is printed into the text instead of propagating, so toString does not throw because of
     * emit.
     */
    public String toString()
    {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);
        writer.print(this.getClass().getName() + "\r\n{\r\n");

        try
        {
            this.emit(writer);
        }
        catch (Exception e)
        {
            writer.print(e);
        }

        writer.print("\r\n}\r\n");

        return out.toString();
    }

    /**
     * Parses the [...] part of a variable PageToken
     * 
     * @return the position after the closing bracket, or -1 if there is none
     */
    public int parse(String text, int position)
    {
        // Precondition: position must point at '['. Returns -1 when position is past the end or
        // the character there is not '[', and leaves mParameter unchanged.
        if ((position >= text.length())
            || ('[' != text.charAt(position)))
        {
            return -1;
        }

        // The first ']' closes the parameter, with no nesting or escaping, so a parameter can
        // never contain ']'. For example, "$FOO[bar]x" at position 4 finds ']' at 8, sets the
        // parameter to "bar" and returns 9.
        int posEnd = text.indexOf(']', position + 1);
        if (-1 == posEnd)
        {
            // An unterminated bracket returns -1 and keeps the previous parameter.
            return -1;
        }
        else
        {
            // "[]" yields an empty parameter, and emit then writes the token without brackets.
            setParameter(text.substring(position + 1, posEnd));
            return (posEnd + 1);
        }
    }

    /**
     * Set's the PageToken's optional parameters (inside [..])
     */
    public void setParameter(String parameters)
    {
        mParameter = parameters;
    }

    /**
     * Run the specified action (String) on the source (String)
     * 
     * TODO We should read the actions from a configuration
     * 
     * @return action(source)
     */
    protected String processAction(String action, String source)
    {
        // Action names are matched exactly and case-sensitively against the ACTION_ constants, one
        // action per call. A null action throws NullPointerException at the first equals. Each
        // branch logs the input and output only when debug is enabled.
        String result = null;

        if (action.equals(ACTION_HTML_ESCAPE))
        {
            result = StringEscapeUtils.escapeHtml(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_HTML_UNESCAPE))
        {
            result = StringEscapeUtils.unescapeHtml(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_XML_ESCAPE))
        {
            result = StringEscapeUtils.escapeXml(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_XML_UNESCAPE))
        {
            result = StringEscapeUtils.unescapeXml(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_URL_ESCAPE))
        {
            result = URLUTF8Codec.encodeString(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_URL_UNESCAPE))
        {
            result = URLUTF8Codec.decodeString(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_JAVA_ESCAPE))
        {
            result = StringEscapeUtils.escapeJava(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_JAVA_UNESCAPE))
        {
            result = StringEscapeUtils.unescapeJava(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_JAVASCRIPT_ESCAPE))
        {
            result = StringEscapeUtils.escapeJavaScript(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else if (action.equals(ACTION_JAVASCRIPT_UNESCAPE))
        {
            result = StringEscapeUtils.unescapeJavaScript(source);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Executing " + action + ": " + source + " -> " + result);
            }
        }
        else
        {
            // Any other name, including one still containing ACTION_DELIMITER, fails with a
            // RuntimeException that lists every valid action name.
            throw new RuntimeException("Unable to find token action: " + action + " for " + source + " - valid: "
                + ACTION_HTML_ESCAPE + ", " + ACTION_HTML_UNESCAPE + ", " + ACTION_XML_ESCAPE + ", "
                + ACTION_XML_UNESCAPE + ", " + ACTION_URL_ESCAPE + ", " + ACTION_URL_UNESCAPE + ", "
                + ACTION_JAVA_ESCAPE + ", " + ACTION_JAVA_UNESCAPE + ", " + ACTION_JAVASCRIPT_ESCAPE + ", "
                + ACTION_JAVASCRIPT_UNESCAPE);
        }

        return result;
    }
}
