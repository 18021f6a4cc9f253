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
 * <p>
 * Inserts / removes a configured snippet in the iw-webd.conf file.
 * </p>
 */
public class WebdConfMunger extends CommandLineTool {

    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Constants */
    public static final String START_DELIM_KEY = "munger.startDelim";
    public static final String END_DELIM_KEY = "munger.endDelim";
    public static final String SNIPPET_KEY = "munger.snippet";
    public static final String INSERTION_PATTERN_KEY = "munger.insertionPattern";

    /** Members */

    private File mWebdConf;

    /**
     * <p>
     * Constructor which sets the iw-webd.conf file to work on.
     * </p>
     * 
     * @param webdConfFilePath
     */
    public WebdConfMunger(String webdConfFilePath) {
        setWebdConf(new File(webdConfFilePath));
    }

    /**
     * <p>
     * Munge the iw-webd.conf file in the configured directory.
     * </p>
     */
    public void munge() {
        try {
            Properties config = loadConfig();
            String fileData = FileUtil.readText(getWebdConf());

            // First clean the file, if munged.
            Pattern mungePattern = getMungePattern(config);
            // Removing any earlier block first keeps repeated munge runs from stacking copies of
            // the snippet.
            Matcher m = mungePattern.matcher(fileData);
            if (m.matches()) {
                fileData = cleanInternal(fileData, m);
            }

            Pattern insertionPattern = getInsertionPattern(config);
            m = insertionPattern.matcher(fileData);
            // The configured pattern must match the whole file, with groups 1 and 2 holding the
            // text before and after the insertion point. With no match nothing is inserted, yet
            // the file is still rewritten with any old block removed.
            if (m.matches()) {
                // For example, start "S", snippet "X", end "E", group 1 "a" and group 2 "b"
                // produce "a\nS\n#X\n#\nE\nb".
                fileData = new StringBuffer(m.group(1)).append("\n")
                .append(config.getProperty(START_DELIM_KEY)).append("\n#")
                .append(config.getProperty(SNIPPET_KEY)).append("\n#\n")
                .append(config.getProperty(END_DELIM_KEY)).append("\n")
                .append(m.group(2))
                .toString();
            }
            FileUtil.writeText(getWebdConf(), fileData);
        } catch (IOException e) {
            throw new RuntimeException("Could not munge file, message: " + e.getMessage(), e);
        }
    }

    protected Pattern getInsertionPattern(Properties config) {
        return Pattern.compile(config.getProperty(INSERTION_PATTERN_KEY),
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * The delimiters are used as regex text, not literals. Greedy groups make the match run from
     * the last start delimiter that still has an end delimiter after it up to the last end
     * delimiter, so each run strips one span.
     */
    protected Pattern getMungePattern(Properties config) {
        String startDelim = config.getProperty(START_DELIM_KEY);
        String endDelim = config.getProperty(END_DELIM_KEY);
        return Pattern.compile("(.*)(" + startDelim + ".*" + endDelim + ")(.*)",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    }

    /**
     * <p>
     * Clean the iw-webd.conf file in the configured directory.
     * </p>
     */
    public void clean() {
        try {
            Properties config = loadConfig();
            String fileData = FileUtil.readText(getWebdConf());
            Pattern mungePattern = getMungePattern(config);

            // First clean the file, if munged.
            Matcher m = mungePattern.matcher(fileData);
            if (m.matches()) {
                fileData = cleanInternal(fileData, m);
                // The file is written only when a delimited block was found.
                FileUtil.writeText(getWebdConf(), fileData);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not munge file, message: " + e.getMessage(), e);
        }
    }

    /**
     * matches() is re-run from the beginning. If it fails, the input is returned unchanged.
     */
    protected String cleanInternal(String fileData, Matcher matcher) {
        String result = fileData;
        if (matcher.matches()) {
            result = matcher.group(1) + matcher.group(3);
        }
        return result;
    }

    /**
     * The resource is named after the runtime class, so a subclass reads its own properties. A
     * missing resource gives a null stream, and load then throws NullPointerException.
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
                    + (getWebdConf() == null ? "null" : getWebdConf().getAbsolutePath())
                    + ", message: " + e.getMessage(), e);
        }
        return props;
    }

    /**
     * <p>
     * Returns the iw-webd.conf file, or null if it has not yet been set.
     * </p>
     * 
     * @return the iw-webd.conf file
     */
    public File getWebdConf() {
        return mWebdConf;
    }

    /**
     * <p>
     * Sets the iw-webd.conf file.
     * </p>
     * 
     * @param webdConf the iw-webd.conf file to set
     */
    public void setWebdConf(File webdConf) {
        mWebdConf = webdConf;
    }

    /**
     * <p>
     * Command-line call: either just the file path (munge), or "munge" or
     * "clean" followed by the file path.
     * </p>
     */
    public static void main(String[] args) {
        // One argument munges that path; otherwise args[0] is the operation and args[1] the path.
        // With no arguments this fails at args[0].
        if (args.length == 1) {
            // munge by default
            new WebdConfMunger(args[0]).munge();
        } else if (args[0].equalsIgnoreCase("munge")) {
            new WebdConfMunger(args[1]).munge();
        } else if (args[0].equalsIgnoreCase("clean")) {
            new WebdConfMunger(args[1]).clean();
        } else {
            throw new IllegalArgumentException("Invalid function parameter: " + args[0]);
        }
    }
}
