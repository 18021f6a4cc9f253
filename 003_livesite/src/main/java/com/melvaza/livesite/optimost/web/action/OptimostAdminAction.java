package com.melvaza.livesite.optimost.web.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSContext;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.optimost.OptimostAuthenticationException;
import com.melvaza.livesite.optimost.model.OptimostAuthentication;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.livesite.optimost.web.form.OptimostAuthenticationForm;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.optimost.util.AccountMcaEnablePair;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

/**
 * An Optimost Admin Action
 *
 */
public class OptimostAdminAction extends LivesiteAction
{
    /**
     * Per-instance logger. It is transient, so it is left out if the action is ever serialized.
     */
    protected final transient Log mLogger = LogFactory.getLog(OptimostAdminAction.class);

    /**
     * Spring bean name of the authentication config bean that reloadConfig fetches from the
     * application context.
     */
    private static final String CONFIG_BEAN_NAME = "optimost.OptimostAuthentication";
    /**
     * The same request parameter carries a connector id for reloadConfig and a branch vpath for
     * getPortfolioId.
     */
    private static final String CONNECTOR_ID_PARAM_NAME = "connector_id";
    /**
     * This value is read with Boolean.parseBoolean, so anything other than a case-insensitive
     * "true", including a missing parameter, means reload only.
     */
    private static final String VALIDATE_PARAM_NAME = "validate";

    /**
     * These values go into the status attribute of every ConnectorStatus reply. 1 means
     * credentials validated, 0 means reloaded without validation, -1 means validation failed, and
     * -2 means the reload itself failed.
     */
    protected static final String CONFIGURATION_INVALID_STATUS = "-1";
    protected static final String CONFIGURATION_VALID_STATUS = "1";
    protected static final String CONFIGURATION_REFRESHED_STATUS = "0";
    protected static final String CONFIGURATION_REFRESH_FAILED_STATUS = "-2";

    /**
     * Request attribute that must hold a CSClient for returnSessionString.
     */
    public static final String CSCLIENT_KEY_NAME = "iw.csclient";
    public static final String REQUEST_TYPE = "rest";
    public static final String ID_OPTIMOST = "optimost";


     /**
     * Tests if the saved connector details are accurate as a result of a changes to the
     * OptimostAuthentication Config Bean
     *
     * @param connectorId - the id of the connector calling this servlet
     * @param auth - the OptimostAuthentication Config Bean
     * @param request the http request
     * @param response the http response
     * @return an XML status response
     * @throws IOException on error
     * @throws ServletException IO
     */
    private ActionForward testConfig(String connectorId, OptimostAuthentication auth,
                HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        MessageResources msgResources = getResources(request);

        String msg = null;
        String status = CONFIGURATION_VALID_STATUS;
  
        // Every failure from here on is answered with the invalid status and is never propagated,
        // so a validation request always gets an XML reply.
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            boolean available = businessOptimost.validateSystemCredentials();

            if (available)
            { 
                msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Test.Success");

                //if success, get the account details from Optimost and store them to the connector also
                AccountMcaEnablePair accoutMcaEnablePair = businessOptimost.getOptimostAPIJson();
                // Account details are stored only after the credentials validate. If fetching or
                // saving them throws, the generic catch reports -1 even though validation passed.
                auth.saveConnectorDetails(connectorId, accoutMcaEnablePair);
                
                return createResponse(connectorId, status, msg, response);
            }
            else
            {
                status = CONFIGURATION_INVALID_STATUS;
                msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Test.Failure");
               
                return createResponse(connectorId, status, msg, response);
            }
        }
        catch (OptimostAuthenticationException oae)    // these messages are to be expected
        {
            status = CONFIGURATION_INVALID_STATUS;
            msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Test.Failure");
            // Rejected credentials are an expected outcome of a test, so they are logged at debug
            // level only.
            mLogger.debug(msg, oae);

            return createResponse(connectorId, status, msg, response);
        }
        catch (Exception e)
        {
            status = CONFIGURATION_INVALID_STATUS;
            msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Test.Failure");
            // Any other error gets the same status and message as rejected credentials. The client
            // cannot tell them apart, and the cause appears only in the debug log.
            mLogger.debug(msg, e);
            
            return createResponse(connectorId, status, msg, response);
        }
    }

  /**
     * Retrieves the ID of the Optimost portfolio and returns it to the calling component 
     *
     * @param mapping an ActionMapping
     * @param form an ActionForm object
     * @param request the http request
     * @param response the http response
     * @return an XML status response
     * @throws IOException on error
     * @throws ServletException IO
     */
    public ActionForward getPortfolioId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        getResources(request);

        String msg = null;
        String status = CONFIGURATION_VALID_STATUS;
               
        //Get the connector id
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        // The connector id parameter serves here as the branch vpath for the portfolio lookup.
        String branchVpath = request.getParameter(CONNECTOR_ID_PARAM_NAME);

        Portfolio portfolio = businessOptimost.getPortfolio(branchVpath);

        //Returns the ID of the portfolio or false
        if (portfolio != null)
        {
            // The message is the Optimost id, or the literal "false" when no portfolio exists. The
            // status stays 1 in both cases.
            msg = String.valueOf(portfolio.getOptimostId());
        }
        else
        {
           msg = "false";
        }

        // The connectorId attribute of the reply echoes the branch vpath.
        return createResponse(branchVpath, status, msg, response);
    }

    /**
     * Reloads the OptimostAuthentication Config Bean
     *
     * @param mapping an ActionMapping
     * @param form an ActionForm object
     * @param request the http request
     * @param response the http response
     * @return an XML status response
     * @throws IOException on error
     * @throws ServletException IO
     */
    public ActionForward reloadConfig(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        OptimostAuthentication auth = (OptimostAuthentication) ApplicationContextUtils.getApplicationContext().getBean(CONFIG_BEAN_NAME);
        MessageResources msgResources = getResources(request);
        String connectorId = request.getParameter(CONNECTOR_ID_PARAM_NAME);
        String validateStr = request.getParameter(VALIDATE_PARAM_NAME);
        String msg = null;
        // A missing or non-"true" parameter leaves validate false.
        boolean validate = Boolean.parseBoolean(validateStr);
        String status = CONFIGURATION_REFRESHED_STATUS;

        // reload the Optimost Bean configuration for this connector ID
        try
        {
            // A failed load returns at once with -2 and the exception text appended to the
            // message. Validation is never attempted on a configuration that failed to reload.
            auth.load(connectorId);
            msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Reload.Success");
        }
        catch (Exception e)
        {
            status = CONFIGURATION_REFRESH_FAILED_STATUS;
            msg = msgResources.getMessage(getLocale(request), "Optimost.Authentication.Reload.Failure");
            msg += " : " + e;
            return createResponse(connectorId, status, msg, response);
        }

        // if this is just a reload operation, we are done
        if (validate == false)
        {
            return createResponse(connectorId, status, msg, response);
        }
        else // there was a request to validate - see if the configuration is good
        {
            // With validate set, the reply comes from testConfig, so the status becomes 1 or -1
            // and replaces 0.
            return testConfig(connectorId, auth, request, response);
        }
        
    }
    
    /**
     * Creates a response message and sends it to the calling component
     * @param connectorId - the id of the connector calling this servlet
     * @param status - the status message
     * @param msg - the internationalised message
     * @param response - the HttpServletResponse
     * @return an ActionForward
     * @throws java.io.IOException on error
     */
    private ActionForward createResponse(String connectorId, String status, String msg, HttpServletResponse response) throws IOException
    {
        // All three values are XML-escaped because connectorId comes straight from a request
        // parameter and msg can carry exception text. A null connectorId ends up as the text null.
        return (ajaxResponse("<ConnectorStatus connectorId=\"" + StringEscapeUtils.escapeXml(connectorId) + "\" status=\"" + StringEscapeUtils.escapeXml(status) +  "\"><message>" + StringEscapeUtils.escapeXml(msg) + "</message></ConnectorStatus>", response));
    }

    /**
     * Uses the system credentials to connect to the Optimost API. The authentication service connects to the Optimost
     * portfolio server and retrieves the session ID that is used through this connector session when calling OptimostEX
     * API. 
     * @param mapping an ActionMapping
     * @param form an ActionForm object
     * @param request the http request
     * @param response the http response
     * @return a success of login action
     * @throws IOException on error
     * @throws ServletException IO
     */
    public ActionForward login(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)
            throws IOException, ServletException
    {
        // The reply body is the plain text "true" or "false", not XML.
        response.setContentType("text/html; charset=UTF-8");
        OptimostAuthenticationForm authForm = (OptimostAuthenticationForm)form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        
        // authenticate to Optimost Portfolio server and obtain a session ID for the API
        if(businessOptimost.login(authForm.getUsername(), authForm.getPassword())){
        	return ajaxResponse("true", response);
        }else{
        	return ajaxResponse("false", response);
        }
    }
    
    /**
     * Checks if the authentication to the Optimost portfolio server was successful and if it is still valid.
     * If the authentication failed a new login session should be launched, in any other case, the session is assumed
     * as valid
     * @param mapping an ActionMapping
     * @param form an ActionForm object
     * @param request the http request
     * @param response the http response
     * @return an ActionForward
     * @throws IOException on error
     * @throws ServletException IO
     */
    public ActionForward isLoggedIn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // There are three possible replies. "true" means authenticated, "auth" means the client
        // must log in, and "error" is sent only for an invalid service URL.
        response.setContentType("text/html; charset=UTF-8");
      
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        
        try
        {
        	//check if the user has logged in
        	if(businessOptimost.checkAuthentication(false)){
            	return ajaxResponse("true", response);
    		}
    		else
    		{
    			return ajaxResponse("auth", response);
    		}
        }
        catch (OptimostAuthenticationException oae)
        {
            //an invalid service URL is reported as an error, anything else requires authentication
        	if(oae.getAuthenticationError() == OptimostAuthenticationException.AuthenticationError.INVALID_SERVICE_URL){
        		// Logging in again cannot repair a bad service URL, so that case alone is reported
        		// as an error. Every other authentication error asks for login.
        		return ajaxResponse("error", response);
            }else{
            	return ajaxResponse("auth", response);
            }
        }
    }
    
    /**
     * Returns the CSClient session string from the CSClient attribute
     * @param request the http request holding the CSClient attribute
     * @return the CSClient session string
     */
    public String returnSessionString(HttpServletRequest request) {
    	// This assumes the attribute was set. If it is absent, getContext throws a
    	// NullPointerException.
    	CSClient client = (CSClient)request.getAttribute(CSCLIENT_KEY_NAME);
		   CSContext csContext = client.getContext();
		   return csContext.getSessionString();
    }
}
