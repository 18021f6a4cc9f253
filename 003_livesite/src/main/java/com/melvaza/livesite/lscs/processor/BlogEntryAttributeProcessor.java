package com.melvaza.livesite.lscs.processor;

import com.melvaza.cssdk.filesys.CSFile;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Retrieves the BlogName based on the path
 */
public class BlogEntryAttributeProcessor extends ContentAttributeProcessor {

    /**
     * Captures the folder path between the data directory and the file name as the blog name.
     */ 
    public static final Pattern BLOG_NAME_PATTERN = Pattern
        .compile(".+[\\\\|/]data[\\\\|/](.*)?[\\\\|/].+");
    
    public static final String BLOG_NAME_FIELD = "BlogName";
    
    @Override
    public void handleProcessAttributes(CSFile inputFile,
                                        LSCSXmlHelper lscshelper, Map tuple,
                                        Properties cmdLineArgs)
    throws RuntimeException {
        // The parent adds the standard EAs and XML data first. The blog name is put afterwards, so
        // it replaces any value already stored under the same key.
        super.handleProcessAttributes(inputFile, lscshelper, tuple, cmdLineArgs);
        
        String blogName = getBlogName(tuple);
        
        // get all lscs keys that need the BlogName field
        List keys = obtainLscsKeys(BLOG_NAME_FIELD);
        if (!keys.isEmpty()) {
            Iterator keysItr = keys.iterator();
            while (keysItr != null && keysItr.hasNext()) {
                String tmpKey = (String)keysItr.next();
                // store the blog name under each LSCS key
                tuple.put(tmpKey, blogName);
                logDebug("handleProcessAttributes: added field: " + tmpKey + ", categoryId: " +
                         blogName);
            }
        }
    }
    
    /**
     * Blog names are the folder structure under the data dir. So the file system/content projects look like:
     * 
     * Top level site
     * |-data
     *   |-folder1
     *     |-task1
     *     |-task2
     *   |-folder2
     * 
     * @param tuple tuple holding the ast_path of the file
     * @return the blog name, or an empty string if the path does not match
     */
    protected String getBlogName(Map tuple) {
        String name = "";
        String path = (String)tuple.get("ast_path");
        // The greedy leading part picks the last data folder that still has a folder and a file
        // name after it. The group runs to the last separator, so site/data/a/b/task1 yields a/b.
        // Each separator class also accepts a pipe.
        Pattern pattern = getBlogNamePattern(path);
        Matcher m = pattern.matcher(path);
        if (m.matches()) {
            name = m.group(1);
        } else {
            logError("getBlogName: could not parse blog name from path: " + path + " using pattern: " + BLOG_NAME_PATTERN.pattern());
        }
        // A path that does not match still gives the empty name, and that empty name is stored
        // under every key.
        return name;
    }
    
    /**
     * override if needed
     * @param path path of the file
     * @return the pattern used to extract the blog name
     */
    protected Pattern getBlogNamePattern(String path) {
        // Subclasses may override this and choose a pattern per path. Group 1 must hold the name.
        return BLOG_NAME_PATTERN;
    }

}
