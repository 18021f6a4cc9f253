/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

import com.melvaza.wcm.lscs.query.Constraint;
import com.melvaza.wcm.lscs.query.QueryParser;
import com.melvaza.wcm.rules.engine.RulesEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Answers queries from content records. With a context string (an area vpath) the records are
 * that area's files in the content server stand-in's folder ({@code cssdk.root}, default
 * {@code ${java.io.tmpdir}/livesite-cs}); with only a project (a branch) they are the records
 * deployed to {@code <lscs.root>/<project>/...} (system property {@code lscs.root}, default
 * {@code ${java.io.tmpdir}/livesite-lscs}; the rules of a project are read there too). A record is any file there; its
 * attributes are Name (path below the context), Size, CreateDate, LastModifiedDate (in
 * {@link #getAttributeDateFormat()}) and the extended attributes kept beside it in
 * {@code .cs-<name>}. Its text is the file's content.
 */
public class Client {

    /** Date format of the date attributes. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Properties mProperties;
    private String mProject;
    private String mContext;
    private String mSession;

    Client(Properties properties) {
        mProperties = properties == null ? new Properties() : properties;
        mSession = mProperties.getProperty("lscs.sessionstring");
    }

    /** The folder that holds the deployed records. */
    public static File getRoot() {
        return new File(System.getProperty("lscs.root", new File(System.getProperty("java.io.tmpdir"), "livesite-lscs").getPath()));
    }

    /** The content server stand-in's folder. */
    static File getContentServerRoot() {
        return new File(System.getProperty("cssdk.root", new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath()));
    }

    public void setProject(String project) {
        mProject = project;
    }

    public void setContextString(String context) {
        mContext = context;
    }

    public void setSessionString(String session) {
        mSession = session;
    }

    public String getAttributeDateFormat() throws LSCSException {
        return DATE_FORMAT;
    }

    /**
     * Runs a query (the text of a Query or constraint) and returns the records from start, at
     * most count of them (count below 0: all), in path order.
     */
    public LSCSIterator<Document> getDocuments(String query, int start, int count) throws LSCSException {
        Constraint constraint;
        try {
            constraint = QueryParser.parse(query);
        } catch (IllegalArgumentException e) {
            throw new LSCSException(e.getMessage(), e);
        }
        List<Document> found = new ArrayList<Document>();
        File base = getContextFolder();
        for (String path : listRecords(base)) {
            File file = new File(base, path);
            Map<String, String> attributes = readAttributes(file, path);
            if (constraint.matches(attributes, readContent(file))) {
                found.add(new Document(getContextPath(), path, UUID.nameUUIDFromBytes((getContextPath() + "/" + path).getBytes(StandardCharsets.UTF_8)).toString(), attributes));
            }
        }
        int from = Math.min(Math.max(start, 0), found.size());
        int to = (count < 0) ? found.size() : Math.min(found.size(), from + count);
        return new LSCSIterator<Document>(new ArrayList<Document>(found.subList(from, to)), found.size());
    }

    /**
     * The attributes that records of one form type carry (records whose
     * TeamSite/Templating/DCR/Type is dcrType), by name; DATE where every value is a date,
     * NUMBER where every value is a number, STRING otherwise.
     */
    public Map getAttributeInfoMap(AttributeInfo.AttributeInfoType type, String dcrType) throws LSCSException {
        Map<String, List<String>> values = new TreeMap<String, List<String>>();
        File base = getContextFolder();
        for (String path : listRecords(base)) {
            File file = new File(base, path);
            Map<String, String> ea = readExtendedAttributes(file);
            if (dcrType != null && dcrType.equals(ea.get("TeamSite/Templating/DCR/Type"))) {
                for (Map.Entry<String, String> e : ea.entrySet()) {
                    if (!values.containsKey(e.getKey())) {
                        values.put(e.getKey(), new ArrayList<String>());
                    }
                    values.get(e.getKey()).add(e.getValue());
                }
            }
        }
        Map<String, AttributeInfo> infos = new LinkedHashMap<String, AttributeInfo>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            infos.put(e.getKey(), new AttributeInfo(e.getKey(), typeOf(e.getValue())));
        }
        return infos;
    }

    /** Runs a rules engine request (values or execute) on the rules of this client's project. */
    public RulesEngineClientResponse executeRule(RulesEngineClientRequest request) {
        String project = request.getProject() != null ? request.getProject() : mProject;
        try {
            project = (project == null) ? null : URLDecoder.decode(project, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        File rulesFolder = (project == null) ? getRoot() : new File(getRoot(), trim(project));
        RulesEngine engine = new RulesEngine(rulesFolder);
        org.dom4j.Document response = (request.getType() == RulesEngineClientRequest.REREQUEST_TYPE.EXECUTE)
            ? engine.execute(request.getDocument()) : engine.values(request.getDocument());
        return new RulesEngineClientResponse(200, response);
    }

    private String getContextPath() {
        return (mContext != null) ? mContext : ((mProject != null) ? mProject : "/");
    }

    private File getContextFolder() {
        return (mContext != null) ? new File(getContentServerRoot(), trim(mContext)) : new File(getRoot(), trim(getContextPath()));
    }

    private static String trim(String path) {
        String p = path.replace('\\', '/').replaceFirst("^//[^/]*", "");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static List<String> listRecords(File base) {
        List<String> paths = new ArrayList<String>();
        collect(base, "", paths);
        Collections.sort(paths);
        return paths;
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", paths);
            } else {
                paths.add(prefix + child.getName());
            }
        }
    }

    private static Map<String, String> readAttributes(File file, String path) throws LSCSException {
        Map<String, String> attributes = new TreeMap<String, String>();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
            BasicFileAttributes basic = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            attributes.put("Name", path);
            attributes.put("Size", Long.toString(basic.size()));
            attributes.put("CreateDate", format.format(new Date(basic.creationTime().toMillis())));
            attributes.put("LastModifiedDate", format.format(new Date(basic.lastModifiedTime().toMillis())));
        } catch (IOException e) {
            throw new LSCSException("Cannot read record " + file, e);
        }
        attributes.putAll(readExtendedAttributes(file));
        return attributes;
    }

    /** The extended attributes kept beside a file in .cs-&lt;name&gt; (keys ea.&lt;name&gt;). */
    static Map<String, String> readExtendedAttributes(File file) throws LSCSException {
        Map<String, String> ea = new TreeMap<String, String>();
        File side = new File(file.getParentFile(), ".cs-" + file.getName());
        if (side.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(side)) {
                props.load(in);
            } catch (IOException e) {
                throw new LSCSException("Cannot read attributes of " + file, e);
            }
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("ea.")) {
                    ea.put(key.substring(3), props.getProperty(key));
                }
            }
        }
        return ea;
    }

    private static String readContent(File file) throws LSCSException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LSCSException("Cannot read record " + file, e);
        }
    }

    private static AttributeInfo.AttributeType typeOf(List<String> values) {
        boolean dates = true;
        boolean numbers = true;
        for (String v : values) {
            try {
                new SimpleDateFormat(DATE_FORMAT).parse(v);
            } catch (java.text.ParseException e) {
                dates = false;
            }
            try {
                new java.math.BigDecimal(v.trim());
            } catch (NumberFormatException e) {
                numbers = false;
            }
        }
        return dates ? AttributeInfo.AttributeType.DATE : (numbers ? AttributeInfo.AttributeType.NUMBER : AttributeInfo.AttributeType.STRING);
    }
}
