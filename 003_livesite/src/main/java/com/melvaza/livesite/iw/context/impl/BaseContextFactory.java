package com.melvaza.livesite.iw.context.impl;

import com.melvaza.livesite.iw.context.ContextFactory;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.command.CommandServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides an instance of the specified context class associated with the 
 * specified HTTP Request. 
 */
public class BaseContextFactory implements ContextFactory
{
	/**
	 * Must be set to a Context class before getInstance is called.
	 */
	private Class mContextClass;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Context getInstance(HttpServletRequest request, HttpServletResponse response) 
	{
		Context context = null;
		// request.getSession() creates a session if none exists.
		ContextSet contextSet = CommandServlet.getOrCreateContextSet(request, response, request.getSession().getServletContext());
		
		try
		{
			context = (Context) contextSet.getContext(getContextClass(), true);
		}
		catch (ContextValidationException e)
		{
			// The checked validation error is rethrown unchecked, so getInstance keeps the
			// interface's signature.
			throw new RuntimeException("Error while retrieving context of type: "+getContextClass().getName()+", error: " + e
					.getMessage(), e);
		}
		
		return context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class getContextClass() 
	{
		return mContextClass;
	}
	
	/**
	 * Sets the class of the context this factory will create instances of.
	 * @param contextClass the context class to set.
	 */
	public void setContextClass(Class contextClass) 
	{
		mContextClass = contextClass;
	}
}
