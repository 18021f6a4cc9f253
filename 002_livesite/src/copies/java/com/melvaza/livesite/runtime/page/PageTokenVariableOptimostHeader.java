/*
 * Reads a header script file once, in init, and writes its text verbatim wherever the token
 * appears. The file path is the file store root joined to a path that OptimostUtils computes for
 * the request. init must run before render; until then, or when nothing was loaded, render writes
 * nothing.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PageTokenVariableOptimostHeader extends PageTokenVariable
{

	private static final long serialVersionUID = 1L;

	public static final String NAME = "OPTIMOST_HEADER";
	public static final String TOKEN = "$" + NAME;
	
	protected String mContent;

	public void init(BaseRequestContext pPageRequest)
	{
		String headerPath = pPageRequest.getFileDal().getRoot() + "/" + OptimostUtils.getOptimostHeaderJavaScriptPath(pPageRequest);
		/* content is only loaded in runtime, embedded and generate-html modes */
		if (pPageRequest.getFileDal().exists(headerPath))
		{
			RequestContext.ContextMode renderMode = pPageRequest.getMode();
			// Loads only in runtime, embedded and generate-html modes. In any other mode mContent
			// stays null, so the token renders as nothing.
			if (RequestContext.ContextMode.RUNTIME == renderMode || RequestContext.ContextMode.EMBEDDED == renderMode || RequestContext.ContextMode.GENERATE_HTML == renderMode)
			{
				try
				{
					mContent = pPageRequest.getFileDal().read(headerPath);
				}
				catch(Exception e)
				{
					mLogger.error(e);
					// A failed read becomes an HTML comment naming the path, so the page still
					// renders and the failure shows in its source.
					mContent = "<!-- Optimost header not found: " + headerPath + " -->";
				}
			}
		}
	}

	public void render(PrintWriter out, BaseRequestContext pageRequest)
			throws Exception
	{
		// mContent is null when the file is missing or the mode was excluded.
		if (null != mContent)
		{
			out.write(mContent);
		}
	}
	
	public Element toElement()
	{
		return super.toElement();
	}

	@Override
	public Element toElement(String pElementName) {
		Element e = super.toElement(pElementName);
		// defaultString turns null into "", so the Content element is always present, possibly
		// empty.
		e.addElement("Content").addText(StringUtils.defaultString(mContent));
		return e;
	}
	
}
