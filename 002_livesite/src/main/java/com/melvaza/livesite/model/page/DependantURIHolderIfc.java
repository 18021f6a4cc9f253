package com.melvaza.livesite.model.page;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;

import java.util.Map;
import java.util.Set;

/**
 * An object that holds references to dependant URI's.
 */
public interface DependantURIHolderIfc {

	/**
	 * Gathers all the dependant URI's held by this object.
	 * 
	 * @param site
	 * @return the dependant URI's
	 */
	public Set<DependentURI> getDependantURIs(EndUserSite site);

	/**
	 * Updates dependant URI's.
	 * 
	 * @param site
	 * @param paths
	 * @return true if any reference was updated
	 */
	public boolean updateReferences(EndUserSite site, Map<String, String> paths);
}
