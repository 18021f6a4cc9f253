/*
 * Holds metadata for a content asset (branch, relative path, locale, creation, last-modified and
 * optional expiration dates, and last-modified user) and writes it as a dom4j element for XML
 * output. Callers fill it through plain setters and call toElement to serialize it. The nested
 * comparator sorts lists of assets by creation date.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class TeamSiteAsset extends AbstractModel
{
    // ------------------------------------- //
    //                FIELDS                 //
    // ------------------------------------- //

    private static final long serialVersionUID = 1L;

    /**
     * Starts as the JVM default locale; toElement calls toString on it, so a null set through
     * setLocale fails there with a NullPointerException.
     */
    private Locale mLocale = Locale.getDefault();
    /**
     * Null means the asset has no expiration; toElement then leaves out the ExpirationDate child.
     */
    private Date mExpirationDate = null;

    public static final String PROP_BRANCH               = "branch";
    public static final String PROP_CREATION_DATE        = "creationDate";
    public static final String PROP_EXPIRATION_DATE      = "expirationDate";

    private String mBranch;

    private String mRelativePath;

    private Date mCreationDate;

    private Date mLastModifiedDate;

    private String mLastModifiedUser;

    // ------------------------------------- //
    //                METHODS                //
    // ------------------------------------- //

    public TeamSiteAsset()
    {
        // Both fields get the same Date object, so a new asset starts with equal creation and
        // last-modified times, and mutating one through its getter changes the other until a
        // setter replaces it.
        Date now = new Date();
        mCreationDate     = now;
        mLastModifiedDate = now;
    }

    public String getBranch()
    {
        return mBranch;
    }

    public void setBranch(String branch)
    {
        mBranch = branch;
    }

    public String getRelativePath()
    {
        return mRelativePath;
    }

    public void setRelativePath(String areaRelativePath)
    {
        mRelativePath = areaRelativePath;
    }

    public Date getCreationDate()
    {
        return mCreationDate;
    }

    public void setCreationDate(Date date)
    {
        mCreationDate = date;
    }

    public Date getLastModifiedDate()
    {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date date)
    {
        mLastModifiedDate = date;
    }

    public String getLastModifiedUser()
    {
        return mLastModifiedUser;
    }

    public void setLastModifiedUser(String userName)
    {
        mLastModifiedUser = userName;
    }


    public void setExpirationDate(Date expirationDate)
    {
        mExpirationDate = expirationDate;
    }

    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    public Locale getLocale()
    {
        return mLocale;
    }

    public void setLocale(Locale locale)
    {
        this.mLocale = locale;
    }

    public Element toElement()
    {
        return super.toElement();
    }

    public Element toElement(String elementName)
    {
        // On top of the superclass element, adds an Id attribute from the inherited id and Locale,
        // Branch, RelativePath and CreationDate children; StringUtils.defaultString writes null
        // strings as empty text.
        Element element = super.toElement(elementName);
        element.addAttribute("Id", StringUtils.defaultString(mId));
        element.addElement("Locale").setText(mLocale.toString());
        element.addElement("Branch").setText(StringUtils.defaultString(this.mBranch));
        element.addElement("RelativePath").setText(StringUtils.defaultString(this.mRelativePath));
        element.add(XmlEmittableUtils.toElement("CreationDate", this.mCreationDate));
        if (this.mExpirationDate != null)
        {
            element.add(XmlEmittableUtils.toElement("ExpirationDate", this.mExpirationDate));
        }

        return element;
    }

    /**
     * This comparator takes two TeamSiteAssets' and compares them based on creationDate.
     * Assets will be returned in ascending order for sorting.
     */
    public static class CreationDateAscendingComparator implements Comparator {
        /**
         * Orders by Date.compareTo on the creation dates, so an asset created earlier gets a
         * negative result and sorts first; a null creation date on the first asset throws
         * NullPointerException.
         */
        public int compare(Object o1, Object o2) {
            int ret = -1;

            if ((o1 instanceof TeamSiteAsset) && (o2 instanceof TeamSiteAsset)) {
                TeamSiteAsset asset1 = (TeamSiteAsset) o1;
                TeamSiteAsset asset2 = (TeamSiteAsset) o2;

                ret = asset1.getCreationDate().compareTo(asset2.getCreationDate());

            } else {
                // Any argument that is not a TeamSiteAsset ends the sort with this unchecked
                // exception, which names both classes.
                throw new RuntimeException("One or more invalid object types found: object1: " +
                        o1.getClass().getName() + ", object2: " + o2.getClass().getName() +
                        ". This comparator only supports TeamSiteAssets." );
            }

            return ret;
        }
    }

}
