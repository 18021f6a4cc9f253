package com.melvaza.livesite.model.util;

/**
 * Default implementation comparing elements with their own equals
 *
 * @param <T>
 */
class ListPropagatorImpl<T> extends ListPropagator<T> {

	/**
	 * Elements match by their own equals and carry no properties, so only membership and order
	 * propagate.
	 */
	@Override
	public boolean equals(T object1, T object2) {
		return object1.equals(object2);
	}

	@Override
	public boolean propagateProperties(T object1, T object2, T object) {
		// no properties to propagate, therefore return false
		return false;
	}

}
