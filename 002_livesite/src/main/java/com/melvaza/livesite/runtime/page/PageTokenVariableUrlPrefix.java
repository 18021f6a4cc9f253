/*
 * Writes the current request's URL prefix in place of a page token variable. init must run first,
 * because it copies the prefix from the request context and both render and toElement use that
 * copy. parse reads either a bracketed parameter, which is handled by the parent, or a single
 * slash right after the token. render then prints the prefix followed by any parameter. toElement
 * extends the parent's XML with the captured prefix as CDATA.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageTokenVariableUrlPrefix extends PageTokenVariable {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "URL_PREFIX";
	public static final String TOKEN = "$" + NAME;
	private String mUrlPrefix;

	public PageTokenVariableUrlPrefix() {

	}

	@Override
	public void init(BaseRequestContext ctx) {
		mUrlPrefix = ctx.getUrlPrefix();
	}

	@Override
	public void render(PrintWriter pw, BaseRequestContext ctx) throws Exception {
		pw.print(mUrlPrefix);

		if (mParameter.length() > 0) {
			pw.print(mParameter);
		}
	}

	@Override
	public Element toElement() {
		return super.toElement();
	}

	@Override
	public void setParameter(String value)
	{
		// Only one leading slash is removed: "/img" becomes "img" and "//img" becomes "/img". The
		// length check keeps an empty value from failing on charAt.
		if ((value.length() > 0) && ('/' == value.charAt(0))) {

			mParameter = value.substring(1);
		}
		else {

			mParameter = value;
		}
	}

	@Override
	public Element toElement(String elementName) {
		Element token = super.toElement(elementName);

		Element prefix = token.addElement("UrlPrefix");
		prefix.add(DocumentHelper.createCDATA(mUrlPrefix));

		return token;
	}

	@Override
	public int parse(String content, int offset) {
		// Parsing "$URL_PREFIX/a" with offset at the slash returns offset + 1, so the slash is
		// consumed and the parameter is empty. Any other character leaves offset unchanged. At the
		// end of the content, nothing is parsed and mParameter is left as it was.
		if (offset < content.length()) {
			if ('[' == content.charAt(offset)) {

				return super.parse(content, offset);
			}
			else {
				mParameter = "";

				if ('/' == content.charAt(offset)) {

					return offset + 1;
				}
			}
		}

		return offset;
	}
}
