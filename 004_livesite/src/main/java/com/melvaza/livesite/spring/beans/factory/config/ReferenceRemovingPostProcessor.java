package com.melvaza.livesite.spring.beans.factory.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;

/**
 * Class used to remove bean references from property values. Properties are removed based
 * on a given id matching a bean reference within the property value. For example, if a
 * given spring configuration contains a property that refers to a spring bean definition,
 * then this class can be used to remove the reference. In cases where the bean definition
 * is specified as an inner bean, then all configured properties are examined.
 */
public class ReferenceRemovingPostProcessor implements BeanFactoryPostProcessor,
														BeanNameAware, BeanFactoryAware {

	// logger instance
	protected final Log mLogger = LogFactory.getLog(getClass());

	// keep track of the bean name for this post processor
	private String mBeanName;

	// keep track of the bean factory for this post processor
	private BeanFactory mBeanFactory;

	// set of bean ids whose references are removed
	private Set mBeanIds = new HashSet();

	/**
	 * Processes a given bean factory contained within the spring configuration in which
	 * this instance was specified. This method examines each bean definition in search
	 * of a reference to the given bean id. When/if a reference is detected, the bean
	 * reference is removed from the bean definition property definition.
	 * @param beanFactory The bean factory to process for excluded bean references.
	 * @throws BeansException If a error occurs while obtaining bean definitions.
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

		// use an internal bean definition visitor to locate bean references
		BeanDefinitionVisitor beanDefinitionVisitor
				= new ReferenceRemovingBeanDefinitionVisitor();

		// get all bean ids within the bean factory and set lazy-init
		// on the given bean ids, then visit each bean definition
		String[] beanIds = beanFactory.getBeanDefinitionNames();

		// Beans named in mBeanIds stay registered but become lazy-init, so they are not eagerly
		// created. Every definition, including theirs, is still visited, and each one is cast to
		// AbstractBeanDefinition.
		for (int i = 0; i < beanIds.length; i++) {

			// skip this bean
			if (beanIds[i].equals(mBeanName) && beanFactory.equals(mBeanFactory)) continue;

			// get the bean definition
			AbstractBeanDefinition abd = (AbstractBeanDefinition) beanFactory.getBeanDefinition(beanIds[i]);

			// check to see if this bean id is contained within the exclusion set
			if (mBeanIds.contains(beanIds[i])) {

				// mark this bean definition as lazy init, so it does not automatically load
				abd.setLazyInit(true);

				if (mLogger.isDebugEnabled()) {

					mLogger.debug("postProcessBeanFactory: enabled lazy loading " +
								  "for bean id: " + beanIds[i]);
				}
			}

			// now visit the bean definition to remove the reference
			beanDefinitionVisitor.visitBeanDefinition(abd);
		}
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
	 * The set of bean ids that will be removed from property values of other
	 * beans when those beans are processed during bean factory
	 * instantiation/construction.
	 * @return The set of ids.
	 */
	public Set getBeanIds() {

		return mBeanIds;
	}

	/**
	 * Sets the set of bean ids that will be removed from property values of other
	 * beans when those beans are processed during bean factory
	 * instantiation/construction.
	 * @param beanIds The set of bean ids to exclude.
	 */
	public void setBeanIds(Set beanIds) {

		// A non-null set replaces the current one as given; null clears the set currently held
		// instead.
		if (beanIds != null) {

			mBeanIds = beanIds;
		} else {

			mBeanIds.clear();
		}
	}

	/**
	 * Additional methods should be overridden here to allow special handling of
	 * properties within bean definitions. These methods override the functionality
	 * within the BeanDefinitionVisitor, to provide additional filtering to allow
	 * for more powerful pre processing of bean definitions contained within the
	 * current container.
	 */
	private class ReferenceRemovingBeanDefinitionVisitor extends BeanDefinitionVisitor {

		public ReferenceRemovingBeanDefinitionVisitor() {

		}

		/**
		 * The PropertyValue array is a snapshot, so removing entries inside the loop is safe.
		 * Removal happens before the super call, so the base visitor only sees the values that
		 * remain.
		 */
		protected void visitPropertyValues(MutablePropertyValues mutablePropertyValues) {

			// get the property values for this bean definition
			PropertyValue[] propertyValues = mutablePropertyValues.getPropertyValues();

			// loop through each possible property and remove references, if needed
			for (int i = 0;i < propertyValues.length;i++) {

				// check to see if the property value should be removed
				if (shouldRemovePropertyValue(propertyValues[i])) {

					// remove the property value
					mutablePropertyValues.removePropertyValue(propertyValues[i]);
				}
			}

			// pass control back to the super class
			super.visitPropertyValues(mutablePropertyValues);
		}

		/**
		 * Returns true only when the whole value must be dropped. Matching Map or Collection
		 * elements are removed in place and the method returns false for the container, so the
		 * property stays even if it becomes empty.
		 */
		protected boolean shouldRemovePropertyValue(PropertyValue propertyValue) {

			// indicates whether or not the property value should be removed
			boolean removeFlag = false;

			// get the name/value of the property value
			String name = propertyValue.getName();
			// Values of any other type, including null and plain strings, fall through every
			// branch and are kept.
			Object value = propertyValue.getValue();

			// now check to see if this value should be removed
			if (value instanceof RuntimeBeanReference) {

				// see if this is a bean reference we wish to remove
				RuntimeBeanReference rbr = (RuntimeBeanReference) value;

				// Only the referenced bean name is compared; a reference whose name is not in
				// mBeanIds is kept.
				if (mBeanIds.contains(rbr.getBeanName())) {

					// we need to remove this property from the property value set
					removeFlag = true;

					if (mLogger.isDebugEnabled()) {

						mLogger.debug("shouldRemovePropertyValue: removed reference to bean id: "
										+ rbr.getBeanName() + " for property: " + name);
					}
				}
			}
			else if (value instanceof AbstractBeanDefinition) {

				// check to see if this is an inner bean reference
				AbstractBeanDefinition abd = (AbstractBeanDefinition) value;

				// For an unnamed inner bean, only its factory-bean name is checked here.
				if ((abd.getFactoryBeanName() != null)
						&& mBeanIds.contains(abd.getFactoryBeanName())) {

					// we need to remove the property
					removeFlag = true;

					if (mLogger.isDebugEnabled()) {

						mLogger.debug("shouldRemovePropertyValue: removed reference to factory-bean id: "
										+ abd.getFactoryBeanName()  + " for property: " + name);
					}
				}
			}
			else if (value instanceof BeanDefinitionHolder) {

				// check to see if this is a named inner bean reference
				BeanDefinitionHolder holder = (BeanDefinitionHolder) value;

				// A named inner bean is dropped when its own name is in the set; otherwise only
				// its definition's factory-bean name is tested by the recursive call.
				if (mBeanIds.contains(holder.getBeanName())) {

					// we need to remove this property from the property value set
					removeFlag = true;

					if (mLogger.isDebugEnabled()) {

						mLogger.debug("shouldRemovePropertyValue: removed reference to bean id: "
										+ holder.getBeanName() + " for property: " + name);
					}
				}
				else {

					// recurse into this inner bean reference to see if it's reference is
					// an excluded bean reference
					PropertyValue recursionPropertyValue =
							new PropertyValue(holder.getBeanName(), holder.getBeanDefinition());
					// The holder's name is passed in only as the property name for log messages.
					if (shouldRemovePropertyValue(recursionPropertyValue)) {

						// when the inner bean should be removed, we need to set the
						// flag to true to remove this property value from the property
						// values collection
						removeFlag = true;
					}
				}
			}
			else if (value instanceof Map) {

				// check to see if this is a map to search for possible references to
				// excluded bean ids
				Map map = (Map) value;

				// recurse into the map to find the map entries
				Map dupe = new HashMap(map);
				// The loop walks a copy, so removing entries from the original map does not
				// disturb it.
				Iterator j = dupe.entrySet().iterator();

				while (j.hasNext()) {

					// get the entry
					Map.Entry entry = (Map.Entry) j.next();

					// recurse into the contents of the map entries
					PropertyValue recursionPropertyValue =
							new PropertyValue(entry.getKey().toString(), entry.getValue());
					// Only the entry value is tested; the key is used just to remove the entry and
					// for logging. Nested maps or collections in the value are cleaned in place by
					// the recursion.
					if (shouldRemovePropertyValue(recursionPropertyValue)) {

						// we need to remove this item from the map, but we can't just
						// leave the propertyValue reference alone,
						// we need to actually remove the value from the underlying map
						map.remove(entry.getKey());

						if (mLogger.isDebugEnabled()) {

							mLogger.debug("shouldRemovePropertyValue: removed " +
										  "entry from property value map. " +
									"property: " + name + ", key: " + entry.getKey().toString() +
									", value: " + entry.getValue());
						}
					}
				}
			}
			else if (value instanceof Collection) {

				// check to see if this is a collection to recurse and search for possible
				// values that might be an excluded bean id
				Collection collection = (Collection) value;

				// loop over collection and inspect each element
				List dupe = new ArrayList(collection);
				// The loop walks a copy, so removing elements from the original collection does
				// not disturb it.
				Iterator j = dupe.iterator();

				while (j.hasNext()) {

					// get the value
					Object collectionValue = j.next();

					// recurse into the contents of the collection
					PropertyValue recursionPropertyValue =
								new PropertyValue(name, collectionValue);
					// remove() deletes one equal element per call. A reference listed twice
					// appears twice in the copy, so both occurrences are removed.
					if (shouldRemovePropertyValue(recursionPropertyValue)) {

						// we need to remove this item from the collection, but we can't just
						// leave the propertyValue reference alone,
						// we need to actually remove the value from the underlying collection
						collection.remove(collectionValue);

						if (mLogger.isDebugEnabled()) {

							mLogger.debug("shouldRemovePropertyValue: removed " +
										  "value from property value collection. " +
									"property: " + name + ", value: " + collectionValue);
						}
					}
				}
			}

			// For maps and collections this is still false here unless an earlier branch set it.
			return removeFlag;
		}

		/**
		 * Strings are returned unchanged, so the visitor leaves string values and placeholders
		 * exactly as they were.
		 */
		protected String resolveStringValue(String string) {


			return string;
		}
	}
}
