package com.melvaza.livesite.spring.web.context;

import com.melvaza.serverutils100.util.TeamSiteServerStatus;

import javax.servlet.ServletContextEvent;

/**
 * A variant of the basic context loader that asserts TeamSite is running before startup
 */
public class TeamSiteDependentContextLoaderListener extends ContextLoaderListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// The check runs before super, so the Spring context never starts while the TeamSite
		// server is unreachable. The exception propagates out of contextInitialized.
		if(!TeamSiteServerStatus.isTSServerRunning()) {
			throw new RuntimeException("Cannot communicate with the TeamSite server, unable to initialize teamsite-dependent context: " + event.getServletContext().getServletContextName());
		}
		super.contextInitialized(event);
	}

}
