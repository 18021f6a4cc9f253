/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * The folder that holds the stand-in content server's data (system property cssdk.root, default
 * ${java.io.tmpdir}/livesite-cs). Vpaths map onto it one to one (/default/main/WORKAREA/wa/x is
 * &lt;root&gt;/default/main/WORKAREA/wa/x). Beside each file or folder a properties file ".cs-&lt;name&gt;" keeps its
 * extended attributes, lock and revision. In the root: users.properties (users, groups, roles),
 * .sessions.properties (open sessions), .associations (asset associations) and .workflow/ (jobs).
 */
public final class Repository {

    public static final String META_PREFIX = ".cs-";

    private Repository() {
    }

    public static File root() {
        String fallback = new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath();
        File root = new File(System.getProperty("cssdk.root", fallback));
        root.mkdirs();
        return root;
    }

    public static File file(CSVPath vpath) {
        return new File(root(), vpath.getPathNoServer().toString());
    }

    public static File metaFile(File file) {
        return new File(file.getParentFile(), META_PREFIX + file.getName());
    }

    public static synchronized Properties load(File file) {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return props;
    }

    public static synchronized void store(File file, Properties props) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    public static Properties meta(File file) {
        return load(metaFile(file));
    }

    public static void storeMeta(File file, Properties meta) {
        File metaFile = metaFile(file);
        if (meta.isEmpty()) {
            metaFile.delete();
        } else {
            store(metaFile, meta);
        }
    }

    /** Names in a folder, without the side files. */
    public static List<String> childNames(File dir) {
        List<String> names = new ArrayList<String>();
        String[] list = dir.list();
        if (list != null) {
            for (String name : list) {
                if (!name.startsWith(META_PREFIX) && !name.startsWith(".")) {
                    names.add(name);
                }
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    // users, groups and roles: users.properties

    /**
     * users.properties: user.&lt;name&gt;.fullName, .email, .password, .roles (comma separated), .master (true/false),
     * .property.&lt;key&gt;; group.&lt;name&gt;.users, .displayName, .roles; role.&lt;name&gt;.operations,
     * .overrideWorkareaPermissions. When missing it is made with the user running this program as a master user.
     */
    public static File usersFile() {
        File file = new File(root(), "users.properties");
        if (!file.exists()) {
            Properties props = new Properties();
            String me = System.getProperty("user.name");
            props.setProperty("user." + me + ".fullName", me);
            props.setProperty("user." + me + ".master", "true");
            store(file, props);
        }
        return file;
    }

    public static String setting(String key) {
        return load(usersFile()).getProperty(key);
    }

    public static synchronized void setSetting(String key, String value) {
        Properties props = load(usersFile());
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        store(usersFile(), props);
    }

    public static List<String> settingNames(String prefix, String suffix) {
        List<String> names = new ArrayList<String>();
        for (String key : load(usersFile()).stringPropertyNames()) {
            if (key.startsWith(prefix) && key.endsWith(suffix) && key.length() > prefix.length() + suffix.length()) {
                String name = key.substring(prefix.length(), key.length() - suffix.length());
                if (!name.contains(".") && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    public static List<String> list(String value) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    public static boolean userExists(String name) {
        for (String key : load(usersFile()).stringPropertyNames()) {
            if (key.startsWith("user." + name + ".")) {
                return true;
            }
        }
        return false;
    }

    public static boolean groupExists(String name) {
        for (String key : load(usersFile()).stringPropertyNames()) {
            if (key.startsWith("group." + name + ".")) {
                return true;
            }
        }
        return false;
    }

    // sessions: .sessions.properties, session string = user name

    public static String openSession(String user) {
        String session = UUID.randomUUID().toString().replace("-", ""); // word characters only: callers read it with \w+
        File file = new File(root(), ".sessions.properties");
        synchronized (Repository.class) {
            Properties props = load(file);
            props.setProperty(session, user);
            store(file, props);
        }
        return session;
    }

    public static String sessionUser(String session) {
        return (session == null) ? null : load(new File(root(), ".sessions.properties")).getProperty(session);
    }

    public static synchronized void endSession(String session) {
        File file = new File(root(), ".sessions.properties");
        Properties props = load(file);
        props.remove(session);
        store(file, props);
    }

    static CSException error(int code, String message) {
        return new CSException(code, message);
    }
}
