package com.melvaza.livesite.component.foundation.external.p13n;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.component.foundation.util.DhDom4jUtils;
import com.melvaza.livesite.component.foundation.util.FileSystemUtils;
import com.melvaza.livesite.component.foundation.util.ValidationResult;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.hibernate.p13n.dao.impl.HibernateUserProfileDAO;
import com.melvaza.livesite.p13n.model.AddressType;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.servlet.RequestUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.dao.DataAccessException;

/**
 * Handlers for a user administration and profile modification component
 */
public class UserAdministration
{

    /**
     * Public because SelfRegistration clears the same session key after a save. Despite the name,
     * profiles are read from both the session and the request under this key.
     */
    public final static String KEY_SESSION_USER_PROFILE_FOR_ADMIN = "sessionRegistrationForAdmin";

    private static final String KEY_SESSION_USER_PROFILE_VALIDATION_RESULT = "sessionUserProfileValidationResult";
    /**
     * Session key that pins the user name the profile had when the first save was attempted. Later
     * form edits to the name then do not change the value passed to processProfileForm.
     */
    private static final String KEY_SESSION_USER_PROFILE_USERNAME = "sessionUserProfileOriginalUsername";

    private static final String PARAM_FILE_GEOGRAPHIES_XML = "FileGeographiesXml";

    private static final String PARAM_URL_PROFILE_UPDATE_FORM = "URLProfileUpdateForm";
    private static final String PARAM_URL_PROFILE_NEW_FORM = "URLProfileNewForm";
    private static final String PARAM_URL_PROFILE_SAVE_SUCCESS = "URLProfileSaveSuccess";

    private static final String FORM_FIELD_PROFILE_ID = "profileSelectorCtl";

    /**
     * Marker stored when the profile had no user name, so the session records that the name was
     * already captured. getCurrentUserName turns it back into null.
     */
    private static final Object NO_USER_NAME = "";

    private ProfileUtils mUtils = new ProfileUtils();
    private final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Shows a list of user profiles
     * 
     * @param context Request context object.
     * @return Document of user profile xml data
     */
    public Document showProfileList(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument("<UserAdministration />");

        // Pull a list of profiles in the system
        List profiles = mUtils.getUserProfiles(context);
        Iterator i = profiles.iterator();

        while (i.hasNext())
        {
            // Each profile is emitted into its own document and detached, because a dom4j element
            // can only be added to one parent.
            Document pDoc = Dom4jUtils.newDocument("<UserProfile />");
            ProfileUtils.emitProfile((UserProfile) i.next(), pDoc
                    .getRootElement());
            doc.getRootElement().add(pDoc.getRootElement().detach());
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("showAdminConsole results in: "
                    + DhDom4jUtils.prettyPrintXml(doc));
        }

        return doc;
    }

    /**
     * Show the user profile for editing.
     * 
     * @param context Request context object.
     * @return Document containing xml of the user profile data.
     */
    public Document showCurrentProfile(RequestContext context)
    {
        Document doc = Dom4jUtils.newDocument("<ShowProfileOutput />");

        // Pull this from the session or request if it exists, otherwise
        // create a new one and store it in the session
        Element pElement = doc.getRootElement().addElement("UserProfile");
        UserProfile profile = retrieveCurrentUserProfile(context);
        // A new profile is stored in the session so that a later doSaveProfile finds the same
        // object.
        if (null == profile)
        {
            profile = mUtils.getNewProfile(context);
            storeCurrentUserProfile(context, profile);
        }
        ProfileUtils.emitProfile(profile, pElement);

        // Add the valid address types so we can pick from them from an external
        // list during data entry & forming
        Element vElement = doc.getRootElement().addElement(
                "ValidAddressTypes");
        List addressTypes = mUtils.getAddressTypes(context);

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
            doc.getRootElement().add(cs.getRootElement().detach());
        }
        catch (Exception e)
        {
            mLogger.error(e);
        }

        // Add any validation errors to the xml to help users fix their
        // mistakes!
        ValidationResult validation = retrieveCurrentValidationResult(context);

        if (null != validation)
        {
            doc.getRootElement().add(validation.toElement());
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("showProfile results in: "
                    + DhDom4jUtils.prettyPrintXml(doc));
        }

        return doc;
    }

    /**
     * Loads the user profile whose user name is given in the
     * FORM_FIELD_PROFILE_ID field and redirects to the URL in
     * URLProfileUpdateForm. If no profile is specified, sets up a new
     * profile instead and redirects to the same URL.
     * 
     * @param context Request context object.
     * @return ForwardAction to the loaded profile page, or null if no profile
     *         was found
     * @see UserProfile
     */
    public ForwardAction doSelectProfile(RequestContext context)
    {
        ForwardAction action = null;
        UserProfile profile = null;
        String profileId = context
                .getParameterString(FORM_FIELD_PROFILE_ID);

        // An absent field starts a new profile. A name with no matching profile returns null and
        // leaves the session unchanged.
        if (null != profileId)
        {
            profile = mUtils.getUserProfileByUserName(context, profileId);
        }
        else
        {
            profile = mUtils.getNewProfile(context);
        }

        if (null != profile)
        {
            clearCurrentUserProfile(context);
            storeCurrentUserProfile(context, profile);
            action = mUtils.buildForwardAction(context,
                    context
                            .getParameterString(PARAM_URL_PROFILE_UPDATE_FORM));
        }

        return action;
    }

    /**
     * Loads a blank user profile in preparation for setting one up and
     * redirects to the URL in URLProfileNewForm
     * 
     * @param context Request context object.
     * @return ForwardAction to the base profile page
     */
    public ForwardAction doCreateProfile(RequestContext context)
    {
        ForwardAction action = null;
        UserProfile profile = mUtils.getNewProfile(context);

        clearCurrentUserProfile(context);
        storeCurrentUserProfile(context, profile);

        action = mUtils.buildForwardAction(context, context
                .getParameterString(PARAM_URL_PROFILE_NEW_FORM));

        return action;
    }

    /**
     * Deletes the profile whose user name is given in the
     * FORM_FIELD_PROFILE_ID field.
     * 
     * @param context Request context object.
     * @return ForwardAction null is always returned
     */
    public ForwardAction doDeleteProfile(RequestContext context)
    {
        ForwardAction action = null;
        String profileId = context
                .getParameterString(FORM_FIELD_PROFILE_ID);
        HibernateUserProfileDAO dao = (HibernateUserProfileDAO) RequestUtils
                .getDaoFactory().getInstance(UserProfile.class);

        UserProfile profile = mUtils.getUserProfileByUserName(context,
                profileId);

        // An unknown user name deletes nothing. The DAO is looked up for UserProfile.class, not
        // the profile's runtime class.
        if (null != profile)
        {
            dao.makeTransient(profile);
        }

        return action;
    }

    /**
     * Reset any validation errors present in the request to nullify a previous
     * error
     * 
     * @param context Request context object.
     * @return ForwardAction null is always returned
     */
    public ForwardAction doResetValidationErrors(RequestContext context)
    {
        ForwardAction action = null;
        // Validation results live only in request scope, so this affects only rendering later in
        // the same request.
        clearCurrentValidationResult(context);
        return action;
    }

    /**
     * Applies the form to the profile held in the session or request. Whatever the outcome, the
     * edited profile is stored back in the session so the next form display shows the user's
     * input. Only a successful save clears that state.
     */
    public ForwardAction doSaveProfile(RequestContext context)
    {
        ForwardAction action = null;
        String successUrl = context
                .getParameterString(PARAM_URL_PROFILE_SAVE_SUCCESS);
        UserProfile profile = retrieveCurrentUserProfile(context);
        // Must run before processProfileForm, which can change the profile's user name.
        String originalUsername = getCurrentUserName(context, profile);

        ValidationResult vResult = null;

        // With no current profile nothing is validated, so vResult stays null and null is
        // returned.
        if (null != profile)
        {
            vResult = mUtils.processProfileForm(context, profile,
                    originalUsername);
            storeCurrentValidationResult(context, vResult);
            storeCurrentUserProfile(context, profile);
        }

        if (null != vResult && vResult.isValid())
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
                    // This clears the profile and the pinned user name, so the next edit starts
                    // fresh.
                    clearCurrentUserProfile(context);
                }

            }
            catch (DataAccessException e)
            {
                mLogger.error(e);
            }

            // A failed or skipped save returns null, so the form is shown again with the stored
            // validation result.
            if (null != persistent && StringUtils.isNotBlank(successUrl))
            {
                action = mUtils.buildForwardAction(context, successUrl);
            }
        }

        return action;
    }

    /**
     * The first call stores the profile's name, or the marker if it has none, and later calls
     * return that stored value until clearCurrentUserProfile runs. Example: a profile saved as "a"
     * and renamed to "b" on the form still yields "a".
     */
    private String getCurrentUserName(RequestContext ctx, UserProfile profile)
    {
        String username = (String) ctx.getSession().getAttribute(
                KEY_SESSION_USER_PROFILE_USERNAME);

        if (username == null && profile != null)
        {
            username = profile.getUserName();
        }

        ctx.getSession().setAttribute(KEY_SESSION_USER_PROFILE_USERNAME,
                (username != null) ? username : NO_USER_NAME);

        return (NO_USER_NAME.equals(username)) ? null : username;
    }

    /**
     * The session copy takes precedence over a request attribute with the same key.
     */
    private UserProfile retrieveCurrentUserProfile(RequestContext ctx)
    {
        UserProfile profile = (UserProfile) ctx.getSession().getAttribute(
                KEY_SESSION_USER_PROFILE_FOR_ADMIN);
        if (profile == null)
        {
            profile = (UserProfile) ctx.getRequest().getAttribute(
                    KEY_SESSION_USER_PROFILE_FOR_ADMIN);
        }
        return profile;
    }

    private void clearCurrentUserProfile(RequestContext ctx)
    {
        ctx.getRequest().removeAttribute(KEY_SESSION_USER_PROFILE_FOR_ADMIN);
        ctx.getSession().removeAttribute(KEY_SESSION_USER_PROFILE_FOR_ADMIN);
        ctx.getSession().removeAttribute(KEY_SESSION_USER_PROFILE_USERNAME);
    }

    private void storeCurrentUserProfile(RequestContext ctx,
            UserProfile profile)
    {
        ctx.getSession().setAttribute(KEY_SESSION_USER_PROFILE_FOR_ADMIN,
                profile);
    }

    private ValidationResult retrieveCurrentValidationResult(
            RequestContext ctx)
    {
        return (ValidationResult) ctx.getRequest().getAttribute(
                KEY_SESSION_USER_PROFILE_VALIDATION_RESULT);
    }

    private void clearCurrentValidationResult(RequestContext ctx)
    {
        ctx.getRequest().removeAttribute(
                KEY_SESSION_USER_PROFILE_VALIDATION_RESULT);
    }

    private void storeCurrentValidationResult(RequestContext ctx,
            ValidationResult val)
    {
        ctx.getRequest().setAttribute(
                KEY_SESSION_USER_PROFILE_VALIDATION_RESULT, val);
    }

}
