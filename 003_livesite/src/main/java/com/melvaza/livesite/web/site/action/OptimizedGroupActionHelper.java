package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.model.page.ComponentData;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.property.BaseProperty;
import com.melvaza.livesite.model.property.OptimizedGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides helper methods for working with the Optimized Group Property.
 */
public final class OptimizedGroupActionHelper
{
    /** Utility class: hide the constructor. */
    private OptimizedGroupActionHelper() {}

    /** Use this to log messages. */
    protected static final Log LOGGER = LogFactory.getLog(OptimizedGroupActionHelper.class);

    /**
     * Check the properties in the supplied list of PageComponent objects and
     * replace any Optimized Groups with their constituent group member
     * properties.
     *
     * @param components list of PageComponent objects.
     */
    public static void replaceOptimizerGroup(final List<PageComponent> components)
    {
        // Each component is changed in place; the list itself is not modified.
        Iterator<PageComponent> iter = components.iterator();
        while (iter.hasNext())
        {
            final PageComponent component = iter.next();
            replaceOptimizedGroup(component);
        }
    }

    /**
     * Check the properties in a component and replace any Optimized Groups
     * with their constituent group member properties.
     *
     * @param component the component to be checked.
     */
    public static void replaceOptimizedGroup(final PageComponent component)
    {
        // The guard avoids building the message, which calls the component's toString, when debug
        // is off.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("replaceOptimizedGroup: checking for Optimized group in "
                    + component);
        }
        final ComponentData data = component.getData();
        final List<BaseProperty> properties = data.getProperties();

        // Presized to the property count, which is the final size when no group is found.
        final List<BaseProperty> replacements =
                new ArrayList<BaseProperty>(properties.size());
        boolean replaced = false;
        
        final Iterator iter = properties.iterator();
        while (iter.hasNext()) {
            final BaseProperty prop = (BaseProperty) iter.next();
            // Group members take the group's position, so order is kept: [A, G{B, C}, D] becomes
            // [A, B, C, D].
            if (prop instanceof OptimizedGroup) {
                replacements.addAll(flattenGroup((OptimizedGroup) prop));
                replaced = true;
            }
            else {
                replacements.add(prop);
            }
        }
        // Data is replaced only when a group was found, so components without groups keep their
        // original ComponentData object.
        if (replaced)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("replaceOptimizedGroup: replacing with flattened"
                        + " properties in " + component);
            }
            // The original data is wrapped rather than edited, and the wrapper is given the
            // flattened list.
            final DataWrapper dataWrapper = new DataWrapper(data);
            dataWrapper.setProperties(replacements);
            component.setData(dataWrapper);
        }
    }

    /**
     * Flatten an optimized group in a component, to expose the child properties
     * within the group to direct editing.
     *
     * @param group the Optimized Group whose properties are to be exposed.
     * @return the properties of the group.
     */
    private static List<BaseProperty> flattenGroup(OptimizedGroup group)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("flattenGroup: flattening Optimized group in " + group);
        }
        final List<BaseProperty> replacements = new ArrayList<BaseProperty>();
        // Only one level is flattened: a group nested inside a group is added as a single
        // property.
        Iterator<BaseProperty> iter = group.getProperties().iterator();
        while (iter.hasNext())
        {
            final BaseProperty prop = iter.next();
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("flattenGroup: adding property " + prop);
            }
            replacements.add(prop);
        }
        return replacements;
    }
}
