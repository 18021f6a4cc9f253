package com.melvaza.livesite.dao;

/**
 * <p>This interface defines methods for retrieving DataAccessObjects.  Data access objects in this
 * context represent classes designed to access, create, modify and delete datatype-specific persistent
 * classes.  These latter datatypes are referred to as "persistent objects", representing the objects
 * that exist in the database layer, while their related DataAccessObjects provide access to them.
 */
public interface DataAccessObjectFactory {

	/**
	* Application context id of the Spring bean implementing this interface
	*/
	public static final String APP_CONTEXT_ID = "dao.DataAccessObjectFactory";

	/**
	 * Provides access to the default DataAccessObjects for the persistent class having
	 * the fully qualified name of persistentClassName supplied.
	 * @param persistentClassName the fully qualified name of the persistent class whose DataAccessObject
	 * should be retrieved.
	 * @return a DataAccessObject capable of reading, writing and managing data objects of the type represented
	 * by the persistent class name specified.<br>
	 * For example, if invoked with passing in com.abc.common.MyPersistentObject, the implementation
	 * of this method would return an instance of the implementation of the DataAccessObject most appropriate
	 * to read, write and manage instances of the passed in persistent class instance.
	 */
	DataAccessObject getInstance(String persistentClassName);

	/**
	 * Provides access to custom-configured DataAccessObjects for the persistent class having
	 * the fully qualified name of persistentClassName supplied, and configured using the parameters supplied.
	 * @param persistentClassName the fully qualified name of the persistent class whose DataAccessObject
	 * should be retrieved.
	 * @param customParameters a String describing the environment the DataAccessObject should be
	 * configured for
	 * @return a DataAccessObject capable of reading, writing and managing data objects of the type represented
	 * by the persistent class name specified, configured for the environment represented by customParameters.
	 */
	DataAccessObject getInstance(String persistentClassName, String customParameters);

	/**
	 * Provides access to the default DataAccessObjects for the persistent class specified.
	 * @param persistentClassName the persistent class whose DataAccessObject
	 * should be retrieved.
	 * @return a DataAccessObject capable of reading, writing and managing data objects of the type represented
	 * by persistentClass supplied.<br>
	 * For example, if invoked with passing in com.abc.common.MyPersistentObject.class, the implementation
	 * of this method would return an instance of the implementation of the DataAccessObject most appropriate
	 * to read, write and manage instances of the passed in persistent class instance.
	 */
	DataAccessObject getInstance(Class persistentClassName);

	/**
	 * Provides access to custom-configured DataAccessObjects for the persistent class specified,
	 * and configured using the parameters supplied.
	 * @param persistentClassName the persistent class whose DataAccessObject
	 * should be retrieved.
	 * @param customParameters a String describing the environment the DataAccessObject should be
	 * configured for
	 * @return a DataAccessObject capable of reading, writing and managing data objects of the type represented
	 * by persistentClassName supplied, configured for the environment represented by customParameters.
	 */
	DataAccessObject getInstance(Class persistentClassName, String customParameters);

	/**
	 * Determines whether or not a particular DataAccessObject instance could be created/found/used.
	 * @param persistentClassName the persistent class to be managed by a particular dao
	 * @param customParameters a String describing the environment of the dao
	 * @return true of a data access object can be retrieved for the persistentClassName supplied
	 */
	boolean isValid(Class persistentClassName, String customParameters);

}
