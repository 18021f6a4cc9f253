package com.melvaza.livesite.spring.web.context;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.util.ClassUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextException;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Context loader that reads toolkit related context parameters into a new
 * {@link org.springframework.web.context.WebApplicationContext}.
 * <p>
 * The locations in the contextConfigLocation init parameter of your web.xml
 * (delimited by commas, semicolons or whitespace) are resolved as servlet
 * context resources; locations that don't exist are skipped. A toolkit whose
 * configuration is listed there will not be loaded a second time. For every
 * other toolkit, conf/&lt;toolkitName>/resources/toolkit-resource-config.xml
 * is added automatically.
 * </p>
 */
public class ContextLoader extends org.springframework.web.context.ContextLoader {

    /**
     * This is the webapp-relative folder scanned for toolkits. Its length is also used to cut
     * absolute paths back to webapp-relative form.
     */
    protected static final String TOOLKITS_PATH = "/WEB-INF/conf";

    protected final Log mLogger = LogFactory.getLog(getClass());

    protected ClassLoader mClassLoader = null;

    public ContextLoader() {
    }

    public ContextLoader(ClassLoader classLoader) {
        mClassLoader = classLoader;
    }

    /**
     * Fire up a new WebApplicationContext for the given servlet context (adding
     * the resource location of resources used in the Spring liveSite toolkits).
     */
    protected WebApplicationContext createWebApplicationContext(ServletContext servletContext,
                                                                ApplicationContext parent) throws BeansException {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("createWebApplicationContext: creating new webapplicationcontext, parent: " + parent);
        }
        Class contextClass = determineContextClass(servletContext);
        if (!ConfigurableWebApplicationContext.class.isAssignableFrom(contextClass)) {
            throw new ApplicationContextException("Custom context class [" + contextClass.getName() + "] is not of type ConfigurableWebApplicationContext");
        }

        ConfigurableWebApplicationContext wac = null;
        ClassLoader loader = mClassLoader;
        // A custom loader both creates the context class and becomes its resource class loader;
        // the cast requires the context class to extend DefaultResourceLoader.
        if (loader != null) {
            wac = (ConfigurableWebApplicationContext) ClassUtils.newInstance(contextClass.getName(), loader);
            ((DefaultResourceLoader) wac).setClassLoader(loader);
        } else {
            wac = (ConfigurableWebApplicationContext) ClassUtils.newInstance(contextClass);
        }

        wac.setParent(parent);
        mLogger.debug("using serverlet context " + servletContext.getClass().getName());
        wac.setServletContext(servletContext);

        // This holds toolkits whose config is already listed in contextConfigLocation; the
        // auto-load pass skips them.
        Set usedToolkitNames = new HashSet();
        String configLocation = servletContext.getInitParameter(CONFIG_LOCATION_PARAM);
        // Without the init parameter nothing is auto-added and the context keeps its own default
        // locations.
        if (configLocation != null) {
            // Tokens are trimmed and empty ones are dropped.
            String[] origConfigLocations = StringUtils.tokenizeToStringArray(configLocation, ",; \t\n");
            List configLocations = new ArrayList();

            for (int i = 0; i < origConfigLocations.length; i++) {
                try {
                    // A missing path gives null. A path the container rejects, for example one not
                    // starting with "/", throws MalformedURLException and is skipped below.
                    URL resourcURL = servletContext.getResource(origConfigLocations[i]);
                    if (resourcURL != null) {
                        String resource = resourcURL.toString();
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(resourcURL + " added..");
                        }

                        // The resolved URL string, not the original token, is stored and parsed
                        // for the toolkit name.
                        configLocations.add(resource);
                        String toolkitName = getToolkitNameFromConfigPath(resource);
                        // Blank names are ignored. A second file from the same toolkit is still
                        // loaded; only the name is recorded once.
                        if (toolkitName != null && !"".equals(toolkitName.trim()) && !usedToolkitNames.contains(toolkitName)) {
                            if (mLogger.isDebugEnabled()) {
                                mLogger.debug("toolkit added: " + toolkitName);
                            }
                            usedToolkitNames.add(toolkitName);
                        }

                    } else {
                        // ignore non-existent resources
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug(origConfigLocations[i] + " doesn't exist and will be skipped..");
                        }
                    }
                } catch (MalformedURLException e) {
                    mLogger.error("Skipping resource due to error: " + origConfigLocations[i], e);
                }
            }

            // auto-load the resources of all toolkits not listed above.
            int customConfigFileCount = 0;
            // HashMap key order is undefined, so auto-loaded files follow the listed ones in no
            // fixed order.
            Map toolkitConfigFilePathMap = getToolkitConfigFilePathMap(servletContext);
            Iterator i = toolkitConfigFilePathMap.keySet().iterator();

            while (i.hasNext()) {
                String toolkitName = (String) i.next();

                if (!usedToolkitNames.contains(toolkitName)) {
                    String toolkitResourceConfigFileRelativePath = (String) toolkitConfigFilePathMap.get(toolkitName);
                    configLocations.add(toolkitResourceConfigFileRelativePath);
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("createWebApplicationContext: toolkit: "
                                + toolkitName
                                + ", added config file: "
                                + toolkitResourceConfigFileRelativePath);
                    }
                    customConfigFileCount++;

                } else if (mLogger.isDebugEnabled()) {
                    mLogger.debug("createWebApplicationContext: ignoring toolkit: "
                            + toolkitName
                            + ", this toolkit has already been processed.");
                }
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("createWebApplicationContext: added "
                        + customConfigFileCount
                        + " toolkit config files for custom toolkits.");
            }

            wac.setConfigLocations(StringUtils.toStringArray(configLocations));
        }
        // This runs even when no locations were set. Bean definition errors surface here.
        wac.refresh();

        return wac;
    }

    /**
     * Gets the toolkit name from a configuration resource path.
     * A resource path usually starts with a full/or partial system path.
     * The toolkit name is within a path that contains conf/&lt;toolkitName>/.
     * When no tookkit, or the format is incorrect, null is returned.
     *
     * @return the toolkit name or null.
     */
    public String getToolkitNameFromConfigPath(String configPath) {
        // Greedy ".*" picks the last "conf" segment that has a name and at least one more segment
        // after it. For ".../conf/a/conf/news/resources/x.xml" this yields "news". "conf//x" gives
        // an empty name. Inside the brackets '|' is literal, so it also counts as a separator.
        Pattern p = Pattern.compile(".*[\\\\|/]conf[\\\\|/](.*?)[\\\\|/].+$");
        Matcher m = p.matcher(configPath);
        String result = null;
        if (m.matches()) {
            result = m.group(1);
        }
        return result;
    }

    /**
     * Gets the toolkit name to toolkit config file path map
     */
    protected Map getToolkitConfigFilePathMap(ServletContext context) {
        Map map = new HashMap();

        // read the toolkit-resource-config.xml files
        String path = context.getRealPath(TOOLKITS_PATH);
        int pathLength;

        if (path != null) {
            // Example: path "/srv/app/WEB-INF/conf" (21 chars) minus "/WEB-INF/conf" (13) gives 8.
            // The substring from 8 keeps "/WEB-INF/conf/...".
            pathLength = path.length() - TOOLKITS_PATH.length();
        } else {
            // When no real path is available, no toolkits are auto-loaded.
            return map;
        }

        File confDirectory = new File(path);
        if (confDirectory.exists()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getToolkitConfigFilePathMap: scanning directory for toolkits: " + path);
            }
            File toolkitDirectories[] = FileUtil.getDirectories(confDirectory);
            for (int i = 0; i < toolkitDirectories.length; i++) {
                String toolkitName = toolkitDirectories[i].getName();
                // Only directories holding resources/toolkit-resource-config.xml count as
                // toolkits.
                File toolkitResourceConfig = new File(toolkitDirectories[i], "resources/toolkit-resource-config.xml");
                if (toolkitResourceConfig.exists()) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("getToolkitConfigFilePathMap: found toolkit-resource-config.xml toolkit: "
                                + toolkitName
                                + ", path: "
                                + toolkitResourceConfig.getAbsolutePath());
                    }
                    // Allow spring webapp relative path resolution for tookkit resources
                    map.put(toolkitName, toolkitResourceConfig.getAbsolutePath().substring(pathLength));
                }
            }
        }

        return map;
    }

}
