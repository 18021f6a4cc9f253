package com.melvaza.livesite.iw.tools;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.tools.CommandLineTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Adds or removes Tomcat Context elements in server.xml for each name listed in munger.contexts.
 */
public class ServerXmlMunger extends CommandLineTool {

    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Constants */
    public static final String CONTEXTS_KEY = "munger.contexts";

    /** Members */

    private File mServerXmlFile;

    /**
     * <p>
     * Constructor which sets the server.xml file to work on.
     * </p>
     * 
     * @param serverXmlPath
     */
    public ServerXmlMunger(String serverXmlPath) {
        mServerXmlFile = new File(serverXmlPath);
    }

    /**
     * <p>
     * Munge the server.xml file in the configured directory.
     * </p>
     */
    public void munge() {
        Properties config = loadConfig();

        Document doc = Dom4jUtils.newDocument(getServerXmlFile());
        // Entries are not trimmed, so "a, b" yields the name " b" and the key " b.docBase". If the
        // key is missing, loadConfig only warns and split then throws NullPointerException.
        String[] contexts = config.getProperty(CONTEXTS_KEY).split(",");

        // All contexts are changed in memory and the file is written once at the end. A failure
        // partway through leaves the file unchanged.
        for (String context : contexts) {
            mungeContext(context, doc, config);
        }

        try {
            FileUtil.writeText(getServerXmlFile(), Dom4jUtils.toString(doc));
        } catch (IOException e) {
            throw new RuntimeException("Could not write server xml file: "
                    + getServerXmlFile().getAbsolutePath() + ", message: " + e.getMessage(), e);
        }
    }

    protected void mungeContext(String context, Document doc, Properties config) {
        Element element = getContextElement(context, doc, true);

        // Properties are keyed by context name, so context "foo" reads "foo.docBase" and
        // "foo.reloadable". An existing element is reused, so its values are overwritten rather
        // than duplicated.
        element.addAttribute("docBase", config.getProperty(context + ".docBase"));
        element.addAttribute("reloadable", config.getProperty(context + ".reloadable"));
    }

    public void clean() {
        Properties config = loadConfig();

        Document doc = Dom4jUtils.newDocument(getServerXmlFile());
        String[] contexts = config.getProperty(CONTEXTS_KEY).split(",");

        for (String context : contexts) {
            cleanContext(context, doc);
        }

        try {
            FileUtil.writeText(getServerXmlFile(), Dom4jUtils.toString(doc));
        } catch (IOException e) {
            throw new RuntimeException("Could not write server xml file: "
                    + getServerXmlFile().getAbsolutePath() + ", message: " + e.getMessage(), e);
        }
    }

    public void cleanContext(String context, Document doc) {
        Element element = getContextElement(context, doc, false);

        if (element != null) {
            Element parent = element.getParent();
            // Removal goes through the parent's content list. Only the first matching Context is
            // removed per run.
            parent.content().remove(parent.indexOf(element));
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("cleanContext: removed context: " + context);
            }
        }
    }

    /**
     * <p>
     * Gets the appropriate context XML element, or null if it doesn't
     * exist (create is false).
     * </p>
     * 
     * @param context the context given as munger.contexts property
     * @param doc Document for server.xml
     * @param create flag which determines if the element should be created if it
     *            does not exist (true) or if null is acceptable (false)
     * 
     * @return the appropriate context element from server.xml
     */
    protected Element getContextElement(String context, Document doc, boolean create) {
        // Context "foo" matches Context[@path='/foo']. Only the first matching element is
        // returned, so duplicates are never seen here.
        Element element = (Element) doc.selectSingleNode("/Server/Service/Engine/Host/Context"
                + "[@path='/" + context + "']");

        if (element == null) {
            if (!create) {
                return null;
            }
            // A new context is always placed directly after the iw-cc context, which must exist.
            // Several new contexts therefore end up in reverse order of the munger.contexts list.
            Element ccElement = (Element) doc
            .selectSingleNode("/Server/Service/Engine/Host/Context[@path='/iw-cc']");
            if (ccElement == null) {
                throw new RuntimeException(
                "Could not find iw-cc context in server xml -- this context is required.");
            }

            Element parent = ccElement.getParent();

            element = DocumentHelper.createElement("Context");

            List content = parent.content();
            content.add(parent.indexOf(ccElement) + 1, element);

            // The path is set after insertion. docBase and reloadable are added by mungeContext.
            element.addAttribute("path", "/" + context);
            // the other attributes are added by munge()
        }
        return element;
    }

    protected Properties loadConfig() {
        Properties props = new Properties();

        try {
            // Unlike the other mungers, this path is fixed to ServerXmlMunger, so subclasses share
            // one resource.
            String resourcePath = ServerXmlMunger.class.getName().replace(".", "/")
            + ".properties";
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("loadConfig: loading configuration from resource: " + resourcePath);
            }
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                props.load(in);
            }

            String contexts = props.getProperty(CONTEXTS_KEY);
            if (contexts == null && mLogger.isWarnEnabled()) {
                mLogger.warn("loadConfig: missing required properties key: " + CONTEXTS_KEY);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read server xml file: "
                    + (getServerXmlFile() == null ? "null" : getServerXmlFile().getAbsolutePath())
                    + ", message: " + e.getMessage(), e);
        }
        return props;
    }

    /**
     * <p>
     * Returns the server.xml file, or null if it has not yet been set.
     * </p>
     * 
     * @return the server.xml file
     */
    public File getServerXmlFile() {
        return mServerXmlFile;
    }

    /**
     * <p>
     * Sets the server.xml file.
     * </p>
     * 
     * @param serverXml the server.xml file to set
     */
    public void setServerXmlFile(File serverXml) {
        mServerXmlFile = serverXml;
    }

    /**
     * <p>
     * Command-line call: either just the file path (munge), or "munge" or
     * "clean" followed by the file path.
     * </p>
     */
    public static void main(String[] args) {
        // One argument means munge that path; otherwise args[0] picks the operation and args[1]
        // the path.
        if (args.length == 1) {
            // munge by default
            new ServerXmlMunger(args[0]).munge();
        } else if (args[0].equalsIgnoreCase("munge")) {
            new ServerXmlMunger(args[1]).munge();
        } else if (args[0].equalsIgnoreCase("clean")) {
            new ServerXmlMunger(args[1]).clean();
        } else {
            throw new IllegalArgumentException("Invalid function parameter: " + args[0]);
        }
    }
}
