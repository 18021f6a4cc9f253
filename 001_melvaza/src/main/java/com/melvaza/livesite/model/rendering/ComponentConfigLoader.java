/*
 * Reads each configured path in list order. It resolves the path through the injected
 * ResourceLoader, parses it into a dom4j Document, and passes that same document first to
 * RenderingEngine.init and then to ComponentMapping.init. Both setters must run before init,
 * because init uses both fields without checks. A missing file only logs a warning, and any
 * exception while handling one file is logged so the remaining paths still load. Because
 * ComponentMapping.init adds to static collections, mappings from several files accumulate, and
 * later non-DCR types replace earlier ones.
 */
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Creates a component configuration from component config files, processes the files and initializes RenderingEngine and ComponentMapping 
 */
public class ComponentConfigLoader implements ResourceLoaderAware {

    private Log logger = LogFactory.getLog(getClass());
    
    private List<String> configFilePaths;
    
    private ResourceLoader resourceLoader;
    
    
    /**
     * A null configFilePaths fails on the iterator call outside the try and escapes init. A null
     * resourceLoader fails inside the try and is only logged, once per path.
     */
    public void init() throws Exception {
        Iterator<String> it = configFilePaths.iterator();
        while (it.hasNext()) {
            String configFilePath = it.next();
            InputStream stream = null;
            try { 
                Resource configFile = resourceLoader.getResource(configFilePath);
                if (configFile.exists()) {
                    stream = configFile.getInputStream();
                    Document dom = Dom4jUtils.newDocument(stream);
                    // RenderingEngine.init runs first, so if it throws, ComponentMapping.init is
                    // skipped for this file and the exception is caught below.
                    RenderingEngine.init(dom);
                    ComponentMapping.init(dom);
                }
                else {
                    logger.warn("Missing component config:  " + configFilePath);
                }
            }
            catch(Exception e) {
                // Catching Exception per file keeps one unreadable or malformed file from stopping
                // the rest of the list.
                logger.error("Error reading component config:  " + configFilePath, e);
            }
            finally {
                // The stream is still null when the file did not exist or the failure came before
                // getInputStream, so there is nothing to close.
                if(stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        // A close failure is only logged; the message names component-config.xml
                        // whatever the actual path was.
                        logger.warn("Could not close the stream while reading component-config.xml, ignoring.", e);
                    }
                }
            } 
        }
    }
    
    
    /**
     * The paths to the component configuration files.
     * @param configFilePaths the paths to the component configuration files
     */
    public void setConfigFilePaths(List<String> configFilePaths) {
        this.configFilePaths = configFilePaths;
    }
    
    
    /* (non-Javadoc)
     * @see org.springframework.core.io.ResourceLoaderAware#setResourceLoader(org.springframework.core.io.ResourceLoader)
     */
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

}
