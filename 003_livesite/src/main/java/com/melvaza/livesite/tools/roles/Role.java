/*
 * Builds a role definition from the root element of an XML file: its id, display name,
 * description, three yes/no flags, a locking model code and the ids of its operation child
 * elements. All parsing happens in the constructor. It throws IllegalArgumentException when the id
 * is missing or empty, or when no operation has a non-empty id, so every constructed Role has
 * both. The getters return the parsed values, and toString lists them for logging.
 */
package com.melvaza.livesite.tools.roles;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This is a value bean defining an operation set to be defined in a role
 */

public class Role {
	/**
	 * Never null or empty once the constructor returns.
	 */
	private String mId;
	
	private String mDisplayName;
	
	private String mDescription;
	
	private boolean mWorkFlowOveride;
	
	private boolean mWorkAreaOverride;
	
	private boolean mLivesiteRole;
	
	private int mLockingModel;

	private Set<String> mOperations= new HashSet<String>();
	
	
	public Role(File f){
		Document doc = Dom4jUtils.newDocument(f);
		Element root = doc.getRootElement();
		mId = root.attributeValue("id");
		
		if(mId==null || mId.length()==0){
			throw new IllegalArgumentException("role id is invalid for " + f.getAbsolutePath());
		}
		
		mDisplayName = root.attributeValue("display-name");
		// An absent or empty display-name falls back to the id, so id "editor" with no
		// display-name gives the display name "editor".
		if(mDisplayName==null || mDisplayName.length()==0){
			mDisplayName = mId;
		}
				
		
		// A missing description becomes the empty string, so getDescription never returns null.
		mDescription = root.attributeValue("description");
		if(mDescription==null){
			mDescription = "";
		}
		
		// Each flag is true only for the value yes in any letter case; an absent attribute, "true"
		// or any other text gives false.
		mWorkFlowOveride = parseBool(root.attributeValue("workflow-permission-override"));
		mWorkAreaOverride = parseBool(root.attributeValue("workarea-permission-override"));
		mLivesiteRole = parseBool(root.attributeValue("livesite-role"));
		mLockingModel = parseLockModel(root.attributeValue("locking-model"));
		
		// Operation elements without an id or with an empty id are skipped, and a repeated id is
		// stored once because the set keeps each value only once.
		Iterator it = doc.getRootElement().elementIterator("operation");
		
		while(it.hasNext()){
			Element op = (Element) it.next();
			String id = op.attributeValue("id");
			if(id!=null && id.length()>0){
				mOperations.add(id);
			}
		}
		if(mOperations.size()==0){
			throw new IllegalArgumentException("no operations defined for role for " + f.getAbsolutePath());
		}
	}
	private boolean parseBool(String val){
		if(val!=null && val.equalsIgnoreCase("yes")){
			return true;
		}
		return false;
	}
	// maps the locking-model attribute to its numeric code, 0 when absent or unknown
	private int parseLockModel(String val){
		if(val!=null){
			if(val.equalsIgnoreCase("OptionalWriteLocking")){
				return 1;
			}
			if(val.equalsIgnoreCase("MandatoryWriteLocking")){
				return 2;
			}
		}
		return 0;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getId() {
		return mId;
	}

	public int getLockingModel() {
		return mLockingModel;
	}

	public boolean isWorkAreaOverride() {
		return mWorkAreaOverride;
	}

	public boolean isWorkFlowOveride() {
		return mWorkFlowOveride;
	}
	public boolean isLivesiteRole() {
		return mLivesiteRole;
	}
	/**
	 * Returns this role's own set, not a copy, so changes made through it alter the role.
	 */
	public Set<String> getOperations() {
		return mOperations;
	}

	@Override
	public String toString(){
		StringBuffer buff = new StringBuffer();
		buff.append("mId [" + mId + "]\n");
		buff.append("mDisplayName [" + mDisplayName + "]\n");
		buff.append("mDescription [" + mDescription + "]\n");
		buff.append("mWorkFlowOveride [" + mWorkFlowOveride + "]\n");
		buff.append("mWorkAreaOverride [" + mWorkAreaOverride + "]\n");
		buff.append("mLockingModel [" + mLockingModel + "]\n");	
		buff.append("mLivesiteRole [" + mLivesiteRole + "]\n");
	
		buff.append("mOperations [\n");
		for(Iterator i=mOperations.iterator();i.hasNext();){
			buff.append(i.next() + "\n");
		}
		buff.append("]\n");
		return buff.toString();
		
	}
	
	
}
