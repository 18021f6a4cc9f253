package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.common.xml.DOMWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * This loads the configuration data from an xml file written to adhere to the
 * pagetype schema
 */
public class PageTypeConfigLoader implements ResourceLoaderAware {

	protected final Log mLogger = LogFactory.getLog(PageTypeConfigLoader.class);

	protected ResourceLoader mResourceLoader = null;
	
	/**
	 * Resource paths resolved through the injected loader, which must be set before init.
	 */
	protected List mConfigFiles = new ArrayList();

	/**
	 * Injected resource loader
	 * 
	 * @param resourceLoader
	 */
	public void setResourceLoader(ResourceLoader resourceLoader) {
		mResourceLoader = resourceLoader;
	}
	
    /**
     * @return Returns the configFiles.
     */
    public List getConfigFiles() {
        return mConfigFiles;
    }
    /**
     * @param configFiles The configFiles to set.
     */
    public void setConfigFiles(List configFiles) {
        mConfigFiles = configFiles;
    }
    
	/**
	 * Initialize the layouts and page types from the configured page type xml files
	 * 
	 * @throws Exception
	 *             if closing a config stream fails
	 */
	public void init() throws Exception {
		
		List mDoms = new ArrayList();
		Iterator it = mConfigFiles.iterator();
		while(it.hasNext()) {
			String configFilePath = (String)it.next();
			InputStream stream = null;
			try {
				Resource configFile = mResourceLoader.getResource(configFilePath);
				if (configFile.exists()) {
					stream = configFile.getInputStream();		
					DOMWrapper dom = new DOMWrapper(stream);
					Layout.init(dom);
					// A document is kept for the page-type pass only if its layouts loaded without
					// an exception.
					mDoms.add(dom);
				} else {
					mLogger.warn("Missing PageType config:  "+ configFilePath);
				}
			} catch (Exception e) {
				// A missing or unreadable file is logged and skipped, and the rest still load;
				// layouts registered before a failure in Layout.init stay registered.
				mLogger.error("Error reading PageType config:  "+ configFilePath, e);
			} finally {
				if (stream != null) {
					// A failure to close propagates and ends init, skipping the remaining files.
					stream.close();
				}
			}
		}
		
		// page types reference layouts, so they are built after all layouts are loaded
		it = mDoms.iterator();
		while(it.hasNext()) {
			DOMWrapper dom = (DOMWrapper)it.next();
			// Unlike the first pass, errors here are not caught, so one misconfigured page type
			// aborts init.
			PageType.init(dom);
		}
	}
}
