/*
 * Holds one taxonomy category as a serializable bean: its UID, its label and the label's locale, a
 * list of properties, hierarchy paths, child nodes, and child and parent counts. All members
 * except getProperty only store and return values. getProperty filters the property list by name.
 */
package com.melvaza.livesite.taxonomy.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Taxonomy Category.
 */
public class Category implements Serializable
{
    /**
     * This fixed serialization version must stay the same for previously serialized Category
     * objects to deserialize; changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2172732587369288347L;
    private String mUID;
    private String mLabel;
    private String mLabelLocale;
    /**
     * Expected to hold Property objects, because getProperty casts every element to Property; any
     * other element type there causes ClassCastException.
     */
    private List mCategoryProperties;
    private List mHierarchyPaths;
    private int mChildCount;
    private List mChildNodes;
    private int mParentCount;

    public String getUID()
    {
        return mUID;
    }

    public void setUID(String uid)
    {
        this.mUID = uid;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        this.mLabel = label;
    }

    public String getLabelLocale()
    {
        return mLabelLocale;
    }

    public void setLabelLocale(String labelLocale)
    {
        this.mLabelLocale = labelLocale;
    }

    public List getCategoryProperties()
    {
        return mCategoryProperties;
    }

    public void setCategoryProperties(List categoryProperties)
    {
        this.mCategoryProperties = categoryProperties;
    }

    public List getHierarchyPaths()
    {
        return mHierarchyPaths;
    }

    public void setHierarchyPaths(List hierarchyPaths)
    {
        this.mHierarchyPaths = hierarchyPaths;
    }

    public List getChildNodes()
    {
        return mChildNodes;
    }

    public void setChildNodes(List childNodes)
    {
        this.mChildNodes = childNodes;
    }

    public int getChildCount()
    {
        return mChildCount;
    }

    public void setChildCount(int childCount)
    {
        this.mChildCount = childCount;
    }

    public int getParentCount()
    {
        return mParentCount;
    }

    public void setParentCount(int parentCount)
    {
        this.mParentCount = parentCount;
    }

    /**
     * Walks the property list in order and copies every Property whose name equals the argument
     * into a new list. Duplicate names are all kept, so two properties named description both come
     * back. When nothing matches, the result is empty rather than null. Properties with a null
     * name never match. An unset property list throws NullPointerException. A null argument also
     * throws, once the list has an element.
     */
    public List getProperty(String name)
    {
        List propertyList = new ArrayList();
        List properties = getCategoryProperties();
        for (Iterator iterator = properties.iterator(); iterator.hasNext();)
        {
            Property property = (Property) iterator.next();
            if (name.equals(property.getName()))
            {
                propertyList.add(property);
            }
        }
        return propertyList;

    }

}
