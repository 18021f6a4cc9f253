/*
 * Supports profile components: it records where a shopper came from, turns a submitted profile
 * form into a validated UserProfile, and renders profiles as XML. The referer methods read the
 * request's Referer header and store it on the session's click stream, which getReferer later
 * wraps in a small document. processProfileForm reads each form parameter and collects every
 * problem in one ValidationResult. It then writes the values into the given profile whether or not
 * validation passed, using the DAO helpers for username uniqueness, address type and current site.
 * emitProfile and emitAddressSet append a profile's fields as children of an element the caller
 * supplies.
 */
package com.melvaza.livesite.component.foundation.external.p13n;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.URLRedirectForwardAction;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.component.foundation.util.CalendarUtils;
import com.melvaza.livesite.component.foundation.util.DhDom4jUtils;
import com.melvaza.livesite.component.foundation.util.ValidationResult;
import com.melvaza.livesite.component.foundation.util.ValidationUtils;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.p13n.dao.UserProfileDAO;
import com.melvaza.livesite.p13n.model.Address;
import com.melvaza.livesite.p13n.model.AddressType;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.impl.BaseUserClickStream;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * Profile Utility methods for CRM components
 *
 */
public class ProfileUtils
{
  /**
   * Session attribute under which setInitialReferer keeps the first referer of an anonymous
   * shopper, so later requests restore it instead of taking the new request's header.
   */
  public final static String KEY_SESSION_INITIAL_REFERER = "IWOV_LS_INITIAL_REFERER";

  /**
   * Form parameter names read by processProfileForm, also used as the field keys of validation
   * errors; FORM_FIELD_DATEOFBIRTH is only an error key, since the date arrives as separate month,
   * day and year parameters.
   */
  private static final String FORM_FIELD_FIRSTNAME = "FirstName";
  private static final String FORM_FIELD_LASTNAME = "LastName";
  private static final String FORM_FIELD_GENDER = "Gender";
  private static final String FORM_FIELD_DATEOFBIRTH = "DateOfBirth";
  private static final String FORM_FIELD_DATEOFBIRTH_MONTH = "DateOfBirthMonth";
  private static final String FORM_FIELD_DATEOFBIRTH_DAY = "DateOfBirthDay";
  private static final String FORM_FIELD_DATEOFBIRTH_YEAR = "DateOfBirthYear";
  private static final String FORM_FIELD_USERNAME = "user";
  private static final String FORM_FIELD_PASSWORD = "password";
  private static final String FORM_FIELD_RETYPEPASSWORD = "RetypePassword";
  private static final String FORM_FIELD_TYPE = "AddressType";
  private static final String FORM_FIELD_ADDRESSLINE1 = "AddressLine1";
  private static final String FORM_FIELD_ADDRESSLINE2 = "AddressLine2";
  private static final String FORM_FIELD_CITY = "City";
  private static final String FORM_FIELD_STATE = "State";
  private static final String FORM_FIELD_COUNTRY = "Country";
  private static final String FORM_FIELD_POSTALCODE = "PostalCode";

  /**
   * Marks that no valid gender was submitted; while it stays set, processProfileForm leaves the
   * profile's existing gender unchanged.
   */
  private static final char NO_GENDER = ' ';

  /**
   * Uses getClass(), so a subclass logs under its own class name.
   */
  private final Log mLogger = LogFactory.getLog(this.getClass());

  /**
   * Default constructor
   */
  public ProfileUtils()
  {
  }

  /**
   * Get the page that the shopper referred from
   * @param context
   * @return Document with referer in CDATA or empty
   *         <referer><![CDATA[referer]]></referer>
   */
  public Document getReferer(RequestContext context)
  {
    // The root stays empty when no referer is recorded, so callers always get a <referer/> element
    // to read.
    Document doc = Dom4jUtils.newDocument("<referer/>");

    UserProfile user = context.getSession().getUserProfile();
    UserSession session = context.getSession();
    String referer = session.getClickStream().getExternalReferer();
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("getReferer has user=" + user + "; user.referer="
          + referer);
    }
    // CDATA keeps URL characters such as & from needing escaping.
    if (null != referer)
    {
      doc.getRootElement().addCDATA(referer);
    }

    return doc;
  }

  /**
   * Sets the external referer to the referer of the current request
   * @param context
   * @return null
   */
  public ForwardAction setReferer(RequestContext context)
  {
    // A missing header is stored as an empty string, so after this call the click stream never
    // holds null; setInitialReferer reads null as "not set yet", so calling this first stops it
    // from filling the value.
    String referer = this.getRequestReferer(context);
    if (null == referer)
    {
      referer = "";
    }

    UserProfile user = context.getSession().getUserProfile();
    UserSession session = context.getSession();
    // The cast requires the click stream to be a BaseUserClickStream, otherwise a
    // ClassCastException is thrown; the same holds for every setExternalReferer call below.
    BaseUserClickStream iwusession = (BaseUserClickStream)session.getClickStream();
    iwusession.setExternalReferer(referer);
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("setReferer has user=" + user + "; set usersession.referer="
          + referer);
    }

    // No forward action is returned.
    return null;
  }

  /**
   * Sets the request referer as the current external referer once per session
   * @param context
   * @return null
   */
  public ForwardAction setInitialReferer(RequestContext context)
  {
    UserProfile user = context.getSession().getUserProfile();
    UserSession session = context.getSession();
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("setInitialReferer starts with user=" + user + ";"
          + ( context.getSession().isRecognized() ? " user is recognized;" : "user is not recognized;" )
          + (context.getSession().isLoggedIn() ? " user is logged in;" : "user is not logged in;" )
          + "; user.referer="
          + session.getClickStream().getExternalReferer() + "; request.referer="
          + context.getRequest().getHeader("referer"));
    }

    // Anonymous shoppers get a referer captured once and saved in the session; recognized or
    // logged-in users keep whatever the click stream already holds.
    if (!context.getSession().isRecognized() && !context.getSession().isLoggedIn())
    {
      // Once saved, the stored value beats the current header, so later navigation within the site
      // does not replace the entry referer.
      String irs = (String)context.getSession().getAttribute(KEY_SESSION_INITIAL_REFERER);
      if (null != irs)
      {
        ((BaseUserClickStream)session.getClickStream()).setExternalReferer(irs);
        if (mLogger.isDebugEnabled())
        {
          mLogger.debug("Restored session value: " + irs);
        }
      }
      else
      {
        irs = this.getRequestReferer(context);
        // The click stream has no referer yet, or only this request's (the rendering sets it)
        String known = session.getClickStream().getExternalReferer();
        if (null == known || "".equals(known) || known.equals(irs))
        {
          ((BaseUserClickStream)session.getClickStream()).setExternalReferer(irs);
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug("Got referer value from the request " + irs);
          }
        }
        else
        {
          // reset referer value since it does not belong to shopper
          ((BaseUserClickStream)session.getClickStream()).setExternalReferer("");
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug("Referer is unknown. Set to empty string");
          }
        }

        // remember the referer in the session
        context.getSession().setAttribute(KEY_SESSION_INITIAL_REFERER, session.getClickStream().getExternalReferer());
      }
    }
    else
    {
      // For recognized or logged-in users the request header is only used when the click stream
      // has no referer at all; an existing value, even "", is kept.
      String irs = session.getClickStream().getExternalReferer();
      if (null == irs)
      {
        irs = this.getRequestReferer(context);
        if (null == session.getClickStream().getExternalReferer())
        {
          ((BaseUserClickStream)session.getClickStream()).setExternalReferer(irs);
          if (mLogger.isDebugEnabled())
          {
            mLogger.debug("Got referer value from the request " + irs);
          }
        }
      }
    }

    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("getReferer ends with user.referer=" + session.getClickStream().getExternalReferer());
    }

    return null;
  }

  /**
   * Raw HTTP Referer header, null when the browser sent none.
   */
  private String getRequestReferer(RequestContext context)
  {
    return context.getRequest().getHeader("referer");
  }

  /**
   * The context is not used; every call returns a fresh profile marked transient and with no
   * fields filled.
   */
  protected UserProfile getNewProfile(RequestContext context)
  {
    UserProfile profile = null;
    profile = new UserProfile();
    profile.setTransient(true);
    return profile;
  }

  /**
   * A null url gives a null action, so callers can pass an optional target and get no redirect.
   */
  protected ForwardAction buildForwardAction(RequestContext context, String url)
  {
    ForwardAction action = null;

    if (null != url)
    {
       if (mLogger.isDebugEnabled())
       {
         mLogger.debug("Building forward action to: " + url);
       }
       action = new URLRedirectForwardAction(context, url);
    }

    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("Returning action " + action);
    }

    return action;
  }

  /**
   * Loads every Site and keeps the one whose name matches the request's site; if several share
   * that name the last one wins, and null comes back when none match. The whole site list is read
   * on each call.
   */
  protected Site getSite(RequestContext context)
  {
    Site result = null;

    // The DAO factory is looked up by bean name on each call, as in the other lookup helpers
    // below.
    DataAccessObjectFactory factory = (DataAccessObjectFactory)context.getApplicationContext().getBean("dao.DataAccessObjectFactory");
    DataAccessObject dao = factory.getInstance(Site.class);

    List sites = dao.findAll();
    Iterator i = sites.iterator();
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("getSite results in: " + sites.size() + " sites found");
    }
    Site temp = null;

    for (; i.hasNext();)
    {
      temp = (Site) i.next();

      if (mLogger.isDebugEnabled())
      {
        mLogger.debug("Found Site:  " + temp.getName());
      }

      if (temp.getName().equals(context.getSite().getName()))
      {
        result = temp;
      }
    }

    return result;
  }

  protected List getUserProfiles(RequestContext context)
  {
    List result = null;

    DataAccessObjectFactory factory = (DataAccessObjectFactory)context.getApplicationContext().getBean("dao.DataAccessObjectFactory");
    DataAccessObject dao = factory.getInstance(UserProfile.class);
    result = dao.findAll();

    return result;
  }

  /**
   * Casts the factory's UserProfile DAO to UserProfileDAO; processProfileForm treats a null result
   * as "username is free".
   */
  protected UserProfile getUserProfileByUserName(RequestContext context, String userName)
  {
    UserProfile result = null;

    DataAccessObjectFactory factory = (DataAccessObjectFactory)context.getApplicationContext().getBean("dao.DataAccessObjectFactory");
    UserProfileDAO dao = (UserProfileDAO)factory.getInstance(UserProfile.class);
    result = dao.findByLogin(userName);

    return result;
  }

  protected List getAddressTypes(RequestContext context)
  {
    List result = null;

    DataAccessObjectFactory factory = (DataAccessObjectFactory)context.getApplicationContext().getBean("dao.DataAccessObjectFactory");
    DataAccessObject dao = factory.getInstance(AddressType.class);
    result = dao.findAll();

    return result;
  }

  /**
   * The id comes straight from the form; processProfileForm turns a null result or any thrown
   * exception into a validation error.
   */
  protected AddressType getAddressTypeById(RequestContext context, String id)
  {
    AddressType type = null;

    DataAccessObjectFactory factory = (DataAccessObjectFactory)context.getApplicationContext().getBean("dao.DataAccessObjectFactory");
    DataAccessObject dao = factory.getInstance(AddressType.class);
    type = (AddressType)dao.findById(id);

    return type;
  }

  /**
   * originalUserName is the profile's current login, or null for a new profile, and is used only
   * to decide whether to check uniqueness. Errors do not stop the update: the profile's fields are
   * overwritten in every case, so the caller must check the returned result's isValid() before
   * persisting and cannot rely on the profile being unchanged after a failure.
   */
  protected ValidationResult processProfileForm(RequestContext context, UserProfile profile, String originalUserName)
  {
    ValidationResult v = new ValidationResult();

    String firstName = context.getParameterString(FORM_FIELD_FIRSTNAME);
    if (!ValidationUtils.isNotBlank(firstName))
    {
      v.addError(FORM_FIELD_FIRSTNAME, "required", "First name is required.");
    }

    String lastName = context.getParameterString(FORM_FIELD_LASTNAME);
    if (!ValidationUtils.isNotBlank(lastName))
    {
      v.addError(FORM_FIELD_LASTNAME, "required", "Last name is required.");
    }

    String userName = context.getParameterString(FORM_FIELD_USERNAME);
    // StringUtils.equals is null-safe: with originalUserName null, any non-null username counts as
    // a change and is checked for uniqueness.
    boolean userNameChange = !StringUtils.equals(userName, originalUserName);
    if (!ValidationUtils.isNotBlank(userName))
    {
      v.addError(FORM_FIELD_USERNAME, "required",
          "Username is required.");
    }
    else
    {
      if (!ValidationUtils.isEmail(userName))
      {
        v.addError(FORM_FIELD_USERNAME, "invalidtype",
            "Username must be a valid email address.");
      }
      else
      {
        // The DAO query runs only after the blank and email checks pass, so malformed input costs
        // no lookup.
        if (userNameChange && null != getUserProfileByUserName(context, userName))
        {
          // check for uniqueness on the update
          v.addError(FORM_FIELD_USERNAME, "notunique",
              "This username is already being used.");
        }
      }
    }

    char gender = NO_GENDER;
    String gTemp = context.getParameterString(FORM_FIELD_GENDER);
    if (!ValidationUtils.isNotBlank(gTemp))
    {
      v.addError(FORM_FIELD_GENDER, "required",
          "Gender is required.");
    }
    else
    {
      // Only the exact strings "M" and "F" pass; "m" or "Male" is rejected and gender stays
      // NO_GENDER.
      if (!("M".equals(gTemp) || "F".equals(gTemp)))
      {
        v.addError(FORM_FIELD_GENDER, "invalidtype",
            "Gender type is invalid.");
      }
      else
      {
        gender = gTemp.charAt(0);
      }
    }

    String dobMonth = context.getParameterString(FORM_FIELD_DATEOFBIRTH_MONTH);

    String dobDay = context.getParameterString(FORM_FIELD_DATEOFBIRTH_DAY);

    String dobYear = context.getParameterString(FORM_FIELD_DATEOFBIRTH_YEAR);

    // Example: month 3, day 14, year 1985 gives "3/14/1985"; three empty parameters give "//",
    // which skips date checks, so date of birth is optional and stays null.
    String dobString = new StringBuffer().append(dobMonth).append("/").append(dobDay)
        .append("/").append(dobYear).toString();
    Date dob = null;
    if (null != dobString && !"//".equals(dobString))
    {
      try
      {
        dob = CalendarUtils.parseDate(dobString);
      }
      catch (ParseException e)
      {
        v.addError(FORM_FIELD_DATEOFBIRTH, "invalidtype",
            "Date of Birth is not a valid date.");
        mLogger.error(e);
      }
      // A date that parses but falls before 1 January 1900, such as 12/31/1899, gets its own
      // error; the parse and range errors share the DateOfBirth key.
      Date beforeDate = null;
      try
      {
        beforeDate = CalendarUtils.parseDate("01/01/1900");
      }
      catch (ParseException e)
      {
        mLogger.error(e);
      }
      if ((null != dob) && dob.before(beforeDate))
      {
        v.addError(FORM_FIELD_DATEOFBIRTH, "invalidtype",
            "Date of Birth must be after 01/01/1900.");
      }
    }

    // Password outcomes: both filled and equal sets password; first filled but different gives
    // nomatch on RetypePassword; both blank gives required on password; only retype filled gives
    // nomatch on password. In every error case password stays null.
    String pw = context.getParameterString(FORM_FIELD_PASSWORD);
    String rpw = context.getParameterString(FORM_FIELD_RETYPEPASSWORD);
    String password = null;
    if (StringUtils.isNotBlank(pw) && pw.equals(rpw))
    {
      password = pw;
    }
    else if (StringUtils.isNotBlank(pw) && !StringUtils.equals(pw, rpw))
    {
      // passwords don't match
      v
          .addError(FORM_FIELD_RETYPEPASSWORD, "nomatch",
              "Password fields must match.");
    }
    else if (StringUtils.isBlank(pw) && StringUtils.isBlank(rpw))
    {
      v.addError(FORM_FIELD_PASSWORD, "required", "Password is required.");
    }
    else if (StringUtils.isBlank(pw) && StringUtils.isNotBlank(rpw))
    {
      v
          .addError(FORM_FIELD_PASSWORD, "nomatch",
              "Password fields must match.");
    }

    // for Address processing
    String addressLine1 = context.getParameterString(FORM_FIELD_ADDRESSLINE1);
    String addressLine2 = context.getParameterString(FORM_FIELD_ADDRESSLINE2);
    String city = context.getParameterString(FORM_FIELD_CITY);
    String country = context.getParameterString(FORM_FIELD_COUNTRY);
    String postalCode = context.getParameterString(FORM_FIELD_POSTALCODE);
    String state = context.getParameterString(FORM_FIELD_STATE);
    String addressTypeId = context.getParameterString(FORM_FIELD_TYPE);
    // Returns true when any address field other than AddressLine2 is filled, after adding an error
    // for each missing required one.
    boolean addressPresent = validateAddressFields(v, addressLine1,
        addressLine2, city, country, state, postalCode);

    AddressType addressType = null;
    if (addressPresent)
    {
      // A lookup failure is logged and adds a validation error, so the form is not valid.
      try
      {
        // The address type is looked up, and so required, only when an address was entered.
        addressType = this.getAddressTypeById(context, addressTypeId);
        if (null == addressType)
        {
          v.addError(FORM_FIELD_TYPE, "required", "Address Type is required.");
        }
      }
      catch (Exception e)
      {
        mLogger.warn("Address Type not found for id: " + addressTypeId);
        v.addError(FORM_FIELD_TYPE, "invalidtype", "Address Type is invalid.");
      }
    }

    // dump the results of the validation
    if (mLogger.isDebugEnabled())
    {
      // The validation result is built into XML only when debug logging is on, so normal runs pay
      // nothing for it.
      Document doc = Dom4jUtils.newDocument("<ValidationResult />");
      doc.getRootElement().add(v.toElement());

      mLogger.debug("doValidateProfile results in: " + v.isValid());
      mLogger.debug(DhDom4jUtils.prettyPrintXml(doc));
    }

    // update the profile
    profile.setFirstName(firstName);
    profile.setLastName(lastName);
    // The username is also stored as the email, since it has passed the email check when valid.
    profile.setUserName(userName);
    profile.setEmail(userName);
    // A missing or rejected gender leaves the profile's previous gender, unlike the other fields,
    // which are overwritten even with null.
    if (gender != NO_GENDER)
    {
      profile.setGender(gender);
    }
    profile.setDateOfBirth(dob); // null is ok
    // The password is null unless both entries matched, and is written either way.
    profile.setPassword(password);

    // set the Address, if present
    if (addressPresent)
    {
      // Only the first address is managed. Example: with two stored addresses and an address in
      // the form, index 0 is updated and index 1 kept; with no address in the form, index 0 is
      // removed and the former second address becomes first.
      List addresses = profile.getAddresses();
      Address address = null;
      if (addresses.size() > 0)
      {
        address = (profile.getAddresses()).get(0);
      }
      else
      {
        address = new Address();
      }
      address.setAddressLine1(addressLine1);
      address.setAddressLine2(addressLine2);
      address.setCity(city);
      address.setCountry(country);
      address.setPostalCode(postalCode);
      address.setState(state);
      address.setType(addressType);
      // For an existing address, set stores the same object back at index 0; a new address is
      // appended, which makes it first because the list was empty.
      if (addresses.size() > 0)
      {
        addresses.set(0, address);
      }
      else
      {
        addresses.add(address);
      }
    }
    else if (profile.getAddresses().size() > 0)
    {
      profile.getAddresses().remove(0);
    }

    // set the last update
    if (context.getSession().isLoggedIn())
    {
      // Audit fields are set only for logged-in sessions and name the session's user, who need not
      // be the profile being edited.
      profile.setLastModifiedDate(CalendarUtils.now());
      profile.setLastModifiedUser(context.getSession().getUserProfile()
          .getUserName());
    }

    // set sites to our current site;
    List sites = new ArrayList(1);

    // Site memberships are replaced by a new list holding only the current site, or an empty list
    // when getSite finds no match.
    Site site = this.getSite(context);
    if (null != site)
    {
      sites.add(site);
    }
    profile.setSites(sites);

    return v;
  }

  /**
   * Example: only City filled returns true with required errors for AddressLine1, Country, State
   * and PostalCode. The numeric check runs on the postal code whether or not it was blank, so a
   * blank code can also get the invalidtype error if ValidationUtils.isNumeric rejects blanks.
   * Nothing filled returns false with no errors.
   */
  private boolean validateAddressFields(ValidationResult v,
      String addressLine1, String addressLine2, String city, String country,
      String state, String postalCode)
  {
    boolean addressPresent = false;

    // any filled address field makes the whole address required
    if (StringUtils.isNotBlank(addressLine1) || StringUtils.isNotBlank(city)
        || StringUtils.isNotBlank(country) || StringUtils.isNotBlank(state)
        || StringUtils.isNotBlank(postalCode))
    {
      addressPresent = true;

      if (!ValidationUtils.isNotBlank(addressLine1))
      {
        v.addError(FORM_FIELD_ADDRESSLINE1, "required",
            "Address Line 1 is required.");
      }

      if (!ValidationUtils.isNotBlank(city))
      {
        v.addError(FORM_FIELD_CITY, "required", "City is required.");
      }

      if (!ValidationUtils.isNotBlank(country))
      {
        v.addError(FORM_FIELD_COUNTRY, "required", "Country is required.");
      }

      if (!ValidationUtils.isNotBlank(state))
      {
        v.addError(FORM_FIELD_STATE, "required", "State is required.");
      }

      if (!ValidationUtils.isNotBlank(postalCode))
      {
        v.addError(FORM_FIELD_POSTALCODE, "required",
            "Postal code is required.");
      }

      if (!ValidationUtils.isNumeric(postalCode))
      {
        v.addError(FORM_FIELD_POSTALCODE, "invalidtype",
            "Postal code must be numeric.");
      }
    }

    return addressPresent;
  }

  /**
   * Id, Gender and the name elements are written only when the profile has a user name. Email and
   * LastModifiedUser are always present, holding the text "null" when unset, while each optional
   * date is left out when null. A class attribute records the profile's runtime class.
   */
  static protected void emitProfile(UserProfile profile, Element base)
  {
    base.addAttribute("class", profile.getClass().getName());
    if (null != profile.getUserName())
    {
      base.addElement("Id").addText(profile.getUserName());

      // The unknown gender 'U' is written as "U", 'F' as "F", and any other gender as "M".
      base.addElement("Gender").addText((('F' != profile.getGender()) ? (('U' == profile.getGender()) ? "U" : "M") : "F"));
      if (null != profile.getFirstName())
      {
        base.addElement("FirstName").addText(profile.getFirstName());
      }

      if (null != profile.getLastName())
      {
        base.addElement("LastName").addText(profile.getLastName());
      }
    }

    // An empty email is written as "null", the same as a missing one.
    base.addElement("Email").addCDATA((null != profile.getEmail() && profile
        .getEmail().length() > 0) ? profile.getEmail() : "null");
    if (null != profile.getDateOfBirth())
    {
      base.add(XmlEmittableUtils.toElement("DateOfBirth", profile.getDateOfBirth()));
    }

    if (null != profile.getAddresses())
    {
      // The Addresses element is added even for an empty list, so consumers see an empty
      // <Addresses/> rather than no element.
      ProfileUtils.emitAddressSet(base.addElement("Addresses"), profile.getAddresses().iterator());
    }

    if (null != profile.getCreationDate())
    {
      base.add(XmlEmittableUtils.toElement("CreationDate", profile.getCreationDate()));
    }

    if (null != profile.getDeletionDate())
    {
      base.add(XmlEmittableUtils.toElement("DeletionDate", profile.getDeletionDate()));
    }

    if (null != profile.getExpirationDate())
    {
      base.add(XmlEmittableUtils.toElement("ExpirationDate", profile.getExpirationDate()));
    }

    if (null != profile.getLastLoginDate())
    {
      base.add(XmlEmittableUtils.toElement("LastLoginDate", profile.getLastLoginDate()));
    }

    // Written as CDATA so any characters in the user name survive without escaping.
    base.addElement("LastModifiedUser").addCDATA((null == profile.getLastModifiedUser()) ? "null" : (profile.getLastModifiedUser()));

    if (null != profile.getLastModifiedDate())
    {
      base.add(XmlEmittableUtils.toElement("LastModifiedDate", profile.getLastModifiedDate()));
    }

    if (null != profile.getSegments())
    {
      base.add(XmlEmittableUtils.toElement("Segments", profile.getSegments().iterator()));
    }

    if (null != profile.getSites())
    {
      base.add(XmlEmittableUtils.toElement("Sites", profile.getSites().iterator()));
    }

    // Written whether or not the user name is set, unlike Id above.
    base.addElement("UserName").addText((null == profile.getUserName()) ? "null" : profile.getUserName());
  }

  /**
   * Writes one Entry per non-null element and skips null elements; any element that is not an
   * Address throws ClassCastException. Missing text fields are written as empty strings, so every
   * Entry carries all six line elements.
   */
  static protected void emitAddressSet(Element base, Iterator it)
  {
    Object obj;
    while (it.hasNext())
    {
      if (null != (obj = it.next()))
      {
        Address add = (Address) obj;
        Element e = base.addElement("Entry");
        e.addAttribute("class", obj.getClass().getName());
        if (null != add)
        {
          e.addAttribute("Primary", Boolean.toString(add.isPrimary()));
          if (null != ((Address) obj).getType())
          {
            // Both the type's id attribute and the type's own element are written, and only when
            // the address has a type.
            e.addAttribute("AddressTypeId", ((Address) obj).getType().getId());
            e.add(((Address) obj).getType().toElement());
          }

          e.addElement("AddressLine1").addText(add.getAddressLine1() != null ? add.getAddressLine1() : "");
          e.addElement("AddressLine2").addText(add.getAddressLine2() != null ? add.getAddressLine2() : "");
          e.addElement("City").addText(add.getCity() != null ? add.getCity() : "");
          e.addElement("State").addText(add.getState() != null ? add.getState() : "");
          e.addElement("Country").addText(add.getCountry() != null ? add.getCountry() : "");
          e.addElement("PostalCode").addText(add.getPostalCode() != null ? add.getPostalCode() : "");
        }
      }
    }
  }
}
