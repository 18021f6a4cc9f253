/*
 * A Replicant is a serializable tree node that carries an id, a field id, group and clone-group
 * ids, a numeric position and an optional source property. It also holds child replicants, added
 * through addChild. compareTo orders replicants by position, and getChildren uses it to sort the
 * children in place before returning them. toString walks the tree recursively through
 * getChildren, so printing a replicant also reorders every child list it visits.
 */
package com.melvaza.livesite.model.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p/> Replicants are the building blocks of a replicatable property.
 */
public class Replicant implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    public static final String DISABLE_REPLICATION = "disableReplication";

    private String mId;
    private String mFieldId;
    private String mCloneGroupID;
    private String mGroupID;
    /**
     * Parsed from the string given to setPosition; compareTo orders by it, lowest first.
     */
    private int mPosition;
    private BaseProperty mSource;
    /**
     * Kept in insertion order until getChildren sorts it.
     */
    private List mChildren = new ArrayList();

    public String getGroupID() {
        return mGroupID;
    }

    public void setGroupID(String groupID) {
        mGroupID = groupID;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFieldId() {
        return mFieldId;
    }

    public void setFieldId(String fieldId) {
        mFieldId = fieldId;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Throws NumberFormatException when order is null or not a whole number: "3" stores 3, but
     * "3.0" fails.
     */
    public void setPosition(String order) {
        mPosition = Integer.parseInt(order);
    }

    public String getCloneGroupID() {
        return mCloneGroupID;
    }

    public void setCloneGroupID(String cloneGroupID) {
        mCloneGroupID = cloneGroupID;
    }

    public BaseProperty getSource() {
        return mSource;
    }

    public void setSource(BaseProperty source) {
        mSource = source;
    }

    /**
     * @return the children, sorted by position
     */
    public List getChildren() {
        // Sorts the stored list in place, and the returned list is that same list.
        Collections.sort(this.mChildren);
        return this.mChildren;
    }

    /**
     * Add a child - in replication this will be a replicant.
     *
     * @param c Replicant to be added
     */
    public void addChild(Replicant c) {
        this.mChildren.add(c);
    }

    public int compareTo(Object o) {
        Replicant that = (Replicant) o;
        // Ascending by position: positions 2 and 5 give -3, so the first sorts before the second.
        return this.mPosition - that.mPosition;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("mId[" + mId + "]\n");
        buff.append("mFieldId[" + mFieldId + "]\n");

        buff.append("mSourceID[" + mCloneGroupID + "]\n");
        buff.append("mGroupID[" + mGroupID + "]\n");
        buff.append("mOrder[" + mPosition + "]\n");
        buff.append("mSource[" + (mSource != null) + "]\n");
        if (mSource != null) {
            buff.append("isConstant[" + mSource.isConstant() + "]\n");
        }
        buff.append("mChildren[\n");
        // Each child prints through its own toString, so the whole subtree is dumped and each
        // level is sorted.
        Iterator i = getChildren().iterator();
        while (i.hasNext()) {
            buff.append("\n[" + i.next() + "]\n");
        }
        buff.append("]\n");
        return buff.toString();
    }
}
