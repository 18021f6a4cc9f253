/*
 * Builds standalone Spring application contexts from XML bean definition files, and separately
 * keeps one static context, handed in by Spring through setApplicationContext, that getBean looks
 * beans up in. A context returned by createApplicationContext is not stored in the static field,
 * so static lookups only work once an instance of this class has been registered as a bean and the
 * container has called the setter.
 */
package com.melvaza.livesite.spring;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * Application context utilities
 */

public final class ApplicationContextUtils implements
		ApplicationContextAware {
	/**
	 * Shared by all callers; stays null until setApplicationContext runs, and getBean throws until
	 * then.
	 */
	private static ApplicationContext sApplicationContext;

	
	public static ApplicationContext createApplicationContext(
			String configFileLocation) {
		// Wraps the single location in a one-element array and delegates.
		return createApplicationContext(new String[] { configFileLocation });
	}

	public static ApplicationContext createApplicationContext(
			String[] configFileLocations) {
		DefaultResourceLoader resourceLoader = new DefaultResourceLoader();
		DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
		GenericApplicationContext appContext = new GenericApplicationContext(
				beanFactory);
		appContext.setResourceLoader(resourceLoader);
		XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(
				beanFactory);
		xmlReader.setResourceLoader(resourceLoader);

		// One class loader, the one that loaded this class, is given to the context, bean factory,
		// resource loader and XML reader, so bean classes and schema files all resolve from it.
		ClassLoader classLoader = ApplicationContextUtils.class
				.getClassLoader();
		appContext.setClassLoader(classLoader);
		beanFactory.setBeanClassLoader(classLoader);
		resourceLoader.setClassLoader(classLoader);
		xmlReader.setBeanClassLoader(classLoader);
		xmlReader.setEntityResolver(new PluggableSchemaResolver(classLoader));
		// Validation is off, so documents are not checked against a DTD or XSD.
		xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);

		for (int i = 0; i < configFileLocations.length; i++) {
			xmlReader.loadBeanDefinitions(resourceLoader
					.getResource(configFileLocations[i]));
		}

		// Must run after all definitions are loaded, since refresh is what starts the context.
		appContext.refresh();
		return appContext;
	}

	public static ApplicationContext getApplicationContext() {
		return sApplicationContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext appContext) {
		sApplicationContext = appContext;
	}

	public static Object getBean(String id) throws IllegalStateException {
		if (null == sApplicationContext) {
			throw new IllegalStateException(
					"The ApplicationContext has not yet been initialized. looking for bean: "
							+ id);
		}
		// An unknown id yields null rather than an exception.
		return sApplicationContext.containsBean(id) ? sApplicationContext
				.getBean(id) : null;
	}
}
