package com.melvaza.livesite.webtrends;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Represents the Webtrends configuration parameters and any reports specified.
 * 
 */
public class WebtrendsConfig implements Serializable
{

   /** Id of the default WebtrendsConfig bean in the Spring context */
   public static final String SPRING_BEAN_ID   = "webtrends.DefaultConfig";

   /** Valid configuration state */
   public static final int    VALID            = 0;

   /** Invalid server URL specified */
   public static final int    INVALID_SERVERURL    = 1;

   /** No report ID specified */
   public static final int    INVALID_REPORTID     = 2;

   /** Invalid hosted property specified */
   public static final int    INVALID_HOSTED       = 3;

   /** No reports specified */
   public static final int    NO_REPORTS       = 4;

   private static final Pattern URL_REGEX =
      Pattern.compile(
          "\\b                                                            \n"
          + "# Match the leading part (proto://hostname, or just hostname)  \n"
          + "(          " + "                                                    \n"
          + "  # http://, or https:// leading part                          \n"
          + "  (https?)://[-\\w]+(\\.\\w[-\\w]*)+                           \n"
          + "|                                                              \n"
          + "  # or, try to find a hostname with more specific sub-expression\n"
          + "  # Now ending with .com, etc. For these, require lowercase    \n"
          + "  ([a-z0-9] (?:[-a-z0-9]*[a-z0-9.])?+)[^.]                 \n"
          + ")                                                              \n"
          + "  # Allow an optional port number                              \n"
          + "( : \\d+ )?                                                    \n"
          + "# The rest of the URL is optional, and begins with /           \n"
          + "(                                                              \n"
          + "  /.*                                                          \n"
          + ")?" + "                                                             \n", Pattern.COMMENTS
                  | Pattern.CASE_INSENSITIVE);

   /**
    * Used with String.matches, so the whole value must be exactly "true" or "false". Case matters,
    * so "True" fails.
    */
   private static final String HOSTED_REGEX = "^(true)|(false)";

   /**
    * Any non-empty value with no line breaks, since "." does not match a line terminator here.
    */
   private static final String REPORT_REGEX = ".+";

   /** Serial version UID */
   private static final long   serialVersionUID = 2008121601L;

   /** The profileId property */
   private String              mProfileId;

   /** The Webtrends template ID */
   private String              mTemplateId;

   /** The Webtrends hosted service property */
   private String              mHosted;

   /** The Webtrends account ID */
   private String              mAccountId;

   /** The Webtrends user credential */
   private String              mUsername;

   /** The Webtrends password credential */
   private String              mPassword;
   
   /** The Webtrends report id */
   private String              mReportId;

   /** The Webtrends report start date */
   private String              mReportStartDate;

   /** The Webtrends report end date */
   private String              mReportEndDate;

   /** The Webtrends server URL */
   private String              mServerUrl;
   
   /** The Webtrends runtime site prefix */
   private String              mRuntimeSitePrefix = "";

   /** The Webtrends reports */
   private ArrayList           mReports;

   /**
    * Returns the set of reports
    * 
    * @return the set of reports
    */
   public ArrayList getReports()
   {
      return mReports;
   }

   /**
    * Sets the reports
    * 
    * @param reports
    *           the reports
    */
   public void setReports(ArrayList reports)
   {
      mReports = reports;
   }

   /**
    * Returns the WebtrendsConfig instance.
    * 
    * @return a WebtrendsConfig instance.
    */
   public static WebtrendsConfig getInstance()
   {
      // The bean is looked up by id in the Spring context on every call.
      return (WebtrendsConfig) WebApplicationContextUtils.getBean(SPRING_BEAN_ID);
   }

   /**
    * Returns the accountId property
    * 
    * @return the accountId property
    */
   public String getAccountId()
   {
      return mAccountId;
   }

   /**
    * Sets the accountId property
    * 
    * @param accountId
    *           the accountId property
    */
   public void setAccountId(String accountId)
   {
      mAccountId = accountId;
   }

   /**
    * Returns whether the service is hosted
    * 
    * @return the hosted service flag
    */
   public String getHosted()
   {
      return mHosted;
   }

   /**
    * Sets whether the service is hosted
    * 
    * @param hosted
    *           the hosted service flag
    */
   public void setHosted(String hosted)
   {
      mHosted = hosted;
   }

   /**
    * Gets the password for the Webtrends service.
    * 
    * @return the password.
    */
   public String getPassword()
   {
      return mPassword;
   }

   /**
    * Sets the password for the Webtrends service.
    * 
    * @param password
    *           the password for the Webtrends service.
    */
   public void setPassword(String password)
   {
      mPassword = password;
   }

   /**
    * Returns the profileId property
    * 
    * @return the profileId property
    */
   public String getProfileId()
   {
      return mProfileId;
   }

   /**
    * Sets the profileId property
    * 
    * @param profileId
    *           the profileId property
    */
   public void setProfileId(String profileId)
   {
      mProfileId = profileId;
   }

   /**
    * Returns the reportEndDate property
    * 
    * @return the reportEndDate property
    */
   public String getReportEndDate()
   {
      return mReportEndDate;
   }

   /**
    * Sets the reportEndDate property
    * 
    * @param reportEndDate
    *           the reportEndDate property
    */
   public void setReportEndDate(String reportEndDate)
   {
      mReportEndDate = reportEndDate;
   }

   /**
    * Returns the reportStartDate property
    * 
    * @return the reportStartDate property
    */
   public String getReportStartDate()
   {
      return mReportStartDate;
   }

   /**
    * Sets the reportStartDate property
    * 
    * @param reportStartDate
    *           the reportStartDate property
    */
   public void setReportStartDate(String reportStartDate)
   {
      mReportStartDate = reportStartDate;
   }

   /**
    * Returns the templateId property
    * 
    * @return the templateId property
    */
   public String getTemplateId()
   {
      return mTemplateId;
   }

   /**
    * Sets the template ID property
    * 
    * @param templateId
    *           the template ID property
    */
   public void setTemplateId(String templateId)
   {
      mTemplateId = templateId;
   }

   /**
    * Returns the user credential
    * 
    * @return the user credential
    */
   public String getUsername()
   {
      return mUsername;
   }

   /**
    * Sets the user credential
    * 
    * @param username
    *           the user credential
    */
   public void setUsername(String username)
   {
      mUsername = username;
   }

   /**
    * Returns the reportId property
    * 
    * @return the reportId property
    */
   public String getReportId()
   {
      return mReportId;
   }

   /**
    * Sets the reportId property
    * 
    * @param reportId
    *           the reportId property
    */
   public void setReportId(String reportId)
   {
      mReportId = reportId;
   }
   /**
    * Retrieves whether the Webtrends configuration is enabled.
    * WebTrends is enabled when its serverUrl is set.
    * 
    * @return true, if the Webtrends configuration is enabled
    */
   public boolean isEnabled()
   {
      // Enabled means serverUrl is non-null and non-empty. A value of only spaces still counts as
      // enabled.
      return (mServerUrl != null) && (!mServerUrl.equals(""));
   }

   /**
    * Checks whether the configuration data is valid
    * 
    * @return VALID, or the code of the first check that failed
    */
   public int isValid()
   {
      // Checks run in this order and the first failure is returned. INVALID_HOSTED (3) is
      // therefore reported before INVALID_REPORTID (2). serverUrl, hosted and reportId must be
      // non-null, or a NullPointerException is thrown. The whole URL must match, not just part of
      // it.
      if (!URL_REGEX.matcher(mServerUrl).matches())
      {
         return INVALID_SERVERURL;
      }
      if (!mHosted.matches(HOSTED_REGEX))
      {
         return INVALID_HOSTED;
      }
      if (!mReportId.matches(REPORT_REGEX))
      {
         return INVALID_REPORTID;
      }
      // Both a null report list and an empty one give NO_REPORTS.
      if (mReports == null || mReports.isEmpty())
      {
         return NO_REPORTS;
      }

      return VALID;
   }

   /**
    * Retrieves the Webtrends server URL
    * 
    * @return the server URL
    */
   public String getServerUrl()
   {
      return mServerUrl;
   }

   /**
    * Sets the server URL property
    * 
    * @param serverUrl
    *           the server URL
    */
   public void setServerUrl(String serverUrl)
   {
      mServerUrl = serverUrl;
   }

   /**
    * Returns the runtimeSitePrefix property
    * 
    * @return the runtime site prefix
    */
   public String getRuntimeSitePrefix()
   {
      return mRuntimeSitePrefix;
   }

   /**
    * Sets the Webtrends Analytics runtime site prefix
    * 
    * @param runtimeSitePrefix
    *           the runtime site prefix
    */
   public void setRuntimeSitePrefix(String runtimeSitePrefix)
   {
      mRuntimeSitePrefix = runtimeSitePrefix;
   }

}
