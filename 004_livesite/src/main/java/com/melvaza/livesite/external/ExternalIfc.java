package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.enduser.EndUserIfc;
import com.melvaza.livesite.model.EndUserSite;

import org.w3c.dom.Document;

/**
 * Contract for externals. setSite, setUser and setCookies are called before execute, and each
 * value may be null. methodname and parameters passed to execute may also be null.
 */
public interface ExternalIfc
{
	/**
	 * Execute this external token with the optional given parameters (may be
	 * null). Methodname denotes which method in the class should be executed.
	 * Null is possible here.
	 *
	 * @param methodname the name of the external method to call
	 * @param parameters a hash table containing all parameters for the
	 * 		  method to be called. The parameters may be any arbitrary
	 * 		  objects, referenced by the name they were given on the
	 * 		  right hand side of the parameter statement on the jsp
	 *
	 * @return the results of the method call as a DOM document
	 */
	public Document execute(String methodname, Hashtable parameters)
		throws ExternalException;

	/**
	 * This method will be called before executing the requested external
	 * method. If not set, null should be handled be the called
	 * execution routine.
	 *
	 * @param s the site on which this method is being run
	 */
	public void setSite(EndUserSite s);

	/**
	 * This method will be called before executing the requested external
	 * method. If not set, null should be handled be the called
	 * execution routine.
	 *
	 * @param u the user related to the request in process.
	 */
	public void setUser(EndUserIfc u);

	/**
	 * This method will be called before executing the requested external
	 * method. Can be used for var.is.cookie and var.set.cookie wrappers.
	 * The contents of the hashtable map cookie names to their values.  Invoking
	 * code MUST handle nulls.
	 */
	public void setCookies(Hashtable c);
}
