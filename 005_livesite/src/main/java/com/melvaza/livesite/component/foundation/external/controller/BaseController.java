package com.melvaza.livesite.component.foundation.external.controller;

import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.dom4j.Element;

/**
 * 
 * The BaseController is a utility class providing commonly used business 
 * functionality to subclasses.
 *
 */
public class BaseController implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Instantiate the service implementation referred to by <code>serviceImplementationClassName</code>
     * and injects it with the an instance of {@link DataAccessObjectFactory} obtained from 
     * {@link com.melvaza.livesite.runtime.servlet.RequestUtils#getDaoFactory()}.
     * <p>
     * If the service implementation has no constructor accepting a {@link DataAccessObjectFactory}
     * it is instantiated using it's no-argument constructor. 
     */
    protected Object createServiceInstance(RequestContext context,String serviceImplementationClassName) throws ComponentConfigurationException {
        // Returns a new instance on every call; any failure to load or construct the class is
        // reported as a ComponentConfigurationException.
        Object serviceInstance = null;
        try {
            Class serviceClass = Class.forName(serviceImplementationClassName);
            try {
                // getConstructor finds only a public constructor taking exactly a
                // DataAccessObjectFactory. Any other signature falls through to the no-argument
                // constructor.
                Constructor c = serviceClass.getConstructor(new Class[]{DataAccessObjectFactory.class});
                serviceInstance = c.newInstance(new Object[]{RequestUtils.getDaoFactory()});
            } catch (NoSuchMethodException nsme) {
                serviceInstance = serviceClass.newInstance();
            }
        }
        catch (ClassNotFoundException e) {
            throw new ComponentConfigurationException(e);
        }
        catch (IllegalArgumentException e) {
            throw new ComponentConfigurationException(e);
        }
        catch (InstantiationException e) {
            throw new ComponentConfigurationException(e);
        }
        catch (IllegalAccessException e) {
            throw new ComponentConfigurationException(e);
        }
        catch (InvocationTargetException e) {
            // Unwrap so the cause is the exception thrown inside the service constructor, not the
            // reflection wrapper.
            throw new ComponentConfigurationException(e.getTargetException());
        }
        return serviceInstance;
    }

    protected String getUserId(RequestContext context) {
        String userId = null;
        UserSession session = context.getSession();
        // Returns null unless there is a session whose user is logged in or recognized and has a
        // profile.
        if ((session != null) && (session.isLoggedIn() || session.isRecognized())) {
            UserProfile profile = session.getUserProfile();
            if (profile != null)
                userId = profile.getId();
        }
        return userId;
    }

    /**
     * Converts an exception into XML and inserts it into the
     * document below the specified root element.
     * @param root the root on which to append the error element.
     * @param t the exception to convert into an XML document.
     */
    protected void addErrorElement(Element root, Throwable t) {
        Element errorElement = root.addElement("Error");
        errorElement.addAttribute("class", t.getClass().getName());
        // The text and the message attribute are added only when the message is non-null.
        if (t.getMessage() != null) {
            errorElement.setText(t.getMessage());
            errorElement.addAttribute("message", t.getMessage());
        }

        // Iterate through all causes adding an element for all of them.
        Throwable nextCause = t.getCause();
        Element nextCauseParentElement = errorElement;
        while (nextCause != null) {
            // Each Cause nests inside the previous one, so the depth follows the chain. For
            // example, A caused by B caused by C gives Error/Cause(B)/Cause(C).
            nextCauseParentElement = nextCauseParentElement.addElement("Cause");
            nextCauseParentElement.addAttribute("class", nextCause.getClass().getName());
            nextCauseParentElement.addAttribute("message", nextCause.getMessage());
            // Stop at a cause that refers to itself.
            nextCause = !nextCause.equals(nextCause.getCause()) ? nextCause.getCause() : null;
        }
    }

    /**
     * Appends a 'User' element below the root description the user represented
     * by the request context.  Adds the following attributes:
     * <li>userId - the id of the user currently represented by the request context</li>
     * <li>isLoggedIn - true if the user is currently logged in</li>
     * <li>isRecognized - true if the user is currently recognized</li>
     * <li>loginUrl - the url to invoke to login the end user</li>
     * 
     * @param root the root on which to append the user element.
     * @param context the request context invoking the component.
     */
    protected void addUserElement(Element root, RequestContext context, String loginUrl) {
        Element userElement = root.addElement("User");
        UserSession session = context.getSession();
        // A missing session counts as neither logged in nor recognized.
        boolean isLoggedIn = session != null ? session.isLoggedIn() : false;
        // The userId value comes from getUserId and is null for anonymous users.
        userElement.addAttribute("userId", getUserId(context));
        userElement.addAttribute("isLoggedIn", String.valueOf(isLoggedIn));
        userElement.addAttribute("isRecognized", String.valueOf(session != null ? session.isRecognized() : false));

        // Obtain the login url if the user isn't already logged in.
        if (!isLoggedIn) {
            String url = loginUrl;
            // A null or whitespace-only loginUrl falls back to the site's configured login page.
            if (url == null || url.trim().length() == 0) {
                url = context.getPageLink(context.getSite().getLoginPage());
            }
            userElement.addAttribute("loginUrl", url);
        }
    }

    /**
     * Appends an 'Environment' element below the root describing the current 
     * runtime environment represented by the request context.
     * 
     * @param root the root on which to append the environment element.
     * @param context the request context invoking the component.
     */
    protected void addEnvironmentElement(Element root, RequestContext context) {
        Element environmentElement = root.addElement("Environment");
        // Runtime takes precedence over preview. Any context that is neither is reported as
        // "edit".
        environmentElement.addElement("RunMode").setText(context.isRuntime() ? "runtime" : (context.isPreview() ? "preview" : "edit"));
    }
}
