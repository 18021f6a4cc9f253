/*
 * Collects sites one by one, then exposes them as a list or JSON.
 */
package com.melvaza.livesite.business.packer;

import com.melvaza.livesite.model.Site;

import java.util.List;

public interface SitePacker<T>
{
	public void addSite(Site site);
	public List<T> getPackage();

	public String toJSON();
}
