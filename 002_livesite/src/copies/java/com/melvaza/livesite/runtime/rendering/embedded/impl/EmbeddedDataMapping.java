package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.FileNotFoundException;

/**
 * This class allows overriding of setSite to support embedded rendering.
 * 
 */
public class EmbeddedDataMapping extends RuntimeDataMapping {

	@Override
	public synchronized void init() {
		super.init();
	}

	/**
	 * Set site.
	 * 
	 * @param context
	 *            request context
	 * @throws FileNotFoundException
	 *             if the requested site is not valid
	 */
	@Override
	public void setSite(BaseRequestContext context)
			throws FileNotFoundException {
		// Only embedded contexts are handled here; all others use the runtime mapping. The name
		// already on the context selects the site that replaces it.
		if (context instanceof EmbeddedRequestContext) {

			String siteName = context.getSite().getName();

			EndUserSite site = getSite(siteName);

			// Set site
			context.setSite(site);

			// The site is stored on the context even when invalid, before the exception is thrown.
			if (!site.isValid()) {
				throw new FileNotFoundException("no valid site");
			}

			context.setLiveSiteDal(new BaseLiveSiteDal(context.getFileDal(),
					mSiteMapCache.get(site.getName())));
		} else {
			super.setSite(context);
		}

	}
}
