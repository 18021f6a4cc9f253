package com.melvaza.livesite.model.taxonomy;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.model.AbstractNamedModel;
import com.melvaza.livesite.model.Option;
import com.melvaza.livesite.model.Optionable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Node 
    extends AbstractNamedModel
    implements Optionable
    
{
    private static final long   serialVersionUID = 1L;
    
    public static final String DISABLED_TEXT = "(Disabled)";
    
    private String                mParentId = null;
    private Node                  mParent = null;
    private List                  mChildren = null;
    private NodeType              mType = null;
    private String                mBranch;
    /**
     * Defaults to the construction time until set.
     */
    private Date                  mCreationDate = new Date();
    private Date                  mLastModifiedDate;
    private String                mLastModifiedUser;
    private Date                  mExpirationDate;
    
    public Node()
    {
        mChildren = new ArrayList();
    }

    public boolean equals(Object o) 
    {
        boolean equal = false;
        // Equality needs the exact same class and a non-null id. A node with a null id is not
        // equal even to itself.
        if (o != null && o.getClass().equals(this.getClass()))
        {
            Node cat = (Node) o;
            if ((this.getId() != null) && (this.getId().equals(cat.getId())))
            {
                equal = true;
            }
        }
        return equal;
    }
    
    public boolean isValid()
    {
        boolean valid = false;
        
        String name = getName();
        String branch = getBranch();
        
        // Both name and branch must be non-null and not blank after trimming.
        if (((name != null) && !"".equals(name.trim())) && ((branch != null) && !"".equals(branch.trim())))
        {
            valid = true;
        }
        return valid;
    }
    
    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.model.Optionable#asOption()
     */
    public Option asOption()
    {
        // The label is built from the root down. Root "A" with child "B" gives "/A/B" for B. A
        // null or empty name is replaced by the node's id.
        String label = "";
        Node cat = this;
        while (cat != null)
        {
            String id = cat.getId();
            String name = cat.getName();
            if ((name == null) || "".equals(name))
            {
                name = id;
            }
            label = "/" + name + label;
            cat = cat.getParent();
        }
        // Only this node's expiration is checked, not its ancestors'. Any past date marks the
        // label Disabled.
        label = label + ((mExpirationDate != null && mExpirationDate.before(new Date())) ? " " + DISABLED_TEXT : ""); 
        return new Option(label,this.mId);
    }
    
    /**
     * Set the ID of the parent.
     * @param pParentId
     */
    public void setParentId(String pParentId)
    {
        mParentId = pParentId;
    }

    /**
     * Based on the current state of the object return the parent's id.
     * if the parent reference is null then return the parent ID saved.
     * @return
     */
    public String getParentId()
    {
        // A set parent reference takes precedence over the stored parent id.
        return (mParent != null ? mParent.getId() : mParentId);
    }
    
    /**
     * Set the parent category
     * @param pParent
     */
    public void setParent(Node pParent)
    {
        mParent = pParent;
    }
    
    /**
     * @return the parent of this object.
     */
    public Node getParent()
    {
        return mParent;
    }

    /**
     * Walks the path of categories of this node creating a List of
     * each higher level node that this node is a child of. 
     */
    public List getParents()
    {
        List parents = new ArrayList();
        Node rent = this.getParent();
        while (rent != null)
        {
            // Inserting at 0 yields root-first order without this node. A root gets an empty list.
            parents.add(0, rent);
            rent = rent.getParent();
        }
        return parents;
    }
    
    /**
     * Set the children of the node.
     * @param pChildren
     */
    public void setChildren(List pChildren)
    {
        mChildren = pChildren;
    }

    /**
     * Convenience method to get the children.
     * @return this object's children.
     */
    public List getChildren()
    {
        return getChildren(false);
    }

    /**
     * Get the children of this object.  If recursive is true then the child element list will be
     * walked and a list of all children be returned instead of just the first level
     * @param recursive flag to walk child elements and return all decendents.
     * @return
     */
    public List getChildren(boolean recursive)
    {
        return getChildren(recursive, -1);
    }
    
    /**
     * Get the children of this object.  If recursive is true then the child element list will be
     * walked and a list of all children be returned instead of just the first level. The depth parameter
     * specifies the max number of levels that will be obtained. It starts at level 1 for immediate children
     * of this element.  
     * @param recursive flag to walk child elements and return all decendents.
     * @param depth level of children to return of this object.
     * @return
     */
    public List getChildren(boolean recursive, int depth)
    {
        // Non-recursive calls return the held list itself, so changes to it change this node. A
        // null list is returned as null even when recursive.
        List kids = mChildren;
        if (mChildren != null && recursive) 
        {
            kids = walkChildren(mChildren, 1, depth);
        }
        return kids;
    }
    

    /**
     * Walks the path of categories beneath this node creating a List of
     * each lower level node that this node includes as a child. 
     */
    protected List walkChildren(List categories)
    {
        return walkChildren(categories, 1, -1);
    }

    /**
     * Walks the path of categories beneath this node creating a List of
     * each lower level node that this node includes as a child. 
     */
    private List walkChildren(List categories, int currentDepth, int maxDepth)
    {
        List cats = new ArrayList();
        if (categories != null)
        {
            int count = categories.size();
            for (int i = 0; i < count; i++)
            {
                Node curr = (Node) categories.get(i);
                // Pre-order: each node is followed by its descendants. maxDepth -1 means
                // unlimited. A maxDepth of 1 or less gives only immediate children, and 2 adds
                // grandchildren.
                cats.add(curr);
                
                // check if we should proceed
                if (maxDepth == -1 || currentDepth < maxDepth)
                {
                    // add the children of this child if we have not reached the max depth requested
                    List kids = walkChildren(curr.getChildren(), currentDepth + 1, maxDepth);
                    cats.addAll(kids);
                }
            }
        }
        return cats;
    }
    
    
    /**
     * Set the taxonomy type.
     * @param pType the taxonomy type.
     */
    public void setType(NodeType pType)
    {
        mType = pType;
    }

    /**
     * Get the Taxonomy type for this node.
     * @return the mType
     */
    public NodeType getType()
    {
        return this.mType;
    }

    /**
     * @return the branch
     */
    public String getBranch()
    {
        return mBranch;
    }

    /**
     * @param pBranch the branch to set
     */
    public void setBranch(String pBranch)
    {
        mBranch = pBranch;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate()
    {
        return mCreationDate;
    }

    /**
     * @param pCreationDate the creationDate to set
     */
    public void setCreationDate(Date pCreationDate)
    {
        mCreationDate = pCreationDate;
    }

    /**
     * @return the lastModifiedDate
     */
    public Date getLastModifiedDate()
    {
        return mLastModifiedDate;
    }

    /**
     * @param pLastModifiedDate the lastModifiedDate to set
     */
    public void setLastModifiedDate(Date pLastModifiedDate)
    {
        mLastModifiedDate = pLastModifiedDate;
    }

    /**
     * @return the lastModifiedUser
     */
    public String getLastModifiedUser()
    {
        return mLastModifiedUser;
    }

    /**
     * @param pLastModifiedUser the lastModifiedUser to set
     */
    public void setLastModifiedUser(String pLastModifiedUser)
    {
        mLastModifiedUser = pLastModifiedUser;
    }

    /**
     * @return the expirationDate
     */
    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    /**
     * @param pExpirationDate the expirationDate to set
     */
    public void setExpirationDate(Date pExpirationDate)
    {
        mExpirationDate = pExpirationDate;
    }

    public Element toElement()
    {
        return super.toElement();
    }
    
    public Element toElement(String pElementName)
    {
        Element element = super.toElement(pElementName);        
        // A null id is written as an empty attribute.
        element.addAttribute("Id", StringUtils.defaultString(mId));
        element.addElement("Branch").setText(StringUtils.defaultString(mBranch));
        element.add(XmlEmittableUtils.toElement("CreationDate", mCreationDate));
        element.add(XmlEmittableUtils.toElement("LastModifedDate", mLastModifiedDate));
        // ExpirationDate is emitted only when set, unlike the other dates.
        if (mExpirationDate != null)
        {
            element.add(XmlEmittableUtils.toElement("ExpirationDate", mExpirationDate));
        }
        return element;
    }
}
