package com.melvaza.livesite.common.spring;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility bean that can fill itself from a Throwable plus a request
 * object.  ErrorBean is meant to be used in an error catching JSP.
 * <pre>
 * &lt;%@ taglib uri="/WEB-INF/c.tld" prefix="c" %&gt;
 * &lt;%@ taglib uri="/WEB-INF/fmt.tld" prefix="fmt" %&gt;
 * &lt;jsp:useBean id="errorBean" class="com.melvaza.livesite.common.spring.ErrorBean"&gt;
 * &lt;% // If we're in an error JSP, this should cause the error to be picked up from a
 * variety of different spots.
 * errorBean.setError(pageContext.getException(), request); %&gt;
 * &lt;html&gt;&lt;body&gt;
 * &lt;center&gt;&lt;b&gt;&lt;font color="#ff0000"&gt;Error&lt;/font&gt;&lt;/b&gt;&lt;/center&gt;
 * &lt;c:out value='${errorBean.location}'/&gt; &lt;c:out value='${errorBean.message}'/&gt;
 * &lt;c:out value='${errorBean.exceptionClass}'/&gt;
 * &lt;fmt:message key='error_heading'/&gt;
 * &lt;blockquote&gt; &lt;// Strip html and shrink. &gt;
 *   &lt;pre&gt;
 *     &lt;fmt:message key='error_help_text'&gt;
 *       &lt;fmt:param value='${fn:length(errorBean.stackTrace) lt 200 ?
 *        errorBean.stackTrace : fn:substring(errorBean.stackTrace,0,200)}'/&gt;
 *     &lt;/fmt:message&gt;
 *   &lt;/pre&gt;
 * &lt;/blockquote&gt;
 * &lt;pre&gt;&lt;c:out value='${errorBean.stackTrace}'/&gt;&lt;/pre&gt;
 * &lt;/body&gt;
 * &lt;/html&gt;</pre>
 */
public class ErrorBean {

	/**
	 * short bit of text that says why this class found the error
	 */
	protected String mLocation = "Exception in Web Application";
	/**
	 * A stack trace for debugging purposes.  Message and exception class
	 * may also be valuable debugging info.
	 */
	protected String mStackTrace = "Stack trace unavailable.";
	/**
	 * Helpful text about the error, and what to do.
	 */
	protected String mHelpText = "Please see the log file for details.";

	protected String mExceptionClass = "Unknown Error";

	protected String mMessage = "Unknown Error";
	public static final String HELP_TEXT_KEY = "com.melvaza.livesite.common.ErrorBean.helpText";
	public static final String ERROR_KEY = "com.melvaza.livesite.common.ErrorBean.error";

	/**
	 * where in our code the exception came from
	 */
	public String getLocation() {
		return mLocation;
	}

	/**
	 * where in our code the exception came from
	 * @param location 
	 */
	public void setLocation(String location) {
		mLocation = location;
	}

	/**
	 * the hopefully useful error message from the exception.
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * the hopefully useful error message from the exception.
	 * @param message 
	 */
	public void setMessage(String message) {
		mMessage = message;
	}

	public String getStackTrace() {
		return mStackTrace;
	}

	public void setStackTrace(String stackTrace) {
		mStackTrace = stackTrace;
	}

	public String getExceptionClass() {
		return mExceptionClass;
	}

	public void setExceptionClass(String exceptionClass) {
		mExceptionClass = exceptionClass;
	}

	public String getHelpText() {
		return mHelpText;
	}

	/**
	 * @param helpText 
	 */
	public void setHelpText(String helpText) {
		mHelpText = helpText;
	}

	/**
	 * Set the error fields from a given throwable.  If the throwable is null,
	 * see if we can find a throwable in the request scope under ERROR_KEY,
	 * or at the JSP standard request attribute keys.  Will not fail.  If
	 * an error occurs during processing, that may also be recorded in this
	 * bean.
	 * @param aException an exception or other throwable
	 * @param aRequest the http servlet request
	 */
	public void setError(final Throwable aException,
			final HttpServletRequest aRequest) {
		// Sources are tried in a fixed order: the given throwable, then ERROR_KEY, then the JSP
		// attribute, then the servlet attribute. Each failed lookup overwrites mLocation, so the
		// label that remains names the source that was actually found.
		Throwable exception = aException;
		try {
			// Try finding it at our custom attribute name.
			if (exception == null) {
				exception = (Throwable) aRequest.getAttribute(ERROR_KEY);
				mLocation = "Error in Action";
			}
			// Standard JSP/Servlet error attribute names.
			if (exception == null) {
				exception = (Throwable) aRequest
						.getAttribute("javax.servlet.jsp.jspException");
				mLocation = "Error in JSP";
			}
			if (exception == null) {
				exception = (Throwable) aRequest
						.getAttribute("javax.servlet.error.exception");
				mLocation = "Error in Servlet";
			}
			if (exception == null) {
				// With no throwable anywhere, the class, message and stack trace keep their
				// initial default texts.
				mLocation = "Error Unavailable";
			}

			// If we still haven't found the throwable, just go with our inital
			// values.
			if (exception != null) {
				// convert the exception to proper format
				mExceptionClass = exception.getClass().getName();
				// This may be null for a throwable created without a message, so getMessage() can
				// then return null.
				mMessage = exception.getLocalizedMessage();
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
				mStackTrace = sw.toString();
			}
			// Help text from the request applies even when no throwable was found. A null request
			// makes this line throw, and the catch below handles it.
			String helpText = (String) aRequest.getAttribute(HELP_TEXT_KEY);
			if (helpText != null) {
				mHelpText = helpText;
			}
		} catch (Throwable t) {
			// ErrorBean must not throw; record the failure in the bean instead.
			mLocation = "Error Reporting Error";
			// Reached for a null request or a request attribute that is not a Throwable
			// (ClassCastException). Fields already filled from the throwable are kept, and only
			// the location and message are overwritten.
			mMessage = t.toString();
		}
	}

	/**
	 * Format an object to a string, using toString but avoiding
	 * exuberant exceptions. Currently these exceptions may be made
	 * by bogus implementations of toString, in which it throws a
	 * NullPointerException on a null value using "+". Null is passed
	 * to toString() implementations quite commonly.
	 */
	public static String quietToString(final Object aObj) {
		// String.valueOf gives "null" for a null argument and otherwise calls the object's
		// toString.
		try {
			// Use standard convention for null.
			return String.valueOf(aObj);
		} catch (Throwable t) {
			// Never throw from here; describe the failure instead.
			try {
				// Class.toString adds a "class " prefix, e.g. "class a.B (threw
				// java.lang.NullPointerException)".
				return aObj == null ? t.toString() : aObj.getClass() + " (threw " + t.toString() + ")";
			} catch (Throwable t2) {
				// Last resort if building the description throws too, for example when
				// t.toString() itself fails.
				return "Severe error trying to convert object to a string.";
			}
		}
	}
}
