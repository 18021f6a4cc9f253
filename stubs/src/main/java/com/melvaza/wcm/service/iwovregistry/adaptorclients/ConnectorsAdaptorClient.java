/* Stand-in for the maker's registry service client, written from the project's callers. */
package com.melvaza.wcm.service.iwovregistry.adaptorclients;

import com.melvaza.wcm.service.iwovregistry.adaptorclients.context.ContextProperties;
import com.melvaza.wcm.service.iwovregistry.common.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connector settings kept in the content server stand-in's folder:
 * &lt;cssdk.root&gt;/iwovregistry/&lt;service id&gt;/&lt;connector id&gt;.properties.
 */
public class ConnectorsAdaptorClient {

    public Map getConnectorDetails(String connectorId, ContextProperties context) throws ConfigException {
        Map<String, String> details = new HashMap<String, String>();
        Properties props = load(file(connectorId, context));
        for (String key : props.stringPropertyNames()) {
            details.put(key, props.getProperty(key));
        }
        return details;
    }

    /** Adds (or replaces) the given settings and answers what was stored. */
    public String addConnectorDetails(String connectorId, Map details, ContextProperties context) throws ConfigException {
        File file = file(connectorId, context);
        Properties props = load(file);
        for (Object e : details.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            if (entry.getValue() != null) {
                props.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new ConfigException("Cannot write " + file, e);
        }
        return "stored " + details.keySet() + " for " + connectorId;
    }

    private static File file(String connectorId, ContextProperties context) {
        File root = new File(System.getProperty("cssdk.root", new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath()));
        return new File(new File(new File(root, "iwovregistry"), String.valueOf(context.getServiceId())), connectorId + ".properties");
    }

    private static Properties load(File file) throws ConfigException {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new ConfigException("Cannot read " + file, e);
            }
        }
        return props;
    }
}
