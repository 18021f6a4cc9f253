package com.melvaza.livesite.taxonomy.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parser keys one Relation per uid, holding that uid's parents in subject and its children in
 * object.
 */
public class Relation implements Serializable
{
    private static final long serialVersionUID = 2750626419235208693L;

    private String mName;
    /**
     * Both lists start empty rather than null so an entry first created from one side can take
     * additions on the other side.
     */
    private List mSubject = new ArrayList();
    private List mObject = new ArrayList();

    /**
     * get the name
     *
     * @return the name of this object
     */
    public String getName()
    {
        return mName;
    }

    /**
     * set the name
     *
     * @param name
     *            - the name of the relation
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * get the subject
     *
     * @return the list of subjects
     */
    public List getSubject()
    {
        return mSubject;
    }

    /**
     * set the subject
     *
     * @param subject
     *            the list of subjects
     */
    public void setSubject(List subject)
    {
        this.mSubject = subject;
    }

    /**
     * get the object
     *
     * @return the object of the relation
     */
    public List getObject()
    {
        return mObject;
    }

    /**
     * set the object
     *
     * @param object
     *            the object of the relation
     */
    public void setObject(List object)
    {
        this.mObject = object;
    }

}
