package com.melvaza.livesite.component.foundation.external.p13n;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.component.foundation.util.DhDom4jUtils;
import com.melvaza.livesite.component.foundation.util.FileSystemUtils;
import com.melvaza.livesite.component.foundation.util.ValidationResult;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.runtime.Login;
import com.melvaza.livesite.hibernate.p13n.dao.impl.HibernateUserProfileDAO;
import com.melvaza.livesite.p13n.model.AddressType;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.controller.impl.LoginController;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.dao.DataAccessException;

/**
 * Handlers for a Self Registration component as well as user profile saving and
 * display capabilities.
 * 
 * Self Registration component: a component where the incoming user is able to
 * create an entry in the UserProfile table. If this process is successful, the
 * user is forwarded to the configured success URL.
 */
public class SelfRegistration
{
    /**
     * Request attribute key under which the submitted profile is handed from the save handler to
     * getUserProfile within the same request.
     */
    private static final String KEY_SESSION_USER_PROFILE = "sessionRegistration";
    private static final String KEY_SESSION_USER_PROFILE_VALIDATION_RESULT = "sessionUserProfileValidationResult";

    private static final String PARAM_FILE_GEOGRAPHIES_XML = "FileGeographiesXml";
    private static final String PARAM_URL_PROFILE_SAVE_SUCCESS = "URLProfileSaveSuccess";

    private Login mLogin = new Login();
    private final Log mLogger = LogFactory.getLog(getClass());
    private ProfileUtils mUtils = new ProfileUtils();

    /**
     * Show the user profile for editing.
     * 
     * @param context Request context object.
     * @return Document containing xml of the user profile data.
     */
    public Document showProfile(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument("<ShowProfileOutput />");

        // Pull this from the request if it exists, otherwise from the
        // repository, otherwise, create a new one
        // (This app will be available for anonymous users; need to tolerate a
        // non-existent profile)
        Element pElement = doc.getRootElement().addElement("UserProfile");
        UserProfile profile = getUserProfile(context);
        // A null profile leaves the UserProfile element empty rather than failing.
        if (null != profile)
        {
            ProfileUtils.emitProfile(profile, pElement);
        }

        // Add the valid address types so we can pick from them from an external
        // list during data entry & forming
        Element vElement = doc.getRootElement().addElement(
                "ValidAddressTypes");
        List addressTypes = mUtils.getAddressTypes(context);

        // With no address types the ValidAddressTypes element is emitted empty.
        if (addressTypes != null)
        {
            Iterator i = addressTypes.iterator();
            while (i.hasNext())
            {
                AddressType t = (AddressType) i.next();
                vElement.add(t.toElement());
            }
        }

        // Add the geography data from the configured file
        try
        {
            String geographyXml = context
                    .getParameterString(PARAM_FILE_GEOGRAPHIES_XML);
            Document cs = FileSystemUtils.getFileXml(context, geographyXml);
            // A dom4j element can only have one parent, so the loaded root is detached before it
            // is added here.
            doc.getRootElement().add(cs.getRootElement().detach());
        }
        catch (Exception e)
        {
            mLogger.error(e);
        }

        // Add any validation errors to the xml to help users fix their
        // mistakes!
        ValidationResult validation = (ValidationResult) context
                .getRequest()
                .getAttribute(KEY_SESSION_USER_PROFILE_VALIDATION_RESULT);

        if (null != validation)
        {
            doc.getRootElement().add(validation.toElement());
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Current login object is: " + mLogin);
        }

        // The login output is appended only when login returns a document.
        if (null != mLogin.login(context))
        {
            doc
                    .getRootElement()
                    .add(
                            mLogin.login(context).getRootElement().detach());
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("showProfile results in: "
                    + DhDom4jUtils.prettyPrintXml(doc));
        }

        return doc;
    }

    /**
     * Attempts to save a user profile provided that validation rules are
     * followed, then optionally forward to a success URL. It first fetches and
     * processes the UserProfile object + any changes the user may have made on
     * the submitted page, then attempts to validate it. The validation result
     * is stored in the request so it can be shown with the profile; if
     * validation succeeds it saves the profile to the database and then if
     * there is a success URL attempts to redirect, logging in the user if not
     * yet logged in.
     * 
     * @param context Request context object.
     * @return ForwardAction to the success URL if present, otherwise null.
     */
    public ForwardAction doSaveProfile(RequestContext context)
    {
        ForwardAction action = null;
        String successUrl = context
                .getParameterString(PARAM_URL_PROFILE_SAVE_SUCCESS);
        UserProfile profile = getUserProfile(context);

        // The user name is read before the form is applied, so processProfileForm sees the name
        // the profile had before this submission.
        ValidationResult vResult = mUtils.processProfileForm(context,
                profile, profile.getUserName());

        // Both attributes let a showProfile call later in this request render the submitted values
        // and their errors instead of reloading the stored profile.
        context.getRequest().setAttribute(
                KEY_SESSION_USER_PROFILE_VALIDATION_RESULT, vResult);
        context.getRequest().setAttribute(KEY_SESSION_USER_PROFILE,
                profile);

        if (vResult.isValid())
        {
            HibernateUserProfileDAO dao = (HibernateUserProfileDAO) RequestUtils
                    .getDaoFactory().getInstance(profile.getClass());
            UserProfile persistent = null;

            try
            {
                persistent = (UserProfile) dao.makePersistent(profile);

                if (null != persistent)
                {
                    mLogger
                            .debug("Successfully saved UserProfile for: "
                                    + persistent.getUserName());
                    // After a successful save the submitted copy is discarded, so later reads in
                    // this request load the stored profile.
                    context
                            .getRequest()
                            .removeAttribute(KEY_SESSION_USER_PROFILE);
                    // This string equals UserAdministration.KEY_SESSION_USER_PROFILE_FOR_ADMIN, so
                    // a save here also drops any profile the admin component kept in the session.
                    context.getSession().removeAttribute(
                            "sessionRegistrationForAdmin");
                }

            }
            catch (DataAccessException e)
            {
                mLogger.error(e);
            }

            // Only a successful save with a non-blank success URL forwards. Otherwise null is
            // returned and the current page is shown again.
            if (null != persistent && StringUtils.isNotBlank(successUrl))
            {
                action = mUtils.buildForwardAction(context, successUrl);
                // The user is logged in only when the session is not already logged in. The
                // forward to the success URL wins, and the login action is used only when
                // buildForwardAction returned null.
                if (!context.getSession().isLoggedIn())
                {
                    LoginController lc = new LoginController();
                    try
                    {
                        ForwardAction loginAction = null;
                        loginAction = lc.login(context);
                        if (null == action)
                        {
                            action = loginAction;
                        }
                    }
                    catch (IOException e)
                    {
                        mLogger.error("Login failed for user: "
                                + profile.getUserName());
                        mLogger.error(e);
                    }
                }
            }
        }

        return action;
    }

    /**
     * Resolves the profile in this order: the copy left in the request by a save, then the
     * logged-in user's stored profile, then a new one from ProfileUtils.
     */
    protected UserProfile getUserProfile(RequestContext context)
    {
        UserProfile profile = (UserProfile) context.getRequest()
                .getAttribute(KEY_SESSION_USER_PROFILE);

        if (null != profile)
        {
            mLogger
                    .debug("UserProfile identified for update and valdiation in this request context: "
                            + profile.getUserName());
        }

        // The request copy is consumed here, so a second call in the same request falls back to
        // the repository or a new profile.
        context.getRequest().removeAttribute(KEY_SESSION_USER_PROFILE);

        if (null == profile && context.getSession().isLoggedIn())
        {
            Class clazz = context.getSession().getUserProfile().getClass();
            HibernateUserProfileDAO dao = (HibernateUserProfileDAO) RequestUtils
                    .getDaoFactory().getInstance(clazz);

            String id = context.getSession().getUserProfile().getId();
            profile = (UserProfile) dao.findById(id);

            if (mLogger.isDebugEnabled() && profile != null)
            {
                mLogger
                        .debug("UserProfile identified for logged in user: "
                                + profile.getUserName());
            }
        }

        if (null == profile)
        {
            profile = mUtils.getNewProfile(context);
        }
        return profile;
    }
}
