package com.melvaza.livesite.model.page;

import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.model.property.BaseProperty;

import java.util.List;

import org.dom4j.Element;

public final class ComponentModelBuilder
    {

    private static ComponentModelBuilder instance;
    
    private ComponentModelBuilder()
        {
        }
    
    public static ComponentModelBuilder getInstance()
        {
        if (null == instance)
            {
            return new ComponentModelBuilder();
            }
        else
            return instance;
        }
    
    /**
     * Get a ComponentData from the given list of BaseProperties and ExternalCall
     * @param baseProperties
     * @param externalCall
     * @return the built component data
     */
    public ComponentData getComponentData(List<BaseProperty> baseProperties, ExternalCall externalCall)
        {
        // Properties are appended under the Data root in list order, then the External element
        // last. dom4j refuses to add an element that already has a parent, so each element must be
        // detached.
        ComponentData compData = new ComponentData();
        Element rootNode = compData.getElement();
        
        for (BaseProperty prop : baseProperties)
            {
            rootNode.add(prop.getElement().detach());
            }
        
        if (null != externalCall)
            {
            rootNode.add(externalCall.toElement());
            }
        
        return compData;
        }
    
    /**
     * Get a ComponentProperties from the given list of BaseProperties
     * @param baseProperties
     * @return the built component properties
     */
    public ComponentProperties getComponentProperties(List<BaseProperty> baseProperties)
        {
        // Same as above for a Properties root. An empty list gives an empty root.
        ComponentProperties compProps = new ComponentProperties();
        Element rootNode = compProps.getElement();
        
        for (BaseProperty prop : baseProperties)
            {
            rootNode.add(prop.getElement().detach());
            }
        
        return compProps;
        }
    
    }

// End of File
