/*
 * Renders values selected by an XPath parameter from the current component's XML model. parse
 * takes the XPath from a "{...}" block, and render evaluates it against the model root and hands
 * each match to renderNode. renderValue expands text containing '$' as nested page tokens in the
 * same component. Subclasses can override renderNode and renderValue to change how a match is
 * written.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.springframework.web.util.HtmlUtils;

/**
 * Get a value for a xpath provided for a model.
 * 
 */
public class PageTokenVariableModel extends PageTokenVariable {

	private static final long serialVersionUID = 1L;

    /**
     * token NAME
     */
	public static final String NAME = "MODEL";

	/**
	 * user friendly token name
	 */
	public static final String TOKEN = '$' + NAME;
	
    /**
     * Start parameter delimiter
     */
    public static final char START_DELIMITER = '{';

    /**
     * End parameter delimiter
     */
    public static final char END_DELIMITER = '}';

	/**
	 * Writes "$" + name + "{xpath}", or only the name when the XPath is empty.
	 */
	public void emit(PrintWriter writer) throws Exception {
		writer.print('$');
		writer.print(mTokenName);
		if (0 < mParameter.length()) {
			writer.write(START_DELIMITER);
			writer.print(mParameter);
			writer.write(END_DELIMITER);
		}
	}

	public String toString() {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out, true);
		writer.print(getClass().getName() + "\r\n{\r\n");
		try {
			writer.print("$ " + mTokenName);
			if (0 < mParameter.length()) {
				writer.write(START_DELIMITER);
				writer.print(mParameter);
				writer.write(END_DELIMITER);
			}
		} catch (Exception e) {
			writer.print(e);
		}
		writer.print("\r\n}\r\n");
		return out.toString();
	}

	/**
	 * Evaluates the parameter as XPath against the component model
	 * and renders every matching node.
	 */
	public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
		if (0 < mParameter.length()) {
			Document model = context.getThisComponentRenderingData().getModel();

			if (null != model) {
				// Selection is relative to the root element, and each match is rendered in list
				// order.
				List nodeList = model.getRootElement().selectNodes(mParameter);
				if (0 < nodeList.size()) {
					for (Iterator it = nodeList.iterator(); it.hasNext();) {
						Node node = (Node) it.next();
						renderNode(node, writer, context);
					}
				} else {
					// An XPath with no match only writes a debug log, with the model XML
					// HTML-escaped so it shows as text.
					if (mLogger.isDebugEnabled()) {
						mLogger.debug(new StringBuilder()
								.append(mTokenName)
								.append(" xpath").append('{').append(mParameter).append('}')
								.append(" is not found in XML={\n")
								.append(HtmlUtils.htmlEscape(model.getDocument().getRootElement().asXML())).append("\n}")
								.toString());
					}
				}
			} else {
				// A missing model throws, and the message names the component id and the context.
				throw new RuntimeException("For $" + mTokenName
						+ '{' + mParameter + '}'
						+ " model not found for componentId=" + mParentComponentId
						+ "\r\n" + context.toString());
			}
		} else {
			// content parameter is empty
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(mTokenName + " parameter is empty, doing nothing.");
			}
		}
	}

	/**
	 * Render content nodes, if an ATTRIBUTE node then
	 * render its string contents.
	 * Other nodes still need to have token expansion.
	 */
	protected void renderNode(Node node, PrintWriter writer, BaseRequestContext context)
	        throws Exception {
		String value = node.getStringValue();
		switch(node.getNodeType())  {
		// Attribute text is printed raw and is never expanded as tokens.
		case Node.ATTRIBUTE_NODE:
			writer.print(value); 
			break;
		default:
			// Expand any page token patterns (like params) in value etc
			renderValue(value, writer, context);
			break;
		}
	}

	protected void renderValue(String value, PrintWriter writer, BaseRequestContext context)
			throws Exception {
		// Text without '$' cannot hold a token, so it is printed directly without building a
		// container.
		if (-1 != value.indexOf('$')) {
			// The nested container keeps this token's parent component id and is initialised,
			// pre-rendered and rendered, in that order, against the same context.
			PageTokenContainer container = 
				new PageTokenContainer(mParentComponentId);
			container.parseNodes(value);

			container.init(context);
			container.preRender(context);
			container.render(writer, context);
		} else {
			writer.print(value);
		}
	}

	public int parse(String buffer, int offset) {
        // For "{/a/b}" at 0 the parameter becomes "/a/b" and 6 is returned. The XPath ends at the
        // first '}', and no '{' at offset or no '}' gives -1.
        int posEnd = buffer.indexOf(END_DELIMITER, offset + 1);
        if ((-1 != posEnd) && (START_DELIMITER == buffer.charAt(offset))) {
            setParameter(buffer.substring(offset + 1, posEnd));
            return posEnd + 1;
        } else {
            return -1;
        }
	}    

}
