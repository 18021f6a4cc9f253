package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.StopForwardAction;
import com.melvaza.livesite.common.web.URLRedirectForwardAction;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugController {

	private static final transient Log LOGGER = LogFactory.getLog(DebugController.class);

	/**
	 * Dumps LiveSite request context as HTML and stops further processing.
	 * Useful for debugging.
	 *
	 * <p>Usage:
	 * <pre>
	 * {@code <controller name="com.melvaza.livesite.runtime.controller.impl.DebugController"
	 *               method="dumpContext" type="pre" mode="preview" />
	 * }
	 *      </pre></br>
	 * <p>The output displays RequestContext attributes.
	 *
	 * @param context
	 * 		{@link com.melvaza.livesite.runtime.RequestContext}
	 *
	 * @return
	 * 		{@link StopForwardAction}
	 *
	 * @throws IOException
	 */
	public ForwardAction dumpContext(RequestContext context) throws IOException {
		ServletOutputStream output = null;
		
		output = context.getResponse().getOutputStream();
		context.getResponse().setContentType("text/html");
		context.getResponse().setStatus(200);

		output.print("<html><head><title>DEBUG</title></head><body>");

		output.println("<h3>RequestContext</h3>");
		output.print("<table border='1' width='100%'><tr><td><pre>");
		output.print(context.toString());
		output.println("</pre></td></tr></table>");

		RequestContext rctx = RequestUtils.getRequestContext(context.getRequest());
		output.println("<h3>Request Context</h3>");
		output.print("<table border='1' width='100%'><tr><td><pre>");
		if ( null == rctx) {
			output.println("null");
		} else {
			output.println("ComponenId="+StringUtils.defaultString(rctx.getComponentId()));
			output.println("PageName="+StringUtils.defaultString(rctx.getPageName()));
			output.println("RedirectUrl="+StringUtils.defaultString(rctx.getRedirectUrl()));
			output.println("Session="+StringUtils.defaultString(rctx.getSession().toString()));
		}
		output.println("</pre></td></tr></table>");

		output.println("<h3>Page</h3>");
		output.print("<table border='1' width='100%'><tr><td><pre>");
		if ( null == ((BaseRequestContext)context).getPage()) {
			output.println("null");
		} else {
			RuntimePage rp = ((BaseRequestContext)context).getPage();
			output.println("PageType="+rp.getPageLayoutConfigInfo().getPageTypeId());

			try {
				output.println("PageTokens=");
				rp.getPageTokens().emit(new PrintWriter(output, true));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		output.println("</pre></td></tr></table>");

		EndUserSite site = null == rctx ? null : rctx.getSite();
		output.println("<h3>Site</h3>");
		output.print("<table border='1' width='100%'><tr><td><pre>");
		if (null == site) {
			output.println("null");
		} else {
			output.println(site.toString());
		}
		output.println("</pre></td></tr></table>");

		output.println("<h3>Request</h3>");
		output.print("<table border='1' width='100%'><tr><td><pre>");
		if (null == context.getRequest()) {
			output.println("null");
		} else {
			HttpServletRequest r = context.getRequest();

			output.println("Auth-Type: " + r.getAuthType());
			output.println("Character-Encoding: " + r.getCharacterEncoding());
			output.println("Content-Length: " + r.getContentLength());
			output.println("Content-Type: " + r.getContentType());
			output.println("Content-Path: " + r.getContextPath());
			output.println("Method: " + r.getMethod());
			output.println("PathInfo: " + r.getPathInfo());
			output.println("PathTranslated: " + r.getPathTranslated());
			output.println("Protocol: " + r.getProtocol());
			output.println("QueryString: " + r.getQueryString());
			output.println("RemoteAddr: " + r.getRemoteAddr());
			output.println("RemoteHost: " + r.getRemoteHost());
			output.println("RemoteUser: " + r.getRemoteUser());
			output.println("RequestedSessionId: " + r.getRequestedSessionId());
			output.println("RequestURI: " + r.getRequestURI());
			output.println("Scheme: " + r.getScheme());
			output.println("ServerName: " + r.getServerName());
			output.println("ServerPort: " + r.getServerPort());
			output.println("ServletPath: " + r.getServletPath());
		}
		output.println("</pre></td></tr></table>");

		output.print("</body></html>");

		output.flush();

		return new StopForwardAction();
	}

	/**
	 * Puts a &quot;Hello World&quot; parameter into the context.  Useful for debugging.
	 *
	 * <p>Usage:
	 * 	<br/><pre>
	 *	{@code
	 *  <controller name="com.melvaza.livesite.runtime.controller.impl.DebugController" method="helloWorld" type="pre"/>
	 *	}
	 *	</pre>
	 *
	 * @param context
	 * 		{@link RequestContext}
	 * @return
	 * 		Always <code>null</code>.
	 */
	public ForwardAction helloWorld(RequestContext context) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing DebugController.nop");
		}
		context.getParameters().put("DebugController", "Hello World");
		return null;
	}

	/**
	 * Prints Request Context to the LiveSite log channel.
	 *
	 * <p>Usage:<br/>
	 * <pre>
	 * {@code <controller name="com.melvaza.livesite.runtime.controller.impl.DebugController" method="controllerDebug" type="pre" mode="preview" prod="false"/>
	 * }
	 * </pre>
	 *
	 * @param context
	 * 		{@link RequestContext}
	 *
	 * @return
	 * 		Always <code>null</code>.
	 */
	public ForwardAction controllerDebug(RequestContext context) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing Debugging.controllerDebug");
			LOGGER.debug("--- START: RequestContext ---");
			LOGGER.debug(context.toString());
			LOGGER.debug("--- END: RequestContext ---");
		}
		return null;
	}

	/**
	 * Redirects to the URL in the context param &quot;URL&quot;.
	 *
	 * <p>Usage:<br />
	 * <pre>
	 * {@code <controller name="com.melvaza.livesite.runtime.controller.impl.DebugController" method="controllerUrlRedirect" type="pre" mode="preview" prod="false">
	 *    <param name="URL" value="???url???" />
	 * </controller>
	 * }
	 * </pre>
	 *
	 * <p>Useful with LiveSite Form components.
	 *
	 * @param context
	 * 		{@link RequestContext}
	 *
	 * @return
	 * 		{@link ForwardAction} <p>or</p> <code>null</code> if the &quot;URL&quot; attribute is missing or the URL can not be parsed.
	 */
	public ForwardAction controllerUrlRedirect(RequestContext context) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing Debugging.controllerUrlRedirect");
			LOGGER.debug("--- START: RequestContext ---");
			LOGGER.debug(context.toString());
			LOGGER.debug("--- END: RequestContext ---");
		}

		ForwardAction fact = null;
		String redirect =  context.getParameterString("URL");

		if ( null != redirect) {
			try {
				URL url = new URL(redirect);
				fact = new URLRedirectForwardAction(url);
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to parse URL: " + redirect, e);
				}
			}
		} else {
			LOGGER.warn("DebugController.controllerUrlRedirect missing 'URL' param.");
		}

		return fact;
	}

}
