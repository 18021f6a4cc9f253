/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The server configuration &lt;iw.configs&gt;/iw.cfg ([section] lines, then key=value lines), over
 * defaults that point at this machine: [iwwebd] host=localhost, default_protocol=http,
 * http_port=8080; [iwsend_mail] mailserver=localhost.
 */
public class IWConfig {

    private final Map<String, String> mValues = new HashMap<String, String>();

    public static IWConfig getConfig() {
        return new IWConfig(new File(InstalledLocations.getInstance().getIwconfigs(), "iw.cfg"));
    }

    private IWConfig(File file) {
        mValues.put("iwwebd.host", "localhost");
        mValues.put("iwwebd.default_protocol", "http");
        mValues.put("iwwebd.http_port", "8080");
        mValues.put("iwsend_mail.mailserver", "localhost");
        if (file.isFile()) {
            try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String section = "";
                for (String line; (line = in.readLine()) != null;) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).trim();
                    } else if (!line.startsWith("#") && line.indexOf('=') > 0) {
                        int eq = line.indexOf('=');
                        mValues.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    public String getString(String section, String key) {
        return mValues.get(section + "." + key);
    }

    public String getString(String section, String key, String defaultValue) {
        String value = getString(section, key);
        return (value == null) ? defaultValue : value;
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
}
