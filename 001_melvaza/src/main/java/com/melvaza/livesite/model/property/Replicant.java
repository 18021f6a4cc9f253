package com.melvaza.livesite.model.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents an instance of a Property within a replication.
 */
public class Replicant implements Serializable, Comparable {
	private static final long serialVersionUID = 1L;  
    public static final String DISABLE_REPLICATION = "disableReplication";
    
    /**
     * The position field below is set only from a string through Integer.parseInt, so a null or
     * non-numeric order throws NumberFormatException.
     */
    private String mId;
    private String mFieldId;
    private int mPosition;
    private String mCloneGroupID;
    private String mGroupID;
    
    private BaseProperty mSource;
    /**
     * Kept unsorted by addChild and ordered only when getChildren runs.
     */
    private List mChildren = new ArrayList();
    
    /**
     * Get the replication groupID to which this replicant belongs
     * 
     * @returns the value of the property's GroupID attribute
     */
    public String getGroupID() { return mGroupID; }

    /**
     * Sets the GroupID of this replication.  This identifies the collection of
     * replications and is the name of the group.
     * 
     * @param groupID value to be assigned to the parent property's GroupID attribute
     */
    public void setGroupID(String groupID) {
    	mGroupID = groupID;
    }

    /**
     * Get the unique id for this replicant.
     * 
     * @returns the value of the property's ID attribute
     */
    public String getId() { return mId; }

    /**
     * Set the unique id for this replicant.
     * 
     * @param id value to be assigned to the property's ID attribute
     */
    public void setId(String id) { mId = id; }
    
    /**
     * Get the FieldID of the replicant tied to this replication.
     * 
     * @returns value of this property's FieldID attribute
     */
    public String getFieldId() { return mFieldId; }

    /**
     * Set the FieldID of the replicant tied to this replication.
     * 
     * @param fieldId value to be assigned to the property's FieldID attribute
     */
    public void setFieldId(String fieldId) { mFieldId = fieldId; }

    /**
     * Get this replicant's order in replication.
     * 
     * @returns the value of this property's Order attribute (as an int)
     */
    public int getPosition() { return mPosition; }

    /**
     * Set this replicant's order in replication.
     * 
     * @param order value to be assigned to the property's Order attribute
     */
    public void setPosition(String order) { mPosition = Integer.parseInt(order); }

    /**
     * Get the clone Group ID from this replicant.
     * 
     * @returns value of this property's SourceID attribute
     */
    public String getCloneGroupID() { return mCloneGroupID; }

    /**
     * Set the clone Group ID of this replicant.
     * 
     * @param cloneGroupID value to be assigned to the property's SourceID attribute
     */
    public void setCloneGroupID(String cloneGroupID) { mCloneGroupID = cloneGroupID; }

    /** 
     * Public accessor to the cloned source object.
     *
     * @return property that this object was cloned from. 
     */
    public BaseProperty getSource() { return mSource; }

    /** 
     * Public accessor to the cloned source object.
     *
     * @param source property that this object was cloned from.
     */
    public void setSource(BaseProperty source) { mSource = source; }

    /**
     * Returns the child replicants of this replicant, sorted by position.
     *
     * @return the sorted list of child replicants.
     */
    public List getChildren() { 
    	// Sorts the live backing list in place, so every call, including toString, reorders the
    	// children and the caller receives that same list rather than a copy.
    	Collections.sort(mChildren);
    	return mChildren; 
    }

	/**
	 * Appends without checking for duplicates or position, so order is only established later by
	 * getChildren.
	 */
	public void addChild(Replicant child) { mChildren.add(child); }
	
    /**
     * Replicant are comparable by their position.
     *
     * @param o the other object to compare to.
     * @returns the difference between the position of this object and the
     *     object passed in.  (this.mPosition - that.mPosition).
     */
	public int compareTo(Object o) {
		// Orders ascending by position, so lower positions sort first; a non-Replicant argument
		// fails with ClassCastException.
		Replicant that = (Replicant)o;
		return mPosition - that.mPosition;
	}

    /**
     * Summarize the replicant object for logging purposes.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        
        buff.append("mId[" + mId  + "]\n");
        buff.append("mFieldId[" + mFieldId + "]\n");
        buff.append("mSourceID[" + mCloneGroupID + "]\n");
        buff.append("mGroupID[" + mGroupID + "]\n");
        buff.append("mOrder[" + mPosition + "]\n");
        buff.append("mSource[" + (mSource != null) + "]\n");
		if (mSource != null)
			buff.append("isConstant[" + mSource.isConstant() + "]\n");
        buff.append("mChildren[\n");
        // Goes through getChildren, so logging sorts mChildren in place, and each child prints its
        // own children in turn.
        Iterator i = getChildren().iterator();
        while (i.hasNext())
            buff.append("\n[" + i.next() + "]\n");
        
        buff.append("]\n");
            
        return buff.toString();
    }

}
