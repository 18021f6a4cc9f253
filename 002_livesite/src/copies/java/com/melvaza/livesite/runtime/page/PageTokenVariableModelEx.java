/*
 * Extends the model token with a list of named actions that are applied in order to each value an
 * XPath selects from the component's XML model. parse fills the action list and the XPath from a
 * "{actions;xpath}" block, and render evaluates the XPath and runs every value through the
 * actions. emit, toString and toElement write the same actions back out. Non-attribute text that
 * contains '$' is expanded as nested page tokens after the actions run.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.web.util.HtmlUtils;

/**
 * Get a value for a xpath provided for a model and apply actions to it.
 * 
 */
public class PageTokenVariableModelEx extends PageTokenVariableModel {

	private static final long serialVersionUID = 1L;

    /**
     * token NAME
     */
	public static final String MODEL_EX_NAME = "EX_MODEL";

	/**
	 * user friendly token name
	 */
	public static final String MODEL_EX_TOKEN = '$' + MODEL_EX_NAME;
	
	/**
	 * Actions applied to the extracted values.
	 */
	private List<String> mExActions = new LinkedList<String>();

	/**
	 * Writes the source form: actions a and b with XPath /x give "$" + token name + "{a,b;/x}".
	 * With an empty parameter only "$" and the name are written, and the actions are dropped.
	 */
	public void emit(PrintWriter writer) throws Exception {
		writer.print('$');
		writer.print(mTokenName);
		if (0 < mParameter.length()) {
			writer.write(START_DELIMITER);
	        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
	        	String action = it.next();
	        	writer.print(action);
	        	if (it.hasNext()){
	        		writer.print(",");
	        	}
	        }
	        writer.print(';');
			writer.print(mParameter);
			writer.write(END_DELIMITER);
		}
	}

	/**
	 * For all Actions, add XML elements.
	 * {@inheritDoc}
	 */
	@Override
	public Element toElement(String elementName) {
		// Adds one Action child per action, in list order, after whatever the parent class writes.
		Element pageToken = super.toElement(elementName);
        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
        	String action = it.next();
    		pageToken.addElement( "Action" ).setText(action);
        }
        return pageToken;
	}

	public String toString() {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out, true);
		// Produces the same text as emit but with a space after '$', framed by the class name and
		// CRLF braces; an exception while writing is printed into the result instead of being
		// thrown.
		writer.print(getClass().getName() + "\r\n{\r\n");
		try {
			writer.print("$ " + mTokenName);
			if (0 < mParameter.length()) {
				writer.write(START_DELIMITER);
		        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
		        	String action = it.next();
		        	writer.print(action);
		        	if (it.hasNext()){
		        		writer.print(",");
		        	}
		        }
		        writer.print(';');
				writer.print(mParameter);
				writer.write(END_DELIMITER);
			}
		} catch (Exception e) {
			writer.print(e);
		}
		writer.print("\r\n}\r\n");
		return out.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.melvaza.livesite.runtime.page.PageTokenVariableModel#render(java.io.PrintWriter, com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	public void render(PrintWriter writer, BaseRequestContext context)
			throws Exception {
		if (0 < mParameter.length()) {
			Document model = context.getThisComponentRenderingData().getModel();

			if (null != model) {
				// The XPath is evaluated against the root element, so relative paths start there;
				// each match is handled in turn.
				List<Node> nodeList = model.getRootElement().selectNodes(mParameter);
				if (0 < nodeList.size()) {
					for (Iterator<Node> it = nodeList.iterator(); it.hasNext();) {
						Node node = it.next();
						String value = node.getStringValue();
						// Attribute values get the actions and are printed without token
						// expansion; other nodes go through the '$' check below.
						switch(node.getNodeType())  {
						case Node.ATTRIBUTE_NODE:
					        // do Actions processing on extracted Var value.
					        for (Iterator<String> iter = mExActions.iterator(); iter.hasNext();) {
					        	String action = iter.next();
					        	// Actions chain: each one takes the previous result, so actions
					        	// a,b give b applied to the output of a.
					        	value = processAction(action, value);
					        }
							writer.print(value); 
							break;
						default:
							// The '$' test looks at the raw value before any action runs, so an
							// action that adds '$' does not trigger expansion, and text whose '$'
							// an action removes still goes through the container.
							if (-1 != value.indexOf('$')) {
								// The nested container uses this token's parent component id, so
								// tokens in the text resolve against the same component; it is
								// initialised, pre-rendered and rendered in that order.
								PageTokenContainer container = 
									new PageTokenContainer(mParentComponentId);
							    String str = node.getStringValue();
						        // do Actions processing on extracted Var value.
						        for (Iterator<String> iter = mExActions.iterator(); iter.hasNext();) {
						        	String action = iter.next();
						        	str = processAction(action, str);
						        }
								container.parseNodes(str);
					
								container.init(context);
								container.preRender(context);
								container.render(writer, context);
							} else {
						        // do Actions processing on extracted Var value.
						        for (Iterator<String> iter = mExActions.iterator(); iter.hasNext();) {
						        	String action = iter.next();
						        	value = processAction(action, value);
						        }
								writer.print(value);
							}
							break;
						}
					}
				} else {
					// No match is not an error; it only writes a debug log that shows the model
					// XML HTML-escaped.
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
				// A missing model is treated as a failure, and the message names the component id
				// and the context.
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
	 * Parses "{actions;xpath}" at offset. For "{a, b;/x}" at 0, ';' is at 5 and '}' is at 8, so
	 * the actions become [a, b] after trimming, the parameter becomes "/x", and 9 is returned. A
	 * missing '{' or '}' returns -1, and no ';' before the first '}' throws; "{;/x}" yields no
	 * actions. The XPath ends at the first '}', and actions are appended to any already held.
	 */
	public int parse(String buffer, int offset) {
        int posEnd = buffer.indexOf(END_DELIMITER, offset + 1);
        if ((-1 != posEnd) && (START_DELIMITER == buffer.charAt(offset))) {
        	// parse Actions
            int actionEnd = buffer.indexOf(';', offset + 1);
            if ((-1 != actionEnd)
                    && (actionEnd < posEnd)) {
                StringTokenizer tokens = new StringTokenizer(
                        buffer.substring(offset + 1, actionEnd), ",");
                while (tokens.hasMoreTokens()) {
                	mExActions.add(tokens.nextToken().trim());
                }
            } else {
                throw new RuntimeException("For $" + mTokenName
                        + " could not find action delimiter: "
                        + ';'
                        + " in " + buffer.substring(offset));
            }

        	// parse xpath of model
            setParameter(buffer.substring(actionEnd + 1, posEnd));
            return posEnd + 1;
        } else {
            return -1;
        }
	}    

}
