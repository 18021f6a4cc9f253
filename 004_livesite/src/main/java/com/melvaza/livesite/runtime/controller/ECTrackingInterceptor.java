package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.melvaza.livesite.system.Constants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Gives each request of the ectracker servlet the experience-center data of the site whose id the page sends as
 * parameter ecsid: the site's tracker maps (bean runtime.DataMapping) as request attributes ecEntityCacheMap and
 * ecCacheMap, and the site's name as siteName, which ECTrackingImpl reads. A request without a known site sets none.
 */
public class ECTrackingInterceptor extends HandlerInterceptorAdapter {

	private RuntimeDataMapping dataMapping;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		String siteId = request.getParameter("ecsid");
		EndUserSite site = (siteId == null) ? null : dataMapping.getSiteById(siteId, null);
		if (site != null) {
			String trackerFileName = ECRuntimeUtil.getTrackerFileName(site);
			request.setAttribute(Constants.EC_ENTITYCACHE_KEY, dataMapping.getECEntityCacheMap().get(trackerFileName));
			request.setAttribute(Constants.EC_CACHE_ATTRKEY, dataMapping.getECPathCacheMap().get(trackerFileName));
			request.setAttribute("siteName", site.getName());
		}
		return true;
	}

	public void setDataMapping(RuntimeDataMapping dataMapping) {
		this.dataMapping = dataMapping;
	}
}
