/*
 * Treats the parameter text itself as the value. parse splits a "{actions;text}" block into an
 * action list and the text, and render runs the text through the actions in order and prints the
 * result. When the text contains '$', the converted result is parsed and rendered as nested page
 * tokens in the same component. emit, toString and toElement write the actions back alongside the
 * text.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Applies actions to the parameter text and renders the result.
 * 
 */
public class PageTokenVariableConvert extends PageTokenVariable {
	
    private static final long serialVersionUID = 1L;

    /**
     * token NAME
     */
	public static final String NAME = "CONVERT";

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
	 * Actions involved in processing this value.
	 */
	private List<String> mExActions = new LinkedList<String>();

	/**
	 * Gives "$" + name + "{a,b;text}", the form parse reads back; with empty text only the name is
	 * written.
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

	public String toString() {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out, true);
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

	/**
	 * For all Actions, add XML elements.
	 * {@inheritDoc}
	 */
	@Override
	public Element toElement(String elementName) {
		// Action children follow the parent's elements, one per action in list order.
		Element pageToken = super.toElement(elementName);
        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
        	String action = it.next();
    		pageToken.addElement( "Action" ).setText(action);
        }
        return pageToken;
	}

	/**
	 * Applies the actions to the parameter; if the result may contain
	 * PageTokens they are expanded before rendering.
	 */
	public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
		if (0 < mParameter.length()) {
			// The '$' check uses the text before conversion, so whether expansion happens depends
			// only on the source text.
			if (-1 != mParameter.indexOf('$')) {
				String output = mParameter;
		        // do Actions processing.
		        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
		        	String action = it.next();
		        	// Each action receives the previous action's output; with no actions the text
		        	// passes through unchanged.
		        	output = processAction(action, output);
		        }
				// A fresh container on each render parses the converted text, then is initialised,
				// pre-rendered and rendered against the current context, in that order.
				PageTokenContainer container = 
					new PageTokenContainer(mParentComponentId);
				container.parseNodes(output);
				
				container.init(context);
				container.preRender(context);
				container.render(writer, context);
			} else {
				String output = mParameter;
		        // do Actions processing.
		        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
		        	String action = it.next();
		        	output = processAction(action, output);
		        }
                writer.print(output);
			}
		} else {
			// Empty text is logged at debug and produces no output.
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(new StringBuilder()
						.append(mTokenName)
						.append(" xpath").append('{').append(mParameter).append('}')
						.append(" did not provide content, do nothing")
						.toString());
			}
		}
	}

	public int parse(String buffer, int offset) {
        // For "{a;hi}x" at 0 the actions become [a], the text becomes "hi", and 6 is returned. The
        // text ends at the first '}', so it cannot hold one. No '{' at offset or no '}' returns
        // -1, and a missing ';' before '}' throws.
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

        	// parse the text to convert
            setParameter(buffer.substring(actionEnd + 1, posEnd));
            return posEnd + 1;
        } else {
            return -1;
        }
	}    

}
