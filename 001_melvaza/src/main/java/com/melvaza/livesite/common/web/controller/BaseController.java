package com.melvaza.livesite.common.web.controller;

import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.common.spring.XMLMessageResources;
import com.melvaza.livesite.common.web.form.BaseForm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseController {
    public XMLMessageResources getMessageResourcesSpring() {
        // Fetched lazily on first use, so a non-null value already given through the setter is
        // kept.
        if (messageResource == null){
            messageResource = MessageResourcesHelper.getMessageResources();
        }
        return messageResource;
    }

    public void setMessageResourcesSpring(XMLMessageResources messageResourcesSpring) {
        this.messageResource = messageResourcesSpring;
    }

    /** The Header bean name. */
    protected static final String BEAN_HEADER = "Header";

    /** The SuccessMessage bean name. */
    protected static final String BEAN_SUCCESS_MESSAGE = "SuccessMessage";

    /** The bean name the stack trace. */
    public static final String BEAN_STACK_TRACE = "stackTrace";

    /** Error key on page if there is a select error. */
    protected static final String ERROR_SELECT = "selectError";

    /** Error key on page if there is an insert error. */
    protected static final String ERROR_INSERT = "insertError";

    /** Error key on page parsing the form. */
    protected static final String ERROR_PARSE = "parseError";

    /** Error key on page if there is an update error. */
    protected static final String ERROR_UPDATE = "updateError";

    /** Error key on page if there is an update form error. */
    protected static final String ERROR_UPDATE_FORM = "updateFormError";

    /** Error key on page if there is a list error. */
    protected static final String ERROR_LIST = "listError";

    /** Error key on page if there is a page variant error. */
    protected static final String ERROR_PAGE_VARIANT = "pageVariantError";

    /** Message key. */
    protected static final String MESSAGE = "message";

    /** The bean/parameter name the stack trace. */
    protected static final String STACK_TRACE = "stackTrace";

    /** Generic Error bean name. */
    protected static final String ERROR = "error";

    /** The bean/parameter name the vpath. */
    protected static final String VPATH = "vpath";

    /** The bean/parameter name the method. */
    protected static final String METHOD = "method";

    /** The bean/parameter name the site data. */
    protected static final String SITE_DATA = "siteData";

    /** Commons logging logger. */
    protected Log mLogger = LogFactory.getLog(this.getClass());

    protected Map<String, String> messages;

    protected Map<String, Object[]> errorMessageArguments;

    public static final String ERROR_OCCURRED = "error_occured";

    public static final String REQUIRED_ERROR_KEY = "Global.JavascriptError.required";

    public static final String MAXLENGTH_ERROR_KEY = "Global.JavascriptError.maxlength";
    public static final String INVALID_ERROR_KEY = "Global.JavascriptError.invalid";

    public static final int PAGETITLE_MAX_LENGTH = 120;

    public static final int PAGE_NAME_MAX_LENGTH = 75;

    public static final String MAX_CONTRAINT_DESCRIPTOR = "max";

    private XMLMessageResources messageResource;

    protected Validator validator;

    /**
     * Construct a <code>BaseController</code> instance - protected to restrict
     * instantiation to subclasses.
     */
    protected BaseController() {
        // Each instance builds its own validator factory. This throws if no Bean Validation
        // provider is on the classpath.
        ValidatorFactory f = Validation.buildDefaultValidatorFactory();
        validator = f.getValidator();
    }

    /**
     * Stores the stack trace of the exception as a request attribute.
     * 
     * @param aRequest
     *            the request.
     * @param aExcp
     *            the exception whose stack trace is stored.
     */
    protected void setStackTrace(HttpServletRequest aRequest, Exception aExcp) {
        // 512 is only the starting buffer size; longer traces grow it.
        final StringWriter out = new StringWriter(512);
        aExcp.printStackTrace(new PrintWriter(out));
        aRequest.setAttribute(STACK_TRACE, out.toString());
    }

    /**
     * This method is used to get the message from Resource Bundle.
     */
    protected String getMessage(HttpServletRequest aRequest, String aKey) {
        // Resolves the key in the request's locale, not the server default returned by getLocale.
        return getMessageResourcesSpring().getMessage(aRequest.getLocale(), aKey);
    }

    /**
     * This method is used to get the message from Resource Bundle.
     */
    protected String getMessage(HttpServletRequest aRequest, String aKey, Object[] aObj) {
        return getMessageResourcesSpring().getMessage(aRequest.getLocale(), aKey, aObj);
    }

    /**
     * Stores the resolved error messages on the request.
     * 
     * @param aRequest
     *            the request.
     */
    protected void saveMessages(HttpServletRequest aRequest, Map errorMessages) {

        if (errorMessages != null && errorMessages.size() > 0) {
            StringBuffer errorBuffer = new StringBuffer();

            // Each value in errorMessages is a message key. The resolved texts each end with a
            // newline and follow the map's iteration order.
            for (Iterator it = errorMessages.entrySet().iterator(); it.hasNext();) {
                Map.Entry mapEntry = (Map.Entry) it.next();
                errorBuffer.append(getMessage(aRequest, (String) mapEntry.getValue())).append("\n");
            }
            // Stored as the StringBuffer itself, not as a String.
            aRequest.setAttribute(ERROR_OCCURRED, errorBuffer);
        } else {
            aRequest.removeAttribute(ERROR_OCCURRED);
        }
    }

    /**
     * Stores the resolved error messages, with their arguments, on the request.
     * 
     * @param aRequest
     *            the request.
     */
    protected void saveMessages(HttpServletRequest aRequest, Map errorMessages,
            Map argumentMap) {

        if (errorMessages != null && errorMessages.size() > 0) {
            // Without an argument map this falls back to plain key lookup.
            if (argumentMap == null) {
                saveMessages(aRequest, errorMessages);
            } else {
                StringBuffer errorBuffer = new StringBuffer();

                for (Iterator it = errorMessages.entrySet().iterator(); it.hasNext();) {
                    Map.Entry me = (Map.Entry) it.next();
                    // Arguments are looked up by the same key as the error entry. A key with no
                    // entry in argumentMap passes a null argument array.
                    errorBuffer.append(
                            getMessage(aRequest, (String) me.getValue(),
                                    (Object[]) argumentMap.get(me.getKey())))
                            .append("\n");
                }
                aRequest.setAttribute(ERROR_OCCURRED, errorBuffer);
            }
        } else {
            aRequest.removeAttribute(ERROR_OCCURRED);
        }
    }

    /***********************************************************************************************
     * Returns the default Locale for this server.
     * 
     * @return Locale the default Locale for this server
     */
    protected Locale getLocale() {
        // Uses the JVM default, independent of any request.
        return Locale.getDefault();
    }

    /**
     * Dump the form contents to the logger at debug level.
     * 
     * @param aForm
     *            the form to dump.
     */
    protected void debugForm(BaseForm aForm) {
        if (mLogger.isDebugEnabled()) {
            // A failing toString on the form must not break the request, so it is logged instead.
            try {
                mLogger.debug(aForm.toString());
            } catch (Exception e) {
                mLogger.debug("Error dumping form.", e);
            }
        }
    }

    /**
     * Logs the ajax result at debug level.
     * 
     * @param ajaxResult
     *            the ajax result to log.
     */
    protected void debugAjaxResult(String ajaxResult) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("ajaxResult:\r\n" + ajaxResult);
        }
    }

    /**
     * Dump the name/value contents of the request to the logger at debug level.
     * 
     * @param aRequest
     *            the request to dump.
     */
    @SuppressWarnings("unchecked")
    protected void debugAttributes(HttpServletRequest aRequest) {
        if (mLogger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Request Attributes:\r\n[");
            for (Enumeration names = aRequest.getAttributeNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                buf.append("\r\n   ").append(name).append(" = ");
                // Values are rendered through toString. One that throws is noted inline, so the
                // rest of the dump still follows.
                try {
                    buf.append(aRequest.getAttribute(name));
                } catch (Exception e) {
                    buf.append("( ").append(name)
                            .append(".toString() exception: ").append(e.toString())
                            .append(" )");
                }
            }
            buf.append("\r\n]");
            mLogger.debug(buf.toString());
        }
    }
}
