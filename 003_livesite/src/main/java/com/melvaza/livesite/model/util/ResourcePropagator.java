package com.melvaza.livesite.model.util;

import com.melvaza.livesite.model.Resource;

/**
 * Implementation of ListPropagator<Resource> to handle Resource specific propagation
 *
 */
final class ResourcePropagator extends ListPropagator<Resource> {

	/**
	 * Resources match by their own equals and have nothing to propagate, so propagateChanges
	 * reports only added, removed or reordered resources.
	 */
	@Override
	public boolean equals(Resource object1, Resource object2) {
		return object1.equals(object2);
	}

	@Override
	public boolean propagateProperties(Resource object1, Resource object2, Resource object) {
		//no properties to propagate for resources => so return false
		return false;
	}

}
