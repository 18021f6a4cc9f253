package com.melvaza.livesite.optimost.web.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSContext;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.optimost.OptimostAuthenticationException;
import com.melvaza.livesite.optimost.model.OptimostAuthentication;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.livesite.optimost.web.form.OptimostAdminForm;
import com.melvaza.livesite.optimost.web.form.OptimostAuthenticationForm;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.optimost.util.AccountMcaEnablePair;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Admin endpoints under /optimostAdmin that answer with small XML or text bodies through
 * ajaxResponse.
 */
@Controller
@RequestMapping("/optimostAdmin")
public class OptimostAdminController extends LivesiteController
{    
	/** Debug LOGGER */
	protected final transient Log mLogger = LogFactory.getLog(OptimostAdminController.class);

    /**
     * Spring reflection bean id used to get
     * the Optimost Authentication bean
     */
    private static final String CONFIG_BEAN_NAME = "optimost.OptimostAuthentication";

    /**
     * the name of the parameter that holds
     * the connectorId
     */
    private static final String CONNECTOR_ID_PARAM_NAME = "connector_id";

    /**
     * Boolean.parseBoolean rules apply: only "true", in any case, enables validation, and a
     * missing parameter means false.
     */
    private static final String VALIDATE_PARAM_NAME = "validate";

    /**
     * the integer value for the connector status
     * that indicates the configuration is invalid
     */
    protected static final String CONFIGURATION_INVALID_STATUS = "-1";

    /**
     * the integer value for the connector status
     * that indicates the configuration is valid
     */
    protected static final String CONFIGURATION_VALID_STATUS = "1";

    /**
     * the integer value for the connector status
     * that indicates the configuration has been
     * refreshed
     */
    protected static final String CONFIGURATION_REFRESHED_STATUS = "0";

    /**
     * the integer value for the error message
     * that indicates the configuration has not
     * been refreshed
     */
    protected static final String CONFIGURATION_REFRESH_FAILED_STATUS = "-2";

    /**
     * the name of the key to the live site services
     * csclient
     */
    public static final String CSCLIENT_KEY_NAME = "iw.csclient";

    public static final String REQUEST_TYPE = "rest";

    /**
     * message property key for when
     * the Optimost configuration fails its test step
     */
    public static final String OPTIMOST_AUTHENTICATION_TEST_FAILURE = "Optimost.Authentication.Test.Failure";

    /**
     * default key name for an optimost object id metadata element
     */
    public static final String ID_OPTIMOST = "optimost";

    /**
     * Always answers with ConnectorStatus XML. Status "1" means the credentials validated and the
     * connector details were saved. Status "-1" covers a failed validation or any exception, which
     * is logged at debug level only.
     */
    @RequestMapping("/testConfig")
    private String testConfig(String connectorId, OptimostAuthentication auth, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
		response.setContentType("text/xml; charset=UTF-8");
        String msg = null;
        String status = CONFIGURATION_VALID_STATUS;

        LiveSiteContext lsContext;
		// Obtained outside the try, so a failure here reaches the caller instead of producing a
		// "-1" response.
		MessageResourcesHelper messageResourcesHelper = LiveSiteContext.getInstance(request, response).getMessageResourcesHelper();

        try
        {
            lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            boolean available = businessOptimost.validateSystemCredentials();

            if ( available)  //validation success
            {
                msg = messageResourcesHelper.getMessage("Optimost.Authentication.Test.Success");

                AccountMcaEnablePair accoutMcaEnablePair = businessOptimost.getOptimostAPIJson();

                // A failure while fetching or saving the details falls into the catch blocks and
                // reports "-1", even though validation passed.
                auth.saveConnectorDetails (connectorId, accoutMcaEnablePair);
                return createResponse(connectorId, status, msg, response);
            }

            status = CONFIGURATION_INVALID_STATUS;
            msg = messageResourcesHelper.getMessage("Optimost.Authentication.Test.Failure");

            return createResponse(connectorId, status, msg, response);

        }catch (OptimostAuthenticationException oae){
            status = CONFIGURATION_INVALID_STATUS;
            msg = messageResourcesHelper.getMessage("Optimost.Authentication.Test.Failure");
            mLogger.debug(msg, oae);
            return createResponse(connectorId, status, msg, response);

        }catch (Exception e){
            status = CONFIGURATION_INVALID_STATUS;
            msg = messageResourcesHelper.getMessage("Optimost.Authentication.Test.Failure");
            mLogger.debug(msg, e);
            return createResponse(connectorId, status, msg, response);
        }
	}

    /**
     * The status is always "1". The message is the portfolio's optimost id, or the literal "false"
     * when the branch has no portfolio.
     */
    @RequestMapping("/getPortfolioId")
    public String getPortfolioId(@ModelAttribute("optimostAdminForm") OptimostAdminForm optimostAdminForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
    	response.setContentType("text/xml; charset=UTF-8");

        String msg = null;
        String status = CONFIGURATION_VALID_STATUS;
        LiveSiteContext lsContext;
        lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        // Here the connector_id parameter is treated as the branch vpath.
        String branchVpath = request.getParameter( CONNECTOR_ID_PARAM_NAME);
        
        Portfolio portfolio = businessOptimost.getPortfolio(branchVpath);
        if(portfolio != null) {
        	msg = String.valueOf(portfolio.getOptimostId());
        }else {
        	msg="false";
        }
			return createResponse(branchVpath, status, msg, response);
	}

    /**
     * Called from the admin UI to reload eh liveSite configuration
     * for a Optimost connector
     *
     * @param request   the servlet request
     * @param response  the servlet response
     * @return  xml document
     * indicating status of the configuration reload
     * @throws IOException -
     * @throws ServletException -
     */
    @RequestMapping("/reloadConfig")
    public String reloadConfig(@ModelAttribute("optimostAdminForm") OptimostAdminForm optimostAdminForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	response.setContentType("text/xml; charset=UTF-8");

        OptimostAuthentication auth = (OptimostAuthentication) ApplicationContextUtils.getApplicationContext().getBean(CONFIG_BEAN_NAME);
        String connectorId = request.getParameter(CONNECTOR_ID_PARAM_NAME);
        String validateStr = request.getParameter(VALIDATE_PARAM_NAME);
        String msg = null;            
        boolean validate = Boolean.parseBoolean(validateStr);
        String status = CONFIGURATION_REFRESHED_STATUS;

        MessageResourcesHelper messageResourcesHelper = LiveSiteContext.getInstance(request, response).getMessageResourcesHelper();

        try{
            // On a reload failure, status "-2" is returned with the exception text appended, and
            // validation is never attempted.
            auth.load(connectorId);
            msg = messageResourcesHelper.getMessage("Optimost.Authentication.Reload.Success");
        }catch (Exception e){
            status = CONFIGURATION_REFRESH_FAILED_STATUS;
            msg = messageResourcesHelper.getMessage("Optimost.Authentication.Reload.Failure");
            msg = msg + " : " + e;
            return createResponse(connectorId, status, msg, response);  //failed
        }

		// When validation is requested, testConfig's "1" or "-1" response replaces the reload's
		// "0" status and message.
		if(validate) 
	        return testConfig(connectorId, auth, request, response);
		else
			return createResponse(connectorId, status, msg, response);
    }

    /**
     * Create the response xml to return back to the UI
     *
     * @param connectorId  the branch associated with the connector
     * @param status   the status of the connector configuration
     * @param msg  operation message
     * @param response - servlet response
     * @return the ajax response for the xml document
     */
	private String createResponse(String connectorId, String status, String msg, HttpServletResponse response) throws IOException
	{
        // The connector id and message are XML-escaped, so "a&b" becomes "a&amp;b". The status is
        // written as is because it is always one of the fixed status constants.
        StringBuilder sb = new StringBuilder();
        sb.append("<ConnectorStatus connectorId=\"")
            .append(StringEscapeUtils.escapeXml10(connectorId))
            .append("\" status=\"")
            .append(status)
            .append("\">")
            .append("<message>").append(StringEscapeUtils.escapeXml10(msg)).append("</message>")
            .append("</ConnectorStatus>");
        return ajaxResponse(sb.toString(), response);
	}

    @RequestMapping("/login")
    public String login(@ModelAttribute("authForm") OptimostAuthenticationForm authForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	response.setContentType("text/html; charset=UTF-8");
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        // Answers the literal text "true" or "false".
        if (businessOptimost.login(authForm.getUsername(), authForm.getPassword())) {
            return ajaxResponse("true", response);
        }
        return ajaxResponse("false", response);
    }

    @RequestMapping("/isLoggedIn")
    public String isLoggedIn(@ModelAttribute("authForm") OptimostAuthenticationForm authForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	response.setContentType("text/html; charset=UTF-8");
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        /* return true if already logged in, otherwise ask user to authenticate */
        try {
            // Answers "true" when already authenticated and "error" only for an invalid service
            // URL. Every other case, including other authentication errors, answers "auth".
            if (businessOptimost.checkAuthentication(false)) {
                return ajaxResponse("true", response);
            }
            return ajaxResponse("auth", response);
        } catch (OptimostAuthenticationException oae) {
            if (oae.getAuthenticationError() == OptimostAuthenticationException.AuthenticationError.INVALID_SERVICE_URL){
                return ajaxResponse("error", response);
            }
        }
        return ajaxResponse("auth", response);
    }

    @RequestMapping("/returnSessionString")
    public String returnSessionString(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        CSClient client = LiveSiteContext.getInstance(request, response).getCSClient();
        CSContext csContext = client.getContext();
		return ajaxResponse(csContext.getSessionString(), response);
    }
}
