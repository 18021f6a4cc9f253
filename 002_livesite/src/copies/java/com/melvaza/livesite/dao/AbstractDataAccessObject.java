package com.melvaza.livesite.dao;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a contract for custom DataAccessObject implementations.  For best results,
 * all custom DataAccessObject implementations should extend this.
 *
 */
public abstract class AbstractDataAccessObject implements DataAccessObject {
	protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * Stays null after the zero-arg constructor until setPersistentClass is called.
	 */
	protected Class mPersistentClass;

	/**
	 * zero arg constructor
	 */
	public AbstractDataAccessObject () {}

	/**
	 * single arg constructor, used by DataAccessObjectFactory instances to
	 * instantiate this DAO and assign the persistent class
	 * @param persistentClass the persistent class this DAO accesses
	 */
	public AbstractDataAccessObject (Class persistentClass) {
		// Factories call this through DAO_CONSTRUCTOR_PARAM_TYPES. A subclass named in an
		// implementation map needs its own single-Class constructor that passes the class here.
		mPersistentClass = persistentClass;
	}

	public Class getPersistentClass () {
		return mPersistentClass;
	}

	public void setPersistentClass (Class persistentClass) {
		mPersistentClass = persistentClass;
	}

}
