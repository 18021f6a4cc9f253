package com.melvaza.livesite.business;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.web.user.form.PreferencesForm;
import com.melvaza.optimost.util.KeySecretPair;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Preferences live in two places: the session copy, and an XML property on the content-server user
 * object. updatePreferences writes both.
 */
public class BusinessPreferences extends BaseBusiness {

	public BusinessPreferences(LiveSiteContextService liveSiteContext) {
		super(liveSiteContext);
	}
	
	/**
	 * Stores into the preferences the expanded vpaths of the folder nodes  
	 * found in the componentTree. 
	 * 
	 * @param expandedVPaths
	 * @throws BusinessException
	 */
	public void updateComponentTreePreference(List expandedVPaths)
	throws BusinessException
	{
		// Changes the session's Preferences in place, then persists the whole object, so any other
		// pending changes are saved too.
		Preferences p = mLiveSiteContext.getSession().getPreferences();
		p.setComponentTreePreference(expandedVPaths);
		updatePreferences(p);
	}
	
	/**
	 * Updates the "expanded" preferences of the "My Workarea" list box.
	 * 
	 * Stores into the preferences the vpath of the workarea and its expanded
	 * state.
	 * 
	 * @param areaVPath
	 * @param expanded
	 * @throws BusinessException
	 */
	public void updateMyWorkareaPreference(String areaVPath, boolean expanded)
	{
		Preferences p = mLiveSiteContext.getSession().getPreferences();
		Map myWorkareas = p.getMyWorkareasPreference();
		// An existing entry for the same vpath is overwritten; the value is stored as a boxed
		// Boolean.
		myWorkareas.put(areaVPath,expanded);
		p.setMyWorkareasPreference(myWorkareas);
		updatePreferences(p);
	}

	/**
	 * Upates the "expanded" preferences of the "works-in-progress" widget.
	 * 
	 * Stores into the preferences the vpath of the site and its expanded state.
	 * 
	 * @param siteVPath
	 * @param expanded
	 * @throws BusinessException
	 */
	public void updateMyWorksInProgressPreference(String siteVPath, boolean expanded)
	{
		Preferences p = mLiveSiteContext.getSession().getPreferences();
		Map mySites = p.getMyWorksInProgressPreference();
		mySites.put(siteVPath,expanded);
		p.setMyWorksInProgressPreference(mySites);
		updatePreferences(p);
	}

	/**
	 * Restore the user's preferences to its default values and store them
	 * both in the http session and in the cssdk user object.
	 * 
	 * @throws BusinessException
	 */
	public void restoreDefaultPreferences(PreferencesForm preferencesForm) 
	throws BusinessException
	{
		Preferences p = new Preferences();
		// The form gets the same default object that is then stored, so the page shows what was
		// saved.
		preferencesForm.setPreferences(p);
		updatePreferences(p);
	}
	
    public KeySecretPair getOptimostCredentials()
    {
    	KeySecretPair pair = null;
    	
    	Preferences p = mLiveSiteContext.getSession().getPreferences();
    	// the stored user name is Java-escaped, so unescape it here
        String userName = StringEscapeUtils.unescapeJava(p.getOptimostUserName());
        String userSecret = p.getOptimostUserSecret();
        
        // Returns null unless both the unescaped name and the secret are non-empty.
        if(StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(userSecret))
        {
        	pair = new KeySecretPair();
        	pair.setKey(userName);
        	pair.setSecret(userSecret);
        }
        
        return pair;
    }

    public void updateOptimostCredentials(String optimostUserName, String optimostUserSecret)
    {
    	Preferences p = mLiveSiteContext.getSession().getPreferences();
    	// Stored escaped; getOptimostCredentials unescapes it on read.
    	p.setOptimostUserName(StringEscapeUtils.escapeJava(optimostUserName));
    	p.setOptimostUserSecret(optimostUserSecret);
    	
    	updatePreferences(p);
    }

    
	/**
	 * Updates the sdk user object and http session with the supplied preference object.
	 * 
	 * @param preferences 
	 * 		the preference class with the latest updated preferences.
	 * 
	 * @throws BusinessException
	 */
	public void updatePreferences(Preferences preferences) 
	throws BusinessException {
		try 
		{
			CSClient client = mLiveSiteContext.getCSClient();
			CSNameValuePair prefsXml[] = new CSNameValuePair[1];
			// The whole preference set is stored as XML under a single key.
			prefsXml[0] = new CSNameValuePair(Preferences.PREFERENCES_KEY,preferences.toXML());
			client.getCurrentUser().setProperties(prefsXml);		 
			// The session is updated only after the server write succeeds. A CSException leaves
			// the session copy as it was.
			mLiveSiteContext.getSession().setPreferences(preferences);
		}
		catch (CSException e) 
		{
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Failed to update prefs", e);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Loads the preferences from the cssdk user object 
	 * 
	 * @throws BusinessException
	 */
	public void loadPreferences() 
	throws BusinessException
	{		
	    try
	    {
		    CSClient client = mLiveSiteContext.getCSClient();
			// Only one key is requested, so index 0 holds its value.
			CSNameValuePair prefsXml[] = client.getCurrentUser().getProperties(new String[] {Preferences.PREFERENCES_KEY});
			if (prefsXml[0].getValue() != null) 
			{
				/* Try to build the Preferences from the stored xml. If the stored values
				 * cannot be parsed, fall back to default preferences and save them back
				 * to the user object. */
				try
				{
					mLiveSiteContext.getSession().setPreferences(new Preferences(prefsXml[0].getValue()));
				}
				catch(Exception e)
				{
					Preferences p = new Preferences();
					mLiveSiteContext.getSession().setPreferences(p);
					prefsXml = new CSNameValuePair[1];
					prefsXml[0] = new CSNameValuePair(Preferences.PREFERENCES_KEY,p.toXML());
					client.getCurrentUser().setProperties(prefsXml);
				}
			}
			else 
			{
				// if this user has no preferences already stored on the server, initialize the default set.
				Preferences p = new Preferences();
				mLiveSiteContext.getSession().setPreferences(p);
				prefsXml = new CSNameValuePair[1];
				prefsXml[0] = new CSNameValuePair(Preferences.PREFERENCES_KEY,p.toXML());
				client.getCurrentUser().setProperties(prefsXml);
			}
	    }
	    catch(CSException e)
	    {
	        // Server read failures surface unchecked here, unlike updatePreferences, which throws
	        // BusinessException.
	        throw new RuntimeException("Failed to get prefs", e);
	    }
	}
	
	/**
	 * Utility to get the Preview Site VPath the assetVPath belongs to
	 * 
	 * 1. It is retrieved from the User Preferences 
	 * 
	 * 2. If it is not found in the users preferences and if modifiedBy user is not the same as current user
	 * then User preferences of the modifiedBy user will be used.
	 * 
	 * 3. If it is still not found and createdBy user is not the same as current user
	 * then User preferences of the createdBy user will be used.
	 * 
	 * @param assetVPath - Asset VPath 
	 */
	public String getPreviewSiteVPath(String assetVPath)
	{
		Preferences prefs = mLiveSiteContext.getSession().getPreferences();
		String siteVPath = prefs.getPreviewSiteVPath(assetVPath, true); // Get the Preview Site from Users preferences
		
		// The other users' preferences are consulted only when the current user has no entry for
		// the asset.
		if(null == siteVPath || "".equals(siteVPath))
		{
			try
			{
				CSSimpleFile templateFile = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(assetVPath));
				CSUser fileModifiedUser = templateFile.getLastModifier();
				CSUser fileCreatorUser = templateFile.getCreator();
				// Names are compared ignoring case, so the current user's own preferences are not
				// read again as modifier or creator.
				String currentUserName = mLiveSiteContext.getCSClient().getCurrentUser().getName();	
				
				// If the modified user of template file is not the current user
				if(fileModifiedUser != null && !(fileModifiedUser.getName().equalsIgnoreCase(currentUserName)))
				{
					// Get the preferences of the modifiedUser of template
					CSNameValuePair prefsXml[] = fileModifiedUser.getProperties(new String[] { Preferences.PREFERENCES_KEY });
					// Skips a modifier who has no stored preferences.
					if(prefsXml != null && prefsXml.length > 0 && prefsXml[0].getValue() != null)
					{
						// Instantiate the preferences object from user preference values
						Preferences userPref = new Preferences(prefsXml[0].getValue());
						siteVPath = userPref.getPreviewSiteVPath(assetVPath, true);
						if (mLogger.isDebugEnabled())
							mLogger.debug("The siteVPath of last modified user ["+ fileModifiedUser.getName() +"]'s template is considered as Preview Site");
					}
				}
				
				// If it could not find the Site from last modifiedUser, it could search from the creatorUser
				if ((null == siteVPath || "".equals(siteVPath)) && fileCreatorUser != null && !(fileCreatorUser.getName().equalsIgnoreCase(currentUserName)))
				{
					// Same lookup as for the modifier, using the creator's stored preferences.
					CSNameValuePair prefsXml[] = fileCreatorUser.getProperties(new String[] { Preferences.PREFERENCES_KEY });
					if(prefsXml != null && prefsXml.length > 0 && prefsXml[0].getValue() != null)
					{
						Preferences userPref = new Preferences(prefsXml[0].getValue());
						siteVPath = userPref.getPreviewSiteVPath(assetVPath, true);
						
						if (mLogger.isDebugEnabled())
							mLogger.debug("The siteVPath of created user ["+ fileCreatorUser.getName() + "]'s template is considered as Preview Site");
					}
				}
			} 
			catch (CSInvalidVPathException e)
			{
				// Lookup errors are only logged; whatever siteVPath holds at that point is
				// returned.
				mLogger.error("File details are not retreived: Invalid VPath " + e.getMessage(), e);
			}
			catch (CSException e)
			{
				mLogger.error("File details are not retreived: CSEXception" + e.getMessage(), e);
			}
			catch (Exception e)
			{
				mLogger.error("File details are not retreived: Exception" + e.getMessage(), e);
			}
		}
		
		return siteVPath;
	}
}
