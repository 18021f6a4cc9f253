/*
 * Resolves a request-context bean path as the plain context token does, then passes the resulting
 * text through a list of named actions before printing it. parse reads a "{actions;path}" block
 * into the action list and the path, and render resolves the path and chains the actions. emit,
 * toString and toElement write the actions back out. Wildcard mode still comes from the parent's
 * init, so init must run before render.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Element;

/**
 * Renders a bean property of the request context after applying actions.
 * 
 */
public class PageTokenVariableContextEx extends PageTokenVariableContext {
	
    private static final long serialVersionUID = 1L;

    /**
     * token NAME
     */
	public static final String CONTEXT_EX_NAME = "EX_CONTEXT";

	/**
	 * user friendly token name
	 */
	public static final String CONTEXT_EX_TOKEN = '$' + CONTEXT_EX_NAME;
	
	/**
	 * Actions involved in processing this context value.
	 */
	private List<String> mExActions = new LinkedList<String>();

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	public void init(BaseRequestContext context) {
        // It only delegates, so the inherited wildcard detection still runs.
        super.init(context);
	}

	/**
	 * Writes the source form "$" + name + "{a,b;path}"; an empty parameter writes just the name
	 * and drops the actions.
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
		// Adds one Action child per action, in list order.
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
		writer.print(getClass().getName() + "\r\n{\r\n");
		try {
			// Matches emit but uses "$ " and is framed by the class name; errors while writing end
			// up in the text.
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
	 * For wildcard parameter just print bean tree.
	 * For other parameters try to evaluate parameter as bean propery
	 * and print it out.
	 */
	public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
		Object currentBean = context;
		if (mHasWildcard) {
			String token = "RequestContext";
			StringTokenizer tokens = new StringTokenizer(mParameter, ".");
			while ((null != currentBean) && tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				// Test is looking for Parameters starting with just wildcard
				if (WILDCARD == token.charAt(0)) {
					// The wildcard listing is printed as it is; actions are not applied to it.
					String str = expandBean(currentBean);
					writer.print(str);
					return;
				}
				currentBean = PropertyUtils.getProperty(currentBean, token);
			}
			// Warns only when a null intermediate property ended the walk early.
			if (null == currentBean && tokens.hasMoreTokens()) {
			    mLogger.warn("Bean property is null for " + token
                        + " when evaluating " + mParameter + " for bean: "
                        + currentBean);
			}
		} else {
			currentBean = PropertyUtils.getProperty(currentBean, mParameter);
		}
		if (null != currentBean) {
			// Actions run on the toString of the resolved value, each on the previous result; a
			// null value prints nothing and no action runs.
			String str = currentBean.toString();
			// do Actions processing on extracted Var value.
	        for (Iterator<String> it = mExActions.iterator(); it.hasNext();) {
	        	String action = it.next();
	        	str = processAction(action, str);
	        }
			writer.print(str);
		} else {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(mTokenName +
						" could not find a value for beanpath: " + mParameter);
			}
		}
	}

	/**
	 * Uses the same layout as the model variant. For "{a;x.y}" at 0 the action list gains a, the
	 * path becomes "x.y" and 7 is returned. A missing '{' or '}' gives -1, and no ';' before the
	 * first '}' throws.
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

        	// parse bean path
            setParameter(buffer.substring(actionEnd + 1, posEnd));
            return posEnd + 1;
        } else {
            return -1;
        }
	}    

}
