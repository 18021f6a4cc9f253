package com.melvaza.livesite.spring.web;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.WebApplicationContext;

/**
 * Exists as a convenience for web-applications to provide static access to a
 * {@link WebApplicationContext}. This avoids the need to reference static
 * singletons (which makes testing harder) or to pass around the
 * {@link WebApplicationContext} (which gets tedious).
 */
public final class WebApplicationContextUtils implements ApplicationContextAware
{
	/**
	 * Static so the static accessors can reach the context; it stays null until Spring calls
	 * setApplicationContext on an instance of this bean.
	 */
	private static WebApplicationContext sWebApplicationContext;


	/**
	 * Gets the stored {@link WebApplicationContext}.
	 * 
	 * @return the stored {@link WebApplicationContext}
	 */
	public static WebApplicationContext getApplicationContext()
	{
		// Returns null if no instance of this bean has been initialised yet.
		return sWebApplicationContext;
	}


	/**
	 * Callback that is invoked when this bean is tagged as an {@link ApplicationContextAware}. Since this bean
	 * should never be used outside a Spring web application context, this should ensure that the provided
	 * {@link ApplicationContext} is an instance of {@link WebApplicationContext}. Once the instance is validated,
	 * it will store it within the {@link #sWebApplicationContext} static member var. This allows all static methods
	 * within this class to use the stored {@link WebApplicationContext}.
	 * 
	 * @param pApplicationContext the {@link ApplicationContext} being provided
	 * 
	 * @throws IllegalArgumentException if the provided {@link ApplicationContext} is not an instance of
	 *             {@link WebApplicationContext}
	 */
	public void setApplicationContext( ApplicationContext pApplicationContext )
	{
		if ( pApplicationContext instanceof WebApplicationContext ) {
			sWebApplicationContext = (WebApplicationContext)pApplicationContext;
		} else {
			// A rejected context leaves any previously stored context in place.
			throw new IllegalArgumentException(
			        "Invalid ApplicationContext -- only WebApplicationContexts may be used with this bean." );
		}
	}


	/**
	 * Static accessor to retrieve a bean by name, from the configured
	 * {@link WebApplicationContext}. A cast to the correct type must be made
	 * by the caller.
	 * 
	 * @param pBeanName
	 *            The bean name to retrieve.
	 * 
	 * @return The bean, or null if no bean with that name exists.
	 */
	public static Object getBean( String pBeanName )
	    throws IllegalStateException
	{
		// Unlike the getter, this fails fast rather than returning null before initialisation.
		if ( sWebApplicationContext == null ) {
			throw new IllegalStateException( "The WebApplicationContext has not yet been initialized." );

		} else if ( sWebApplicationContext.containsBean( pBeanName ) ) {
			return sWebApplicationContext.getBean( pBeanName );

		} else {
			return null;
		}
	}
}
