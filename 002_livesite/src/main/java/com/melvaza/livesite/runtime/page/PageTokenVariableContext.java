/*
 * Renders a property of the request context found by a bean path given in "{...}" after the token,
 * or lists a bean's readable properties when a path segment starts with '*'. init must run before
 * render because it decides wildcard mode from the parameter. render then either walks the path
 * one segment at a time or hands the whole path to Commons BeanUtils.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Renders a bean property of the request context.
 * 
 */
public class PageTokenVariableContext extends PageTokenVariable {

    private static final long serialVersionUID = 1L;

    /**
     * token NAME
     */
	public static final String NAME = "CONTEXT";

	/**
	 * user friendly token name
	 */
	public static final String TOKEN = '$' + NAME;
	
    /**
     * the bean 'path' expression wildcard symbol.
     */
    public static final char WILDCARD = '*';

    /**
     * Start parameter delimiter
     */
    public static final char START_DELIMITER = '{';

    /**
     * End parameter delimiter
     */
    public static final char END_DELIMITER = '}';

    /**
     * PageToken may contain wildcard.
     */
    protected boolean mHasWildcard = false;

	/* (non-Javadoc)
	 * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	public void init(BaseRequestContext context) {
        super.init(context);
        // Any '*' anywhere in the parameter switches render into segment-by-segment mode.
        if (mParameter.indexOf(WILDCARD) >= 0) {
            mHasWildcard = true;
        }
	}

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
	 * For wildcard parameter just print bean tree.
	 * For other parameters try to evaluate parameter as bean propery
	 * and print it out.
	 */
	public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
		// Resolution starts at the context object itself, so the first segment names one of its
		// properties.
		Object currentBean = context;
		if (mHasWildcard) {
			String token = "RequestContext";
			StringTokenizer tokens = new StringTokenizer(mParameter, ".");
			while ((null != currentBean) && tokens.hasMoreTokens()) {
				token = tokens.nextToken();
				// Test is looking for Parameters starting with just wildcard
				if (WILDCARD == token.charAt(0)) {
					// For "request.*" the context's request property is fetched, then the '*'
					// segment lists that bean's properties and rendering stops without printing a
					// value.
					String str = expandBean(currentBean);
					writer.print(str);
					return;
				}
				currentBean = PropertyUtils.getProperty(currentBean, token);
			}
			// This is reached only when a null property stopped the walk with segments still left;
			// a null on the last segment is logged only at debug, below.
			if (null == currentBean && tokens.hasMoreTokens()) {
			    mLogger.warn("Bean property is null for " + token
                        + " when evaluating " + mParameter + " for bean: "
                        + currentBean);
			}
		} else {
			// Without a wildcard the whole parameter goes to BeanUtils, which follows nested
			// dotted paths itself.
			currentBean = PropertyUtils.getProperty(currentBean, mParameter);
		}
		if (null != currentBean) {
			writer.print(currentBean.toString());
		} else {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(mTokenName + 
						" could not find a value for beanpath: " + mParameter);
			}
		}
	}

	/**
	 * Lists the readable properties of the bean with their types.
	 */
    protected String expandBean(Object currentBean) {
        // Builds one CRLF-terminated "name  (type)" line for each property that has a getter;
        // properties without a read method are skipped.
        StringBuffer sb = new StringBuffer();
        PropertyDescriptor[] properties = PropertyUtils
                .getPropertyDescriptors(currentBean);
        for (int i = 0; i < properties.length; i++) {
            if (null != properties[i].getReadMethod()) {
                sb.append(properties[i].getName()).append("  (").append(
                        properties[i].getPropertyType().getName())
                        .append(")\r\n");
            }
        }
        return sb.toString();
    }

	public int parse(String buffer, int offset) {
        // Takes the text between '{' at offset and the first '}' after it as the bean path. For
        // "{a.b}x" at 0 the path is "a.b" and 5 is returned; no '{' at offset or no '}' returns
        // -1.
        int posEnd = buffer.indexOf(END_DELIMITER, offset + 1);
        if ((-1 != posEnd) && (START_DELIMITER == buffer.charAt(offset))) {
            setParameter(buffer.substring(offset + 1, posEnd));
            return posEnd + 1;
        } else {
            return -1;
        }
	}    

}
