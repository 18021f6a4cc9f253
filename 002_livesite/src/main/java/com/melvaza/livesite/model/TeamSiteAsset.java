package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Base class for the asset models
 */
public class TeamSiteAsset extends AbstractModel
{
	private static final long serialVersionUID = 1L;
	/**
	 * The locale starts as the JVM default. toElement needs it non-null and writes it with
	 * Locale.toString, for example "en_US".
	 */
	private Locale mLocale;
	private Date mExpirationDate;
	/**
	 * The branch is null until setBranch is called. toElement writes a null branch, id or relative
	 * path as empty text.
	 */
	private String mBranch = null;
	// store the TeamSite area relative path to which this asset belongs, NOT
	// the fully-qualified path to the physical file.
	private String mRelativePath;
	private Date mCreationDate;
	private Date mLastModifiedDate;
	private String mLastModifiedUser;
	
	public final static String PROP_BRANCH = "branch";
	public final static String PROP_CREATION_DATE = "creationDate";
	public final static String PROP_EXPIRATION_DATE = "expirationDate";
		

	/**
	 * Default Constructor
	 */
	public TeamSiteAsset()
	{
		super();
		mLocale = Locale.getDefault();
		mExpirationDate = null;

        // A single Date instance is used for both fields, so a new asset's creation and
        // last-modified times are equal.
        Date now = new Date();
        mCreationDate = now;
        mLastModifiedDate = now;		
	}
	// end TeamSiteAsset()
	
	/**
	 * Get the branch
	 * @return String
	 */
	public String getBranch()
	{
		return mBranch;
	}
	
	// end getBranch()

    /**
     * Set the branch to which this asset belongs
     * @param branch
     */
    public void setBranch(String branch){
        mBranch = branch;
    }//end setBranch
    
	/**
	 * Get the relative path
	 * <p>
	 * The relative path is the path of the asset within its TeamSite area, not the
	 * fully-qualified path to the physical file.
	 * 
	 * @return String
	 */
	public String getRelativePath()
	{
		return mRelativePath;
	}
	// end getRelativePath()

	/**
	 * Set the relative path to the asset.
	 *
	 * <p>
	 * The relative path to the asset within the Teamsite Area
	 * @param areaRelativePath
	 */
	public void setRelativePath(String areaRelativePath)
	{
		mRelativePath = areaRelativePath;
	}
	// end setRelativePath()		
	
    /**
     * Get the date/time the asset was created
     *  
     * @return Date
     */
    public Date getCreationDate()
    {
        return mCreationDate;
    }//end getCreationDate
	
    /**
     * @param date
     */
    public void setCreationDate(Date date){
        mCreationDate = date;
    }//end setCreationDate

    /**
     * Get the date/time the asset was last modified
     * 
     * @return Date
     */
    public Date getLastModifiedDate()
    {
        return mLastModifiedDate;
    }//end getLastModifiedDate

    /**
     * @param date
     */
    public void setLastModifiedDate(Date date){
        mLastModifiedDate = date;
    }//end setLastModifiedDate
    
	/**
	 * Get the user who last modified his asset
	 * 
	 * @return String
	 */
    public String getLastModifiedUser()
    {
        return mLastModifiedUser;
    }//end getLastModifiedUser()

    /**
     * Set the last user to modify the asset
     * 
     * @param userName
     */
    public void setLastModifiedUser(String userName)
    {
        mLastModifiedUser = userName;
    }//end setLastModifiedUser()	
	

	/**
	 * Set the Asset expiration date
	 * @param date
	 */
	public void setExpirationDate(Date date)
	{
		mExpirationDate = date;
	}
	// end setExpirationDate()		
	
	/**
	 * Get the Asset expiration date
	 * 
	 * @return date
	 */	 
	public Date getExpirationDate()
	{
		return mExpirationDate;
	}
	// end getExpirationDate()
			
	
	/**
	 * Get the locale for this asset
	 * @return Locale
	 */	
	public Locale getLocale()
	{
		return mLocale;
	}
	// end getLocale()
	
	/**
	 * Set the locale for this asset	
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale)
	{
		mLocale = locale;
	}
	// end setLocale()
	
    /**
     * Convert to an element using the default name
     * 
     * @see com.melvaza.livesite.model.AbstractModel#toElement()
     */
    public Element toElement()
    {
    	return super.toElement();
    }
    
    /**
     * Convert this object to an element.
     * 
     * @param  name   The element name.
     * @return Element
     *
     * @see com.melvaza.livesite.model.AbstractModel#toElement(java.lang.String)
     */
    public Element toElement(String name)
    {
        // add base class elements first
    	Element element = super.toElement(name);

        // set the id attribute
        element.addAttribute("Id", StringUtils.defaultString(mId));
        
        // set the locale of this asset
        element.addElement("Locale").setText(mLocale.toString());
        
    	// set the Branch
    	element.addElement("Branch").setText(StringUtils.defaultString(mBranch));
    	
        // set the area relative path for the asset
        element.addElement("RelativePath").setText(StringUtils.defaultString(mRelativePath));

        // The creation date is always written. The last-modified date and user are not written at
        // all.
        element.add(XmlEmittableUtils.toElement("CreationDate", mCreationDate));
        
        // if an expiration date is set, write it out to the element
        if (mExpirationDate != null)
        {
        	// The expiration date is optional: when no date is set, no ExpirationDate element
        	// appears.
        	element.add( XmlEmittableUtils.toElement("ExpirationDate", mExpirationDate) );
        }

        return(element);
    }	
    
	/**
	 * Compare two team site assets by creation date
	 * 
	 */
	public static class CreationDateAscendingComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// The -1 is never returned, because mixed or foreign types throw instead.
			int ret = -1;
			if( o1 instanceof TeamSiteAsset && o2 instanceof TeamSiteAsset )
			{
				TeamSiteAsset asset1 = (TeamSiteAsset) o1;
				TeamSiteAsset asset2 = (TeamSiteAsset) o2;
				// Sorting is ascending, so earlier creation dates come first. A null creation date
				// throws NullPointerException.
				ret = asset1.getCreationDate().compareTo(asset2.getCreationDate());
			}
			else
			{
				// A null argument fails the instanceof check and then throws NullPointerException
				// from getClass while this message is being built.
				throw new RuntimeException("One or more invalid object types found: object1: " + o1.getClass().getName() + ", object2: " + o2.getClass().getName() + ". This comparator only supports TeamSiteAssets.");
			}
			return ret;
		}
	}
		
} // end TeamSiteAsset{}
