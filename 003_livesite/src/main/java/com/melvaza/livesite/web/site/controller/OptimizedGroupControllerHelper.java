package com.melvaza.livesite.web.site.controller;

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
 * Helper class that flattens OptimizedGroup properties in component data
 * for the controllers.
 */
public final class OptimizedGroupControllerHelper {

    /**
     * This class holds static helpers only and is never instantiated.
     */
    private OptimizedGroupControllerHelper() {
        // do nothing.
    }

    protected static final Log LOGGER =
        LogFactory.getLog(OptimizedGroupControllerHelper.class);

    /**
     * If any component data has an OptimizedGroup, 
     * replace it with the individual properties in the group.
     * @param components list of PageComponent objects
     */
    public static void replaceOptimizerGroup(List<PageComponent> components) {
        // Each component's data is replaced in place. The list itself is neither reordered nor
        // resized.
        Iterator<PageComponent> iter = components.iterator();
        while (iter.hasNext()) {
            replaceOptimizedGroup(iter.next());
        }
    }


    /**
     * If the ComponentData contains an OptimizedGroup, replace it with the
     * individual properties in the group.
     * @param component component whose data is checked
     */
    public static void replaceOptimizedGroup(PageComponent component) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("replaceOptimizedGroup: checking for Optimized group in "
                     + component);
        }
        ComponentData data = component.getData();
        List<BaseProperty> properties = data.getProperties();
        // The initial capacity fits the case with no groups. Each flattened group can make the
        // list grow.
        List<BaseProperty> replacements = new ArrayList<BaseProperty>(properties.size());
        boolean replaced = false;
        Iterator iter = properties.iterator();
        while (iter.hasNext()) {
            BaseProperty prop = (BaseProperty) iter.next();
            if ((Object) prop instanceof OptimizedGroup) {
                // Group members take the group's place in order. For example, [a, G(b, c), d]
                // becomes [a, b, c, d].
                replacements.addAll(flattenGroup((OptimizedGroup) (Object) prop));
                replaced = true;
            }
            else {
                replacements.add(prop);
            }
        }
        // Data is replaced only when a group was found, so components without groups keep their
        // original data object.
        if (replaced) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("replaceOptimizedGroup: replacing with flattened properties in "
                         + component);
            }
            DataWrapper dataWrapper = new DataWrapper(data);
            dataWrapper.setProperties(replacements);
            component.setData(dataWrapper);
        }
    }

    /**
     * @param group OptimizedGroup containing individual properties
     * @return list of BaseProperty objects
     */
    private static List<BaseProperty> flattenGroup(OptimizedGroup group) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("flattenGroup: flattening Optimized group in " + group);
        }
        // Members are copied in order, one level deep. A group nested inside a group is added
        // as-is.
        List<BaseProperty> replacements = new ArrayList<BaseProperty>();
        Iterator<BaseProperty> iter = group.getProperties().iterator();
        while (iter.hasNext()) {
            BaseProperty prop = iter.next();
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("flattenGroup: adding property " + prop);
            replacements.add(prop);
        }
        return replacements;
    }
}
