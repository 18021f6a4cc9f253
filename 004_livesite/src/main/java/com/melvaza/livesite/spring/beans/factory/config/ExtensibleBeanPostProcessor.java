package com.melvaza.livesite.spring.beans.factory.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Post processor that merges bean property values from child bean definitions residing in the same
 * bean factory. This allows for a context to exist containing base definitions that can be extended
 * by child definitions specifying a unique namespace prefix combined with the original bean id. Child
 * bean definitions are removed after merging with base definitions. The following instructions should
 * be used to apply property merging to this bean definition:
 *
 * 1. Pick a base id that you want to create a child bean definition for. In this
 *    example the id underlying_bean is used.
 * 2. Extend the base bean definition with a new definition with namespace prefix
 *    appended to the front of the bean id. In this example I use livelink. + underlying_bean
 * 3. Re-define any property that needs to be different.
 * 4. Define parent attribute on the child using the original unprefixed id:
 *     <base default-lazy-init="true">
 *     <bean id="another_bean" ...></bean>
 *     <bean id="underlying_bean">
 *         <property name="p1" value="value1"></property>
 *     </bean>
 *     <bean id="livelink.underlying_bean" parent="underlying_bean">
 *         <property name="p1" ref="another_bean"></property>
 *     </bean>
 *     </base>
 * 5. Ensure that the <code>livelink</code> namespace is included in the post processor
 *    bean definition, by adding a namespace element, like the following:
 *     <property name="namespaces">
 *         <collection>
 *             <ref id="livelink"></ref>
 *         </collection>
 *     </property>
 *
 * You can add as many namespaces as you want to the collection of namespaces. When attempting to
 * locate the replacement bean in the factory, the code checks the namespaces in the order they appear
 * in the collection.
 */
public class ExtensibleBeanPostProcessor implements BeanFactoryPostProcessor,
                                                      BeanNameAware, BeanFactoryAware {

    // logger instance
    protected final Log mLogger = LogFactory.getLog(getClass());

    // keep track of the bean name for this post processor
    private String mBeanName;

    // keep track of the bean factory for this post processor
    private BeanFactory mBeanFactory;

    // list of namespaces to process during merging of bean properties
    private List mNamespaces = new ArrayList(5);

    // set of ids that will be excluded for processing
    private Set mExcludedIds = new HashSet();

    /**
     * Performs post processing on the incoming bean factory. Merges property values
     * from beans to which they have a namespace id with the bean id. Removes beans
     * that have namespace ids.
     * Warning: If the namespace id matches part of the original bean id, then
     * this will create a problem. For example if the namespace is ot, and the bean
     * id is otherBean, the bean definition otherBean will be merged and removed from
     * the factory. Changing namespace to ando will resolve this problem.
     * @param factory The bean factory that contains bean definitions to be post processed.
     * @throws BeansException If an error occurs with retrieving bean definitions/property values
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {

        // retrieve list of bean definition names
        String [] beanNames = factory.getBeanDefinitionNames();

        // process beans to determine if any of the listed namespace ids exist
        // in the factory
        for (int i=0; i<beanNames.length; i++) {

            // don't process this bean
            if (beanNames[i].equals(mBeanName) && factory.equals(mBeanFactory)) continue;

            // skip excluded beans
            if (mExcludedIds.contains(beanNames[i])) {

                if (mLogger.isDebugEnabled()) {

                    mLogger.debug("postProcessBeanFactory: bean id: " + beanNames[i] +
                                    " is in exclusion set, skipping namespace lookup.");
                }

                // Exclusion is checked against the base id only, so an excluded base keeps any
                // namespaced child definitions registered and unmerged.
                continue;
            }

            // get the possible bean ids to process
            List namespaceIds = getIdsForNamespaces(beanNames[i], factory);

            // check to see if any ids match namespace bean
            if (namespaceIds == null || namespaceIds.size() <= 0) continue;

            // retrieve the base bean definition
            BeanDefinition parent = null;

            try {

                // A missing definition leaves parent null, and the warning branch below skips
                // merging for this id.
                parent = factory.getBeanDefinition(beanNames[i]);
            }
            catch (NoSuchBeanDefinitionException e) {

                // can't merge custom bean definitions because we could not find the parent
                mLogger.warn("postProcessBeanFactory: found custom bean definition: "
                             + beanNames[i] + ", no parent was found for this namespaced id.");
            }

            // check to make sure the parent exists
            if (parent == null) {

                mLogger.warn("postProcessBeanFactory: found custom bean definition: " + beanNames[i] +
                             ", no parent was found for this namespaced id.");
            }
            else {

                // process all namespaced bean ids contained in the namespaceIds list
                for (Iterator j=namespaceIds.iterator(); j.hasNext(); ) {

                    // get the bean definition
                    String namespaceId = (String) j.next();
                    // Children are merged in namespace order, and each overrideFrom call
                    // overwrites what the previous one set, so the last matching namespace in the
                    // list wins on conflicting settings.
                    if (!factory.containsBeanDefinition(namespaceId)) continue;
                    BeanDefinition child = factory.getBeanDefinition(namespaceId);

                    // make sure that the parent bean definition is an abstract bean definition
                    // since we can't know of a guarantee that the overrideFrom method will
                    // not throw a class cast exception on non-abstract definitions
                    if (AbstractBeanDefinition.class
                            .isAssignableFrom(parent.getClass())) {

                        // bring settings and properties in from the child, overriding
                        // those of the parent
                        ((AbstractBeanDefinition) parent).overrideFrom(child);
                        // get the property values from the child bean definition
                        MutablePropertyValues pv = child.getPropertyValues();
                        // Values are copied into a separate list so that removing them from the
                        // child below does not change the list being iterated.
                        List propertyValues = new ArrayList();
                        if (null != pv) {
                        	List pvalList = pv.getPropertyValueList();
                        	if (null != pvalList && !pvalList.isEmpty()) {
        	                    propertyValues.clear();
        	                    propertyValues.addAll(pv.getPropertyValueList());
    	                    }
                        }

                        // remove the child property values from the child definition
                        // (we don't need to do this, since we are going to remove the definition,
                        // but it's good to clean it up first, anyway)
                        Iterator k = propertyValues.iterator();
                        while (k.hasNext()) {

                            // remove the associated property value
                            PropertyValue propertyValue = (PropertyValue) k.next();
                            // This runs only after overrideFrom, so the parent already holds the
                            // child's values. The registration and removal that follow cast the
                            // factory, so it must be a DefaultListableBeanFactory or a
                            // ClassCastException is thrown.
                            child.getPropertyValues().removePropertyValue(propertyValue);
                        }

                        // register the updated parent (now containing properties of the child)
                        // override the original bean id
                        ((DefaultListableBeanFactory) factory).registerBeanDefinition(beanNames[i],
                                                                                      parent);

                        // remove the namespaced bean id from the factory definitions
                        ((DefaultListableBeanFactory) factory).removeBeanDefinition(namespaceId);

                        if (mLogger.isInfoEnabled()) {

                            mLogger.info("postProcessBeanFactory: merged bean properties for bean: " + beanNames[i] +
                                         ", with child: " + namespaceId);

                            mLogger.info("postProcessBeanFactory: removed child bean from factory: " + namespaceId);
                        }
                    }
                    else {

                        // In this branch nothing is merged and the namespaced child stays
                        // registered under its own id.
                        mLogger.warn("postProcessBeanFactory: cannot merge bean definition of class: " +
                                     parent.getClass().getName() + ", only AbstractBeanDefinitions are supported.");
                    }
                }
            }
        }
    }

    /**
     * Builds a list of possible bean ids that might contain properties (or parent) to the
     * given id.
     * @param id The base id that needs to be searched for the parent.
     * @param factory The bean factory that should be searched in for possible ids
     * @return The list of ids that represent a bean containing a property (or parent)
     *         of the given id.
     */
    protected List getIdsForNamespaces(String id, BeanFactory factory) {

        // instantiate a list to hold possible bean ids
        List values = new ArrayList();

        // process the list of namespaces
        for (Iterator i=mNamespaces.iterator(); i.hasNext(); ) {

            // add each id to the factory to collect possible beans to merge
            String namespace = (String) i.next();
            // Plain concatenation with no separator, so any dot must be part of the namespace
            // string; "livelink." plus "underlying_bean" gives "livelink.underlying_bean".
            String namespaceId = namespace + id;

            // Any bean name that starts with a namespace matches here. With namespace "ot", the
            // base id "herBean" makes this look up "otherBean", so "otherBean" is treated as a
            // child, merged and removed.
            if (factory.containsBean(namespaceId)) {

                values.add(namespaceId);

                if (mLogger.isDebugEnabled()) {

                    mLogger.debug("getIdsForNamespaces: found namespaced bean: " + namespaceId +
                                  ", base id: " + id);
                }
            }
        }

        // The result is empty, never null, when no namespaces are set or none of the prefixed ids
        // exist.
        return values;
    }

    //////////////////////////////////////////////////////////////////////
    /////////////////////// Getters/Setters //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * @return The bean name that was used to initialize this post processor.
     */
    public String getBeanName() {

        return mBeanName;
    }

    /**
     * Sets the bean name that was used to initialize this post processor.
     * @param name The bean name.
     */
    public void setBeanName(String name) {

        // Together with the factory, this name lets postProcessBeanFactory skip this processor's
        // own definition; both must match for the skip.
        mBeanName = name;
    }

    /**
     * @return The bean factory that was used to initialize this post processor.
     */
    public BeanFactory getBeanFactory() {

        return mBeanFactory;
    }

    /**
     * Sets the bean factory that was used to initialize this post processor.
     * @param factory The bean factory.
     */
    public void setBeanFactory(BeanFactory factory) {

        mBeanFactory = factory;
    }

    /**
     * @return The list of namespaces that will be processed during
     *         bean factory initialization.
     */
    public List getNamespaces() {

        // Returns the live list, so changes made by callers affect later processing.
        return mNamespaces;
    }

    /**
     * Sets the list of namespaces that will be processed during
     * bean factory initialization. The list of namespaces
     * is used to build the list of possible namespaced
     * bean id ahead of the original bean id on the list.
     * If the list is null, then the current list of
     * namespaces is cleared out.
     * @param namespaces The list of namespaces.
     */
    public void setNamespaces(List namespaces) {

        if (namespaces != null) {

            // The caller's list itself is kept, so later changes to it are seen by this processor.
            mNamespaces = namespaces;
        }
        else {

            // Clearing empties whatever list is currently held, including a list an earlier caller
            // passed in.
            mNamespaces.clear();
        }
    }

    /**
     * @return The set of ids that will be excluded from processing
     *         by this post processor.
     */
    public Set getExcludedIds() {

        return mExcludedIds;
    }

    /**
     * Sets the set of ids that will be excluded from processing
     * by this post processor.
     * @param excludedIds The set of ids to exclude.
     */
    public void setExcludedIds(Set excludedIds) {

        if (excludedIds != null) {

            // The caller's set itself is kept, so later changes to it are seen by this processor.
            mExcludedIds = excludedIds;

        }
        else {

            // Clearing empties whatever set is currently held, including one an earlier caller
            // passed in.
            mExcludedIds.clear();
        }
    }
}
