/*
 * Models a user's profile: identity, contact details, dates, addresses, segments and sites.
 * toElement writes a child element only for fields that are set, except Transient, which is always
 * written. Several getters derive values instead of returning a field: getState reads the first
 * address, getAge compares the date of birth with the current clock, and getNoSegments counts only
 * the default segment as no segment. Collections are returned and replaced as the same references,
 * so callers share them with the profile.
 */
package com.melvaza.livesite.p13n.model;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractModel;
import com.melvaza.livesite.model.content.Site;
import com.melvaza.livesite.model.rule.Segment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class UserProfile extends AbstractModel
{
    // ---------------------------- CONSTANTS-----------------------------
    private static final long serialVersionUID = 1L;
    /**
     * Element name used by the no-argument toElement.
     */
    public static final String ELEMENT = "User";

    /**
     * Gender codes held in mGender; a new profile starts as UNKNOWN.
     */
    public static final char UNKNOWN = 'U';
    public static final char MALE = 'M';
    public static final char FEMALE = 'F';


    // ------------------------------ FIELDS ------------------------------

    private List<Address> mAddresses = new ArrayList<Address>();
    /**
     * Set at construction, so a new profile carries its creation time until overwritten.
     */
    private Date mCreationDate = new Date();
    private Date mDateOfBirth;
    private Date mDeletionDate;
    private String mEmail;
    private Date mExpirationDate;
    private String mFirstName;
    private char mGender = UNKNOWN;
    private Date mLastLoginDate;
    private Date mLastModifiedDate;
    private String mLastModifiedUser;
    private String mLastName;
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    private String mPassword;
    /**
     * A TreeSet with no comparator, so Segment must be Comparable and the set's order decides
     * which segment getSegmentName returns.
     */
    private SortedSet<Segment> mSegments = new TreeSet<Segment>();
    private List<Site> mSites = new ArrayList<Site>();
    /**
     * Always written to XML, as true or false.
     */
    private boolean mTransient;
    private String mUserName;

    // ------------------------ INTERFACE METHODS ------------------------


    // --------------------- Interface XmlEmittable ---------------------

    @Override
    public Element toElement()
    {
        return toElement(ELEMENT);
    }

    @Override
    public Element toElement(String elementName)
    {
        Element userProfile = super.toElement(elementName);
        // Id, Gender and the name parts appear only when a user name is set; the user name also
        // fills Id, so a non-empty name appears in both Id and UserName.
        if (null != mUserName)
        {
            userProfile.addElement("Id").addText(mUserName);
            // Any code other than F or U is written as M, so an unexpected value such as 'X'
            // becomes "M".
            userProfile.addElement("Gender").addText(FEMALE == mGender ? "F" : (UNKNOWN == mGender ? "U" : "M"));
            if (null != mFirstName)
            {
                userProfile.addElement("FirstName").addText(mFirstName);
            }
            if (null != mLastName)
            {
                userProfile.addElement("LastName").addText(mLastName);
            }
        }
        if (StringUtils.isNotEmpty(mEmail))
        {
            // Written as CDATA, so markup characters in the address stay unescaped.
            userProfile.addElement("Email").addCDATA(mEmail);
        }

        if (null != mDateOfBirth)
        {
            userProfile.add(XmlEmittableUtils.toElement("DateOfBirth", mDateOfBirth));
        }
        // The collection setters accept null, so each collection is checked before being written.
        if (null != mAddresses)
        {
            userProfile.add(XmlEmittableUtils.toElement("Addresses", mAddresses.iterator()));
        }
        if (null != mCreationDate)
        {
            userProfile.add(XmlEmittableUtils.toElement("CreationDate", mCreationDate));
        }
        if (null != mDeletionDate)
        {
            userProfile.add(XmlEmittableUtils.toElement("DeletionDate", mDeletionDate));
        }
        if (null != mExpirationDate)
        {
            userProfile.add(XmlEmittableUtils.toElement("ExpirationDate", mExpirationDate));
        }
        if (null != mLastLoginDate)
        {
            userProfile.add(XmlEmittableUtils.toElement("LastLoginDate", mLastLoginDate));
        }
        if (StringUtils.isNotEmpty(mLastModifiedUser))
        {
            userProfile.addElement("LastModifiedUser").addCDATA(mLastModifiedUser);
        }
        if (null != mLastModifiedDate)
        {
            userProfile.add(XmlEmittableUtils.toElement("LastModifiedDate", mLastModifiedDate));
        }
        if (null != mSegments)
        {
            userProfile.add(XmlEmittableUtils.toElement("Segments", mSegments.iterator()));
        }
        if (null != mSites)
        {
            userProfile.add(XmlEmittableUtils.toElement("Sites", mSites.iterator()));
        }
        userProfile.addElement("Transient").addText(Boolean.toString(mTransient));
        if (StringUtils.isNotEmpty(mUserName))
        {
            userProfile.addElement("UserName").addText(mUserName);
        }

        return userProfile;
    }

    // --------------------- GETTER / SETTER METHODS ---------------------

    public List<Address> getAddresses()
    {
        return mAddresses;
    }

    public String getState()
    {
        // Returns an empty string with no addresses; otherwise the first address's state, which
        // can itself be null.
        String s = "";
        if (!mAddresses.isEmpty())
        {
            Address addr = mAddresses.get(0);
            s = addr.getState();
        }
        return s;
    }

    public Date getCreationDate()
    {
        return mCreationDate;
    }

    public Date getDateOfBirth()
    {
        return mDateOfBirth;
    }

    public int getAge()
    {
        // Returns 0 without a date of birth, after logging a warning.
        int age = 0;

        // get DOB
        if (mDateOfBirth == null)
        {
            mLogger.warn("DOB not set for: " + getFullName());
            return age;
        }

        Calendar birth = Calendar.getInstance();
        birth.setTime(mDateOfBirth);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Year difference first; for example, born 15 June 1990 and now 10 March 2024 gives 34.
        age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // if we haven't had a birthday so far this year
        birth.add(Calendar.YEAR, age);
        // Moving birth forward 34 years gives 15 June 2024, which is still ahead, so age becomes
        // 33; on 20 June it stays 34. Full instants are compared, so on the birthday itself the
        // time part of the date of birth matters, and a 29 February birth rolls to 28 February in
        // other years.
        if (now.before(birth))
        {
            // need to decrement age by 1
            age--;
        }

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("age: " + age);
        }

        return age;
    }

    public Date getDeletionDate()
    {
        return mDeletionDate;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getFullName()
    {
        // Always includes the space, so with both names null the result is a single space.
        return (null == mFirstName ? "" : mFirstName)
                + " "
                + (null == mLastName ? "" : mLastName);
    }

    public char getGender()
    {
        return mGender;
    }

    public Date getLastLoginDate()
    {
        return mLastLoginDate;
    }

    public Date getLastModifiedDate()
    {
        return mLastModifiedDate;
    }

    public String getLastModifiedUser()
    {
        return mLastModifiedUser;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public Log getLogger()
    {
        return mLogger;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public SortedSet<Segment> getSegments()
    {
        return mSegments;
    }

    public List<String> getSegmentNames()
    {
        // Names follow the set's sort order.
        List<String> s = new LinkedList<String>();
        for (Segment segment : mSegments)
        {
            s.add(segment.getName());
        }
        return s;
    }

    public String getSegmentName()
    {
        // first() throws NoSuchElementException when the set is empty.
        return mSegments.first().getName();
    }

    public boolean getNoSegments()
    {
        // this is the case when no segment is set
        boolean noSegments = mSegments.isEmpty();
        // Exactly one segment counts as none only if it matches the default by id; two segments
        // give false even if one is the default.
        if (mSegments.size() == 1)
        {
            Segment segment = mSegments.first();
            // this is the case when the default segment is set
            noSegments = segment.getId().equals(Segment.DEFAULT.getId());
        }
        return noSegments;
    }

    public List<Site> getSites()
    {
        return mSites;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public boolean isTransient()
    {
        return mTransient;
    }

    public void setAddresses(List<Address> addresses)
    {
        // Stores the given list itself; a null list would make getState throw.
        mAddresses = addresses;
    }

    public void setCreationDate(Date pCreationDate)
    {
        mCreationDate = pCreationDate;
    }

    public void setDateOfBirth(Date dateOfBirth)
    {
        mDateOfBirth = dateOfBirth;
    }

    public void setDeletionDate(Date deletionDate)
    {
        mDeletionDate = deletionDate;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    public void setExpirationDate(Date expirationDate)
    {
        mExpirationDate = expirationDate;
    }

    public void setFirstName(String firstName)
    {
        mFirstName = firstName;
    }

    public void setGender(char gender)
    {
        mGender = gender;
    }

    public void setLastLoginDate(Date lastLoginDate)
    {
        mLastLoginDate = lastLoginDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate)
    {
        mLastModifiedDate = lastModifiedDate;
    }

    public void setLastModifiedUser(String lastModifiedUser)
    {
        mLastModifiedUser = lastModifiedUser;
    }

    public void setLastName(String lastName)
    {
        mLastName = lastName;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public void setSegments(SortedSet<Segment> segments)
    {
        // The supplied set brings its own ordering, which getSegmentName and getNoSegments then
        // use.
        mSegments = segments;
    }

    public void setSites(List<Site> sites)
    {
        mSites = sites;
    }

    public void setTransient(boolean isTransient)
    {
        mTransient = isTransient;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

}
