package com.melvaza.livesite.taxonomy.service.model;

import java.io.Serializable;
import java.util.List;

public class Taxonomy implements Serializable
{
    /**
     * Fixed so serialized taxonomies stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1917310127705346053L;

    /**
     * The parser fills this from the local attribute name "lang", so xml:lang="en-US" on the
     * taxonomy element gives "en-US".
     */
    private String mLocale;
    /**
     * Stays null until the taxonomy element has been read; the parser skips traversal-path
     * persistence while it is null.
     */
    private String mId;
    /**
     * Unlike Relation, these lists have no defaults and stay null until set.
     */
    private List mHeaderProperties;
    private List mCategories;
    private List mRelationships;

    /**
     * sets the id of current taxonomy.
     *
     * @param id
     *            String
     */
    public void setId(String id)
    {
        this.mId = id;
    }

    /**
     * returns the id of current taxonomy.
     *
     * @return String
     */
    public String getId()
    {
        return mId;
    }

    /**
     * obtain locale associated with current taxonomy.
     *
     * @return String
     */
    public String getLocale()
    {
        return mLocale;
    }

    /**
     * sets locale for the taxonomy.
     *
     * @param locale
     *            String
     */
    public void setLocale(String locale)
    {
        this.mLocale = locale;
    }

    /**
     * gets header properties of current taxonomy.
     *
     * @return List
     */
    public List getHeaderProperties()
    {
        return mHeaderProperties;
    }

    /**
     * sets header properties for taxonomy.
     *
     * @param headerProperties
     *            List
     */
    public void setHeaderProperties(List headerProperties)
    {
        this.mHeaderProperties = headerProperties;
    }

    /**
     * gets categories which is part of current taxonomy.
     *
     * @return List
     */
    public List getCategories()
    {
        return mCategories;
    }

    /**
     * sets categories for current taxonomy.
     *
     * @param categories
     *            List
     */
    public void setCategories(List categories)
    {
        this.mCategories = categories;
    }

    /**
     * gets relations associated with current taxonomy.
     *
     * @return List
     */
    public List getRelationships()
    {
        return mRelationships;
    }

    /**
     * sets relations for taxonomy.
     *
     * @param relationships
     *            List
     */
    public void setRelationships(List relationships)
    {
        this.mRelationships = relationships;
    }

}
