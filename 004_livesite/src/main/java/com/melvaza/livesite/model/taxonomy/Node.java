package com.melvaza.livesite.model.taxonomy;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractNamedModel;
import com.melvaza.livesite.model.Option;
import com.melvaza.livesite.model.Optionable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Taxonomy node that is identified by its id and linked up to a parent and down to children.
 */
public class Node extends AbstractNamedModel
                        implements Optionable
{
    private static final long serialVersionUID = 1L;

    public static final String                                       DISABLED_TEXT = "(Disabled)";

    private String          mParentId  = null;
    private Node            mParent    = null;
    private List            mChildren  = null;
    private NodeType        mType      = null;
    private String          mBranch;
    /**
     * Defaults to the time the node is constructed.
     */
    private Date            mCreationDate = new Date();
    private Date            mLastModifiedDate;
    private String          mLastModifiedUser;
    private Date            mExpirationDate;

    /**
     * Default constructor
     */
    public Node()
    {
        mChildren = new ArrayList();
    }

    /**
     * Nodes of the same class are equal when their ids are equal
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;

        // Needs the exact same class, so a subclass instance never equals a plain Node with the
        // same id.
        if (o != null && o.getClass().equals(this.getClass()))
        {
            Node cat = (Node)o;

            // A null id never matches, so a node with no id is not even equal to itself.
            if ( (this.getId() != null) && (this.getId().equals(cat.getId())) )
            {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Determines if the Node is valid
     * @return A boolean
     */
    public boolean isValid()
    {
        boolean valid = false;

        String name   = getName();
        String branch = getBranch();

        // Both name and branch must hold a non-blank character; whitespace-only values fail.
        if (name != null && !"".equals(name.trim()) && branch != null && !"".equals(branch.trim()))
        {
            valid = true;
        }

        return valid;
    }

    /**
     * @see com.melvaza.livesite.model.Optionable#asOption()
     */
    public Option asOption()
    {
        // Builds the path by walking up to the root and prepending each name. An unnamed node uses
        // its id, so root "A" above a child with id "42" and no name gives "/A/42". The parent
        // chain must end, or this loop never stops.
        String label = "";
        Node cat   = this;
        while (cat != null)
        {
            String id   = cat.getId();
            String name = cat.getName();
            if ((name == null) || ("".equals(name)))
            {
                name = id;
            }
            label = "/" + name + label;
            cat   = cat.getParent();
        }
        // Only this node's expiration counts, not its ancestors'. For example, "/A/42" expired
        // yesterday becomes "/A/42 (Disabled)".
        String suffix = (mExpirationDate != null) && mExpirationDate.before(new Date()) ? " " + DISABLED_TEXT : "";
        label = label + suffix;
        return new Option(label, this.mId);
    }

    /**
     * @param pParentId
     */
    public void setParentId(String pParentId)
    {
        this.mParentId = pParentId;
    }

    /**
     * @return Id of the parent Category
     */
    public String getParentId()
    {
        // If we have a parent, return it's Id (that way it is correct in the event
        // the user has updated the parent)
        // Otherwise return the stored parent id
        return mParent != null ? mParent.getId() : mParentId;
    }

    /**
     * @param parent
     */
    public void setParent(Node parent)
    {
        this.mParent = parent;
    }
    /**
     * @return The parent node
     */
    public Node getParent()
    {
        return mParent;
    }

    /**
     * @return The list of parent nodes
     */
    public List getParents()
    {
        // Inserting at index 0 orders the list root first and direct parent last. This node is not
        // included, and a root gives an empty list.
        List parents = new ArrayList();
        Node rent      = getParent();
        while (rent != null)
        {
            parents.add(0, rent);
            rent    = rent.getParent();
        }
        return parents;
    }

    /**
     * @param children
     */
    public void setChildren(List children)
    {
        // Stored as given. A null list makes getChildren return null, even with recursive set.
        this.mChildren = children;
    }

    /**
     * @return The children of this node
     */
    public List getChildren()
    {
        return getChildren(false);
    }

    /**
     * @param recursive
     * @return The children of this node
     */
    public List getChildren(boolean recursive)
    {
        return getChildren(recursive, -1);
    }

    /**
     * @param recursive
     * @param maxDepth
     * @return The children of this node
     */
    public List getChildren(boolean recursive, int maxDepth)
    {
        // The non-recursive result is the stored list itself, so changes made to it change this
        // node. The recursive result is a new flat list.
        List kids      = mChildren;
        if ((mChildren != null) && (recursive == true))
        {
            kids = walkChildren(mChildren, 1, maxDepth);
        }

        return kids;
    }

    /**
     * walk the children
     */
    protected List walkChildren(List categories) {
        return walkChildren(categories, 1, -1);
    }
    /**
     * Depth-first, pre-order: each node is followed by all of its descendants. Direct children are
     * depth 1, and -1 means no limit. Both maxDepth 1 and maxDepth 0 give only direct children,
     * and maxDepth 2 adds grandchildren.
     */
    private List walkChildren(List categories, int currentDepth, int maxDepth)
    {
        List cats = new ArrayList();


        if (categories != null)
        {
            int count = categories.size();
            Node curr = null;
            List kids  = null;

            for (int i=0; i<count; i++)
            {
                // Every entry must be a Node, or the cast throws.
                curr = (Node)categories.get(i);
                cats.add(curr);
                if ( (maxDepth == -1) || (currentDepth < maxDepth) ) {
                    kids = walkChildren(curr.getChildren(), currentDepth + 1, maxDepth);
                    cats.addAll(kids);
                }
            }
        }
        return cats;
    }

    /**
     * @param type
     */
    public void setType(NodeType type)
    {
        this.mType = type;
    }

    /**
     * @return the node type
     */
    public NodeType getType()
    {
        return mType;
    }

    /**
     * @return the branch
     */
    public String getBranch()
    {
        return mBranch;
    }

    /**
     * @param branch the branch to set
     */
    public void setBranch(String branch)
    {
        this.mBranch = branch;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate()
    {
        return mCreationDate;
    }

    /**
     * @param date the creationDate to set
     */
    public void setCreationDate(Date date)
    {
        mCreationDate = date;
    }

    /**
     * @return the lastModifiedDate
     */
    public Date getLastModifiedDate()
    {
        return mLastModifiedDate;
    }

    /**
     * @param date the lastModifiedDate to set
     */
    public void setLastModifiedDate(Date date)
    {
        mLastModifiedDate = date;
    }

    /**
     * @return the lastModifiedUser
     */
    public String getLastModifiedUser() {
        return mLastModifiedUser;
    }

    /**
     * @param userName the lastModifiedUser to set
     */
    public void setLastModifiedUser(String userName) {
        this.mLastModifiedUser = userName;
    }

    /**
     * @return the expirationDate
     */
    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    /**
     * @param date the expirationDate to set
     */
    public void setExpirationDate(Date date)
    {
        mExpirationDate = date;
    }

    @Override
    public Element toElement()
    {
        return super.toElement();
    }

    @Override
    public Element toElement(String elementName)
    {
        Element element = super.toElement(elementName);
        // The Id attribute is written as empty text when the id is null.
        element.addAttribute("Id", StringUtils.defaultString(mId));
        element.addElement("Branch").setText(StringUtils.defaultString(mBranch));
        element.add(XmlEmittableUtils.toElement("CreationDate" , mCreationDate));
        element.add(XmlEmittableUtils.toElement("LastModifedDate" , mLastModifiedDate));
        // ExpirationDate is written only when set, while the creation and modified dates are
        // always added.
        if (mExpirationDate != null) {
        	element.add(XmlEmittableUtils.toElement("ExpirationDate", mExpirationDate));
        }
        return element;
    }

}
