package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.impl.BaseLiveSiteDal;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.FileNotFoundException;

/**
 * EmbeddedDataMapping - this is a slim version of RuntimeDataMapping.
 * Te class supports simply providing the pre-cached site map xml file for a
 * site, via the {@link EmbeddedDataMapping#setSite(BaseRequestContext)}method.
 * 
 * There is little validation and support of the rw metadata. It relies on the
 * creator of the EmbeddedRequestContext to provide determine the name of the
 * site.
 * 
 * 
 */
public class EmbeddedDataMapping extends RuntimeDataMapping {
	
	public EmbeddedDataMapping()
	{
		super();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RuntimeDataMapping#init()
	 */
	public synchronized void init () 
	{ 	
		super.init ();
	}
	
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.runtime.RuntimeDataMapping#setSite(com.melvaza.livesite.runtime.impl.BaseRequestContext)
	 */
	public void setSite ( BaseRequestContext context ) throws FileNotFoundException
	{
		
		// Only embedded contexts resolve the site from the name already set on them; all others
		// take the parent lookup.
		if ( context instanceof EmbeddedRequestContext ) {
			
			String siteName = context.getSite().getName();
			EndUserSite site = this.getSite(siteName);
			
			// The looked-up site replaces the placeholder before the validity check, so the
			// context holds it even when the exception is thrown.
			context.setSite ( site );
			if ( !site.isValid() ) {
					throw new FileNotFoundException ( "no valid site" );
			}
			
			// Needs the file DAL already set on the context, which doSetupSite does before calling
			// this.
			context.setLiveSiteDal( new BaseLiveSiteDal ( context.getFileDal(), mSiteMapCache.get ( site.getName() )));
			
			
		} else {
			super.setSite ( context );
		}
		
	}

}
