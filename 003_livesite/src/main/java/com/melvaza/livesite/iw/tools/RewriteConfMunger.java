package com.melvaza.livesite.iw.tools;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.tools.CommandLineTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inserts a configured snippet between start and end delimiters in rewrite.conf, or removes it.
 * Its settings come from a properties resource named after the class.
 */
public class RewriteConfMunger extends CommandLineTool {

    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Constants */
    public static final String START_DELIM_KEY = "munger.startDelim";
    public static final String END_DELIM_KEY = "munger.endDelim";
    public static final String SNIPPET_KEY = "munger.snippet";
    public static final String INSERTION_PATTERN_KEY = "munger.insertionPattern";

    /** Members */

    private File mRewriteConf;

    /**
     * <p>
     * Constructor which sets the rewrite.conf file to work on.
     * </p>
     * 
     * @param rewriteConfFilePath
     */
    public RewriteConfMunger(String rewriteConfFilePath) {
        setRewriteConf(new File(rewriteConfFilePath));
    }

    /**
     * <p>
     * Munge the rewrite.conf file in the configured directory.
     * </p>
     */
    public void munge() {
        try {
            Properties config = loadConfig();
            String fileData = FileUtil.readText(getRewriteConf());

            // First clean the file, if munged.
            Pattern mungePattern = getMungePattern(config);
            // Any earlier delimited block is removed before inserting, so running munge twice
            // leaves one block rather than two.
            Matcher m = mungePattern.matcher(fileData);
            if (m.matches()) {
                fileData = cleanInternal(fileData, m);
            }

            // now put the content back in.
            Pattern insertionPattern = getInsertionPattern(config);
            m = insertionPattern.matcher(fileData);
            // The insertion pattern must match the whole file and capture the text before and
            // after the insertion point as groups 1 and 2. With no match nothing is inserted, but
            // the file is still written with any old block removed.
            if (m.matches()) {
                // With start "S", snippet "X", end "E", group 1 "a" and group 2 "b", the result is
                // "a\nS\n#X\n#\nE\nb".
                fileData = new StringBuffer(m.group(1)).append("\n")
                .append(config.getProperty(START_DELIM_KEY)).append("\n#")
                .append(config.getProperty(SNIPPET_KEY)).append("\n#\n")
                .append(config.getProperty(END_DELIM_KEY)).append("\n")
                .append(m.group(2))
                .toString();
            }
            FileUtil.writeText(getRewriteConf(), fileData);
        } catch (IOException e) {
            throw new RuntimeException("Could not munge file, message: " + e.getMessage(), e);
        }
    }

    protected Pattern getInsertionPattern(Properties config) {
        return Pattern.compile(config.getProperty(INSERTION_PATTERN_KEY),
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * The delimiters are spliced into the regex as written, so any regex metacharacters in them
     * are not matched literally. Because the groups are greedy, the match runs from the last start
     * delimiter that has an end delimiter after it to the last end delimiter, so one run strips
     * only one such span.
     */
    protected Pattern getMungePattern(Properties config) {
        String startDelim = config.getProperty(START_DELIM_KEY);
        String endDelim = config.getProperty(END_DELIM_KEY);
        return Pattern.compile("(.*)(" + startDelim + ".*" + endDelim + ")(.*)",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * <p>
     * Clean the rewrite.conf file in the configured directory.
     * </p>
     */
    public void clean() {
        try {
            Properties config = loadConfig();
            String fileData = FileUtil.readText(getRewriteConf());
            Pattern mungePattern = getMungePattern(config);

            // First clean the file, if munged.
            Matcher m = mungePattern.matcher(fileData);
            if (m.matches()) {
                fileData = cleanInternal(fileData, m);
                // The file is rewritten only when a block was found, so a clean file is left
                // untouched.
                FileUtil.writeText(getRewriteConf(), fileData);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not munge file, message: " + e.getMessage(), e);
        }
    }

    /**
     * Calling matches() again re-runs the match from the start. On no match the text is returned
     * unchanged.
     */
    protected String cleanInternal(String fileData, Matcher matcher) {
        String result = fileData;
        if (matcher.matches()) {
            result = matcher.group(1) + matcher.group(3);
        }
        return result;
    }

    /**
     * The resource path follows the runtime class, so a subclass loads its own properties file. A
     * missing resource gives a null stream, which load rejects with NullPointerException.
     */
    protected Properties loadConfig() {
        Properties props = new Properties();

        try {
            String resourcePath = this.getClass().getName().replace(".", "/") + ".properties";
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("loadConfig: loading configuration from resource: " + resourcePath);
            }
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read server xml file: "
                    + (getRewriteConf() == null ? "null" : getRewriteConf().getAbsolutePath())
                    + ", message: " + e.getMessage(), e);
        }
        return props;
    }

    /**
     * <p>
     * Returns the rewrite.conf file, or null if it has not yet been set.
     * </p>
     * 
     * @return the rewrite.conf file
     */
    public File getRewriteConf() {
        return mRewriteConf;
    }

    /**
     * <p>
     * Sets the rewrite.conf file.
     * </p>
     * 
     * @param rewriteConf the rewrite.conf file to set
     */
    public void setRewriteConf(File rewriteConf) {
        mRewriteConf = rewriteConf;
    }

    /**
     * <p>
     * Command-line call: either just the file path (munge), or "munge" or
     * "clean" followed by the file path.
     * </p>
     */
    public static void main(String[] args) {
        // One argument means munge that path; otherwise args[0] names the operation and args[1]
        // the path. With no arguments this fails at args[0].
        if (args.length == 1) {
            // munge by default
            new RewriteConfMunger(args[0]).munge();
        } else if (args[0].equalsIgnoreCase("munge")) {
            new RewriteConfMunger(args[1]).munge();
        } else if (args[0].equalsIgnoreCase("clean")) {
            new RewriteConfMunger(args[1]).clean();
        } else {
            throw new IllegalArgumentException("Invalid function parameter: " + args[0]);
        }
    }
}
