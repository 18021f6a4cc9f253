/*
 * Splits a template string into an ordered list of page tokens and then drives every token through
 * the same lifecycle. The lifecycle runs init, then preRender, then render, each over the list in
 * list order. parseNodes walks the string once. It gathers literal characters into
 * PageTokenConstant runs and asks the PageTokenFactory for a variable token at each "$NAME" or
 * "!!CONT...CONT!!" marker. Every token it creates gets this container's parent component id. The
 * container is itself a PageToken, so it can be nested or rendered like any single token.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Being a LinkedList, the list order is the output order; render, emit and toElement all iterate
 * it front to back.
 */
public class PageTokenContainer extends LinkedList<PageToken> implements PageToken, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The logger is transient, so readObject rebuilds it after deserialization.
     */
    protected transient Log mLogger = LogFactory.getLog(getClass());

    /**
     * The component marker has the form "!!CONT<id>:...CONT!!". The text before the first colon is
     * the component id, and whatever lies between the colon and the end marker is dropped.
     */
    private static final String CONT_TAG_START = "!!CONT";
    private static final String CONT_TAG_END = "CONT!!";

    protected String mParentComponentId;


    public PageTokenContainer() {
    }

    public PageTokenContainer(String componentId) {
        mParentComponentId = componentId;
    }

	/**
	 * Parses page tokens using the factory bean, or an empty factory if no bean is configured.
	 *
	 * @param buffer			the input String
	 */
	public void parseNodes(String buffer)
	{
        // If no bean is configured, the fallback comes from the protected constructor, which
        // registers no names. In that case each '$' stays as literal text.
        PageTokenFactory factory = (PageTokenFactory) WebApplicationContextUtils.getBean(PageTokenFactory.BEAN);
        if ( null == factory)
        {
        	mLogger.warn("Unable to find a bean id '" + PageTokenFactory.BEAN +
        		"' for PageTokenFactory object, page tokens falling to default configuration.");
			factory =  new PageTokenFactory();
		}
		parseNodes( buffer, factory );
	}

  /**
     * This is the main parsing loop for page tokens
     *
     * @param buffer            the input String
     * @param factory           the factory supplying the token classes
     */
    public void parseNodes(String buffer, PageTokenFactory factory) {
        PageTokenVariable token;
        int pos = 0;
        // Names are tried in the map's iteration order, and the first name that starts right after
        // a '$' is the one used.
        Set<String> tokenNames = factory.getTokens().keySet();
        // Literal characters collect here until a token is added or the input ends. Each collected
        // run then becomes one PageTokenConstant.
        StringBuffer text = new StringBuffer(256);

        // Loop until we've consumed the entire input buffer.
        while (pos < buffer.length()) {
            char c = buffer.charAt(pos);

            switch (c) {
                case '!':
                    // For example, "ab!!CONT12:xyzCONT!!cd" yields three tokens: a constant "ab",
                    // a COMPONENT token with parameter "12", and a constant "cd".
                    if (buffer.startsWith(CONT_TAG_START, pos)) {
                        pos += CONT_TAG_START.length();

                        // Look for the corresponding CONT!! marker
                        int posEnd = buffer.indexOf(CONT_TAG_END, pos);
                        if (-1 != posEnd) {
                            // The colon must fall before the end marker; a colon found later
                            // belongs to following text, and the marker is then treated as
                            // literal.
                            int posId = buffer.indexOf(':', pos);  
                            if (-1 != posId && posId < posEnd) {
                                // Flush any accumulated text
                                if (text.length() > 0) {
                                    add(new PageTokenConstant(mParentComponentId, text.toString()));
                                    text = new StringBuffer(256);
                                }
                                // Create a COMPONENT token
                                String compIdStr = buffer.substring(pos, posId);
                                PageTokenVariable component = factory.getToken("COMPONENT", mParentComponentId);
                                component.setParameter(compIdStr);
                                add(component);
                                // Update pos                                
                                pos = posEnd + CONT_TAG_END.length();                                
                                // This break leaves the switch, which skips the literal fallback
                                // below.
                                break;                            
                            }
                        }
                        // No match, treat as pure text:
                        text.append(CONT_TAG_START);
                        break;                        
                    }
                    // No match, treat as pure text:
                    text.append('!');
                    pos++;
                    break;


                case PageToken.DELIMITER:
                    // From here on, pos points at the character just after the '$'.
                    pos++; // skip delimiter
                    // Scan for tokens within the input buffer.
                    boolean tokenFound = false;
                    for (String tokenCheck : tokenNames) {
                        if (buffer.startsWith(tokenCheck, pos)) {
                            // Yes!  Attempt to parse the token
                            tokenFound = true;
                            token = factory.getToken(tokenCheck, mParentComponentId);
                            int checkPos = pos + tokenCheck.length();
                            // parse returns the position just past the text it consumed, or -1 if
                            // the text there does not fit the token.
                            int newPos = token.parse(buffer, checkPos);

                            // Did we parse successfully?
                            if (-1 == newPos) {
                                // No, it's just pure text.
                                if (mLogger.isDebugEnabled()) {
                                    // Prevent from long un-needed chars
                                    int endPos = buffer.length() > checkPos + 20 ? checkPos + 20 : buffer.length();
                                    mLogger.debug("Parsing error, skipping token '" + tokenCheck + "' at: '" + buffer.substring(checkPos, endPos));
                                }

                                // On failure, "$" and the name become text and scanning resumes
                                // right after the name, so any parameter text is read as ordinary
                                // characters. For example, "$MODEL[" keeps "$MODEL" as text and
                                // continues at "[".
                                text.append(PageToken.DELIMITER);
                                text.append(tokenCheck);
                                pos = checkPos;
                            } else {
                                // Parsed successfully!
                                pos = newPos;

                                // Flush any accumulated text
                                if (text.length() > 0) {
                                    // Flushing before adding the token keeps the text ahead of the
                                    // token in the list.
                                    add(new PageTokenConstant(mParentComponentId, text.toString()));
                                    text = new StringBuffer(256);
                                }
                                add(token);
                            }
                            // This break ends only the name loop; the outer switch still reaches
                            // the break below.
                            break;
                        }
                    }
                    // An unmatched '$' is kept as text. Because pos already moved past it,
                    // "$$MODEL..." keeps the first '$' and treats the second as a token start.
                    if (!tokenFound) {
                        text.append(PageToken.DELIMITER);
                    }
                    break;

                default:
                    text.append(c);
                    pos++;
                    break;
            }
        }

        // Flush any accumulated text
        if (text.length() > 0) {
            // Trailing text is flushed here, and an empty input leaves the container empty.
            add(new PageTokenConstant(mParentComponentId, text.toString()));
        }
    }

    public String getParentComponentId() {
        return mParentComponentId;
    }


    /**
     * Initialize the token.
     *
     * @param context the request context.
     */
    public void init(BaseRequestContext context) {
        // Children are initialized in list order. The debug dump runs only after all of them have
        // been initialized.
        for (PageToken token : this) {
            token.init(context);
        }
        if (mLogger.isDebugEnabled()) {
            // The debug dump goes to standard output, not to the logger.
            PrintWriter writer = new PrintWriter(System.out, true);
            debugDump(writer);
        }
    }

    public void preRender(BaseRequestContext context) {
        for (PageToken token : this) {
            token.preRender(context);
        }
        if (mLogger.isDebugEnabled()) {
            PrintWriter writer = new PrintWriter(System.out, true);
            debugDump(writer);
        }
    }

    /**
     * The output is the children's output concatenated in list order, and the first exception
     * stops the rendering.
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
        for (PageToken token : this) {
            token.render(writer, context);
        }
    }

    /**
     * Convert to element using the {@link PageToken#ELEMENT} element name.
     *
     * @return the converted element
     */
    public Element toElement() {
        return toElement(PageToken.ELEMENT);
    }

    /**
     * Convert to element using a given element name.
     *
     * @param elementName the element name to use.
     * @return the converted element
     */
    public Element toElement(String elementName) {
        // The child elements come from iterating this list; the two attributes are then added to
        // the resulting element.
        Element pageToken = XmlEmittableUtils.toElement(elementName, this.iterator());
        pageToken.addAttribute("Class", getClass().getName());
        // A null parent component id is written as "0".
        pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
        return pageToken;
    }

    public void emit(PrintWriter writer) throws Exception {
        for (PageToken token : this) {
            token.emit(writer);
        }
    }


    public void debugDump(PrintWriter writer) {
        try {
            // Each child's raw content is framed by START and END lines that name its class.
            for (PageToken token : this) {
                writer.print("\r\n---===]START(" + token.getClass().getName() + ")\r\n");
                token.emit(writer);
                writer.print("\r\n---===]END(" + token.getClass().getName() + ")\r\n");
            }
        } catch (Exception e) {
            // An exception ends the dump, and its stack trace goes to the same writer.
            e.printStackTrace(writer);
        }
    }

    public String toString() {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);

        // The layout matches PageTokenConstant.toString: the class name, then the children's raw
        // content inside braces.
        writer.write(getClass().getName() + "\r\n{\r\n");
        try {
            for (PageToken token : this) {
                token.emit(writer);
            }
        } catch (Exception e) {
            e.printStackTrace(writer);
        }
        writer.write("\r\n}\r\n");
        writer.flush();

        return out.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Recreates the transient logger, which default deserialization leaves null.
        mLogger = LogFactory.getLog(getClass());
    }

}
