package com.melvaza.livesite.model;

import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.Property;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Element;

/**
 * Serializable contract for a holder of properties. It exposes its XML element, the full, exposed
 * and hidden property lists, and lookup by name. It also gives the siblings after and before a
 * named property, whether that property has dependents, and a clone group suffix.
 */
public interface PropertyParentIfc extends Serializable
{
    public Element getElement();
   
    public List<BaseProperty> getProperties();
    public List<BaseProperty> getExposedProperties();
    public List<BaseProperty> getHiddenProperties();
    public Property getProperty( final String name );
    public BaseProperty getNextSibling( final String name );
    public BaseProperty getPrevSibling( final String name );
    public boolean hasDependentProperties( final String name );
    
    public String getCloneGroupSuffix();
}
