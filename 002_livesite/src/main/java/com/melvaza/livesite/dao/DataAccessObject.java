package com.melvaza.livesite.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Defines the most generic contract for persistent object creation and access.
 *
 */
public interface DataAccessObject {
	/**
	 * Looks up a known persistent instance of the class associated with the DataAccessObject,
	 * using the <i>id</i> (as it's known by the persistence layer) supplied.
	 * @param id identity (searchValue) of persistent object to retrieve
	 * @return a persistent instance of the searchValue id specified, or null if no object could be found
	 * corresponding to the id supplied.
	 */
	Object findById(Serializable id);

	/**
	 * Finds all instances of the class associated with this Dao
	 * @return all of the objects in the database represented by this dao
	 */
	List findAll();

	/**
	 * Retrieves persistent instances of the class associated with this Dao based on the SearchArgument
	 * List passed in.
	 * @param sArgList a List of SearchArgument objects that should be used to query for the desired
	 * persistent objects.
	 * @return a List of all of the objects represented by the search
	 * arguments supplied.
	 */
	List findBySearchArguments(List sArgList);

	/**
	 * Tells the persistence layer to make a persistent copy of the object supplied.
	 * @param persistentObject - the object to make persistent
	 * @return the object persistentObject thats now made persistent by the persistence layer
	 */
	Object makePersistent(Object persistentObject);

	/**
	 * Tells the persistence layer to make persistent copies
	 * of all objects in the collection supplied.
	 * @param persistentObjects - collection of objects to make persistent
	 */
	void makePersistent(Collection persistentObjects);

	/**
	 * Tells the persistence layer "do not make persistent" the object supplied (if it's already persistent,
	 * make it transient).
	 * @param persistentObject the object to make transient
	 * @return the unpersisted object.
	 */
	Object makeTransient(Object persistentObject);

	/**
	 * Tells the persistence layer to make all objects in the collection supplied "transient".
	 * @param persistentObjects - a collection of objects known to the persistence layer
	 */
	void makeTransient(Collection persistentObjects);

	/**
	 * Tells the persistence layer to unbind an object from a persistence session, detaching it
	 * @param persistentObject the object to detach
	 * @return the object being unbound from the persistence layer
	 */
	Object makeDetached(Object persistentObject);

	/**
	 * Requests the persistence layer to unbind all objects in the collection supplied from the
	 * persistence session, detaching it
	 * @param persistentObjects the objects to detach
	 * @return the collection of objects being unbound from the persistence layer
	 */
	Collection makeDetached(Collection persistentObjects);

	/**
	 * Gets the persistent class associated with this Dao
	 * @return the persistent class associated with this Dao
	 */
	Class getPersistentClass();


	/**
	 * Initializes the specific object specified so that lazy-loaded data will remain after the dao
	 * has released it's session.
	 * @param obj for obj's deemed persistent, lazy loading will be initialized within a particular
	 * dao implementations persistent session
	 */
	void initialize(Object obj);

	/**
	 * Initializes the specific objects specified so that lazy-loaded data will remain after the dao
	 * releases it's session.
	 *
	 * @param objCollection for obj's deemed persistent, lazy loading will be initialized within a particular
	 * dao implementations persistent session.
	 */
	void initialize(Collection objCollection);

}
