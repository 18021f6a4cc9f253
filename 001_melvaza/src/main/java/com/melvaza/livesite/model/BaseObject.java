package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>The base abstract class to subclass to keep track of base ID, version, vPath, etc.</p>
 *
 * <p>The fields are being populated for the purpose of isolating this data where widely
 * used for basic services like display name, description, vPath, etc.</p>
 *
 * <p>This also offers a reference to the site this object is related to via the
 * mSiteVPath attribute (sometimes set via {@link #setSiteVPath(String)}.</p>
 */
public abstract class BaseObject
	implements StringIDObject, Serializable, XmlEmittable, XmlParseable
{

	// persistence
	static final long serialVersionUID = 3524556696547984409L;

	/** The object ID. */
	protected String mID = "0";

	/** Name of the object. */
	protected String mName = "";

	/**
	 * vPath for this object.
	 * Relative to site root and may or may not itself be a real vPath.
	 * e.g. <code>www.mysite.example/content/library/products</code>.
	 */
	protected String mVPath = "";

	/**
	 * If present, vPath of the containing site for this object.
	 * e.g. <code>www.mysite.example</code>.
	 */
	protected String mSiteVPath = "";

	/** The object version. */
	protected long mVersion = MISSING_VERSION;

	/**
	 * The owner of this object. 
	 * 
	 * default type is String although some of the classes may have this
	 * mOwner as an object of their type.
	 * E.g. {@link Page#getOwner()}
	 */
	// TODO: change this to a User object
	protected String mOwner = "";

	/** The object description. */
	protected String mDescription = "";

	/**
	 * Named after the concrete subclass; not static, so each instance holds its own reference.
	 */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Missing mVersion value; 0 indicates no version.
	 */
	public static final long MISSING_VERSION = 0;	
	
	public BaseObject() {
	}

	public BaseObject(final String name) {
		mName = name;
	}

	public BaseObject(final String id, final String name) {
		// Assigns the id directly, bypassing the null-to-"0" mapping in setId, so a null id stays
		// null here.
		mID = id;
		mName = name;
	}	
	
	/**
	 * Copy constructor.
	 *
	 * @param object the object to copy.
	 */
	public BaseObject(BaseObject object) {

		// Copies every field except mOwner, which keeps its empty default in the copy.
		mID = object.mID;
	    mName = object.mName;
	    mDescription = object.mDescription;
	    mVersion = object.mVersion;
	    mVPath = object.mVPath;
	    mSiteVPath = object.mSiteVPath;
	}

	public String getID() {
		// Delegates to getId so that subclass overrides of getId also apply to getID.
		return(getId());
	}

	public void setID(String p_objId) {
		// Delegates to setId, so a null id also becomes "0" here.
		setId(p_objId);
	}

	@Override
	public String getId() {
		return(mID);
	}

	@Override
	public void setId(String p_objId) {
		// A null id becomes "0", the same as the default, so this setter never stores null.
		mID = (null == p_objId) ? "0" : p_objId;
	}

	public String getName() {
		return(mName);
	}

	public void setName(String p_name) {
		mName = p_name;
	}

	public String getDescription() {
		return(mDescription);
	}

	public void setDescription(String p_descr) {
		mDescription = p_descr;
	}

	public long getVersion() {
		return(mVersion);
	}
	public void setVersion(long p_version) {
		mVersion = p_version;
	}

	public String getVPath() {
		return(mVPath);
	}
	public void setVPath(String p_vPath) {
		mVPath = p_vPath;
	}

	public String getSiteVPath() {
		return(mSiteVPath);
	}

	/**
	 * Set the location where this object lives in terms of the site it is in.
	 * <p>
	 * Beware: assumes non-null. Always make sure callers test for null and
	 * call this method with an empty string or default value rather than null.
	 * </p>
	 * 
	 * @param p_siteVPath
	 */	
	public void setSiteVPath(String p_siteVPath) {
		// Stored as given; unlike setId, a null value is not replaced.
		mSiteVPath = p_siteVPath;
	}

	public String getOwner() {
		return(mOwner);
	}
	public void setOwner(String p_owner) {
		mOwner = p_owner;
	}

	/**
	 * Prepare this object for display.
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append("ID = [")
			.append(mID)
			.append("]\n");
		buff.append("mName = [")
			.append(mName)
			.append("]\n");
		buff.append("mDescription = [")
			.append(mDescription)
			.append("]\n");
		buff.append("mVPath = [")
			.append(mVPath)
			.append("]\n");
		buff.append("mSiteVPath = [")
			.append(mSiteVPath)
			.append("]\n");
		buff.append("mVersion = [")
			.append(mVersion)
			.append("]\n");

		return(buff.toString());
	}
}
