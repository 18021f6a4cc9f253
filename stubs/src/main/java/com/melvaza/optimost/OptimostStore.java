/* Stand-in for the Optimost A/B-testing service (its data), written from the project's callers. */
package com.melvaza.optimost;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The folder that holds the service's data (system property optimost.root, default
 * ${java.io.tmpdir}/livesite-optimost): accounts.properties, and per account id a folder with
 * next-id and one XML file per portfolio, counter and subject (experiment page).
 */
final class OptimostStore {

    private OptimostStore() {
    }

    static File root() {
        File root = new File(System.getProperty("optimost.root", new File(System.getProperty("java.io.tmpdir"), "livesite-optimost").getPath()));
        root.mkdirs();
        return root;
    }

    static Properties accounts() {
        Properties props = new Properties();
        File file = new File(root(), "accounts.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return props;
    }

    static synchronized long nextId(String accountId) {
        File file = new File(new File(root(), accountId), "next-id");
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        long id = Long.parseLong(props.getProperty("id", "1"));
        props.setProperty("id", Long.toString(id + 1));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        return id;
    }

    static File file(String accountId, String kind, long id) {
        return new File(new File(root(), accountId), kind + "-" + id + ".xml");
    }

    static synchronized void save(String accountId, String kind, long id, Object object) {
        File file = file(accountId, kind, id);
        file.getParentFile().mkdirs();
        try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    static synchronized <T> T load(String accountId, String kind, long id, Class<T> type) {
        File file = file(accountId, kind, id);
        if (!file.isFile()) {
            return null;
        }
        try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
            return type.cast(in.readObject());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    static synchronized boolean delete(String accountId, String kind, long id) {
        return file(accountId, kind, id).delete();
    }
}
