/*
 * Holds a property's name, type and value as three independent strings; nothing here checks the
 * value against the type.
 */
package com.melvaza.livesite.taxonomy.service.model;

import java.io.Serializable;

/**
 * A &lt;property name="..." type="..."&gt;value&lt;/property&gt; of a taxonomy header or a
 * category.
 */
public class Property implements Serializable
{
    /**
     * A fixed id keeps serialized forms readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String mName;
    private String mType;
    private String mValue;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        this.mType = type;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String value)
    {
        this.mValue = value;
    }

}
