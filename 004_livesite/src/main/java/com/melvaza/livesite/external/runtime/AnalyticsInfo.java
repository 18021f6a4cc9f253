package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds per-request analytics data. It produces an XML summary of segment and user id, and
 * request attributes holding the page's analytics script.
 */
public class AnalyticsInfo {

    /** Segment returned when the session or profile does not exist */
    private String mDefSegment = "Anonymous";
    /** UserId returned when session or profile does not exist */
    private String mDefUser = "NoUser";

    /** Parameter string identifying the analytics account id */
    private String mAnalyticsAccountID = "Analytics Account ID";

    /** Parameter string identifying the analytics server */
    private String mAnalyticsServer = "Analytics Server";

    /** Parameter string identifying the javascript analytics code */
    private String mAnalyticsJavascriptFile = "Analytics Javascript File";

    /** Logger */
    private Log mLogger = LogFactory.getLog(getClass());

    /**
     * Returns XML containing the user's segment and user id
     * 
     * @param pContext
     *            RequestContext
     * @return Document XML containing the user's segment and user id
     */
    public Document getAnalyticsData(RequestContext pContext) {
        // These defaults stand when the context, session or profile is null, so the result always
        // has both elements with non-empty text.
        String segmentName = mDefSegment;
        String useridVal = mDefUser;
        mLogger.debug("Context in getAnalyticsData is " + pContext);
        mLogger.debug("Session in getAnalyticsData is "
                + (pContext != null ? pContext.getSession() : null));
        if ((pContext != null) && (pContext.getSession() != null)) {
            UserProfile profile = pContext.getSession().getUserProfile();
            mLogger.debug("Profile in getAnalyticsData is " + profile);
            if (profile != null) {
                Set segments = profile.getSegments();
                if (segments != null) {
                    // Only the first segment this set's iterator yields is used, and which one
                    // that is depends on the set's ordering.
                    Iterator iterator = segments.iterator();
                    if (iterator.hasNext()) {
                        segmentName = ((Segment) iterator.next()).getName();
                        // A null or empty segment name falls back to the default. An empty set
                        // never reaches here and leaves the default in place.
                        if ((segmentName == null)
                                || (segmentName.equals(""))) {
                            segmentName = mDefSegment;
                        }
                    }
                }
                // The user id is taken from any existing profile, even one with no segments.
                useridVal = profile.getId();
                if ((useridVal == null) || (useridVal.equals(""))) {
                    useridVal = mDefUser;
                }
            }
        }

        Document doc = Dom4jUtils.newDocument();
        Element analytics = doc.addElement("analytics");

        Element segment = analytics.addElement("segment");
        segment.setText(segmentName);

        Element userid = analytics.addElement("userid");
        userid.setText(useridVal);
        return doc;
    }

    /**
     * Sets the analytics javascript for the page. Nothing is set in preview
     * or when there is no request. The analytics javascript data
     * is stored as a request attribute as follows:
     * <ul>
     *  <li><code>AnalyticsIWOVJS</code>: the iwov analytics variables (as a string)</li>
     *  <li><code>AnalyticsBaseJS</code>: the contents of the configured
     *                  analytics javascript file, or an empty string
     *                  (as a string)</li>
     * </ul>
     * @param pContext
     *         the request context
     * @return
     *         a document with an empty LiveSiteAnalytics root element
     */
    public Document setCoreFunctionality(RequestContext pContext) {
        Document doc = Dom4jUtils.newDocument();
        doc.addElement("LiveSiteAnalytics");

        // Preview is checked before the request. pContext must not be null, since it is first
        // dereferenced here.
        if( pContext.isPreview() ) {
            if( mLogger.isDebugEnabled() ) {
                mLogger.debug("AnalyticsInfo.setCoreFunctionality: RUNTIME "+
                              "not detected, doing nothing.");
            }
            return doc;
        }
        if( pContext.getRequest() == null ) {
            if( mLogger.isDebugEnabled() ) {
                mLogger.debug("AnalyticsInfo.setCoreFunctionality: No request "+
                              "object detected, doing nothing.");
            }
            return doc;
        }


        //methods below can return null
        String segmentName = "";

        if( pContext.getSession() != null
                && pContext.getSession().getUserProfile() != null ) {
            Set segments = pContext.getSession().getUserProfile().getSegments();
            if (segments != null && segments.size() > 0) {
                Segment segment = (Segment) segments.iterator().next();
                segmentName = segment.getName();
            }
        }

        String userName = "";
        if( pContext.getSession() != null ) {
            UserProfile up = pContext.getSession().getUserProfile();
            if( up != null ) {
                userName = up.getUserName();
            }
        }
        // The site must be present. Its name and the page name may be null, and are blanked when
        // the script is built.
        String siteName = pContext.getSite().getName();
        String pageName = pContext.getPageName();

        //analytics account and server parameters
        String accountID = pContext.getParameterString(mAnalyticsAccountID);
        String server = pContext.getParameterString(mAnalyticsServer);

        //analytics-specific javascript; may be null
        String jsFile = pContext.getParameterString(mAnalyticsJavascriptFile);
        if( jsFile == null ) {
            jsFile = "";
        }
        else {
            // With URL prefix "/site/", "$URL_PREFIX/js/a.js" becomes "/site//js/a.js", and the
            // next line turns that into "/site/js/a.js".
            jsFile = jsFile.replaceAll("\\$URL_PREFIX", pContext.getUrlPrefix());
            // Only the first "//" is collapsed; any later one is kept.
            jsFile = jsFile.replaceFirst("//", "/");
        }
        /** Base javascript (gathers analytics data and stores it in vars) */
        String analyticsScript =
        "\n" +
        "\n<!-- Analytics specific javascript code --> " +
        "\n<!-- All the following variables are only defined if an analytics " +
        "\n     component based on the generic analytics component has been " +
        "\n     included on the page. --> " +
        "\n<script type=\"text/javascript\"> " +
        "\n  // the LiveSite configured segment (if any) that the relevant LiveSite " +
        "\n  // user belongs to " +
        "\n  var lsAnalyticsSegment = \"" + (segmentName == null ? "" : escapeJs(segmentName)) + "\"; " +
        "\n  // the name (if any) of the relevant LiveSite user " +
        "\n  var lsAnalyticsUser = \"" + (userName == null ? "" : escapeJs(userName)) + "\"; " +
        "\n  // the name of the relevant LiveSite site " +
        "\n  var lsAnalyticsSite = \"" + (siteName == null ? "" : escapeJs(siteName)) + "\"; " +
        "\n  // the name of the relevant LiveSite page " +
        "\n  var lsAnalyticsPage = \"" + (pageName == null ? "" : escapeJs(pageName)) + "\"; " +
        "\n  // the relative path name of the relevant LiveSite page in the " +
        "\n  // LiveSite site " +
        "\n  var lsAnalyticsPath = location.pathname; " +
        "\n  // the account ID (if any) on the server that collects analytics data " +
        "\n  // provided by the relevant analytics vendor " +
        "\n  var lsAnalyticsAccountid = \"" + (accountID == null ? "" : escapeJs(accountID)) + "\"; " +
        "\n  // the analytics server (if any) that collects analytics data provided " +
        "\n  // by the relevant analytics vendor " +
        "\n  var lsAnalyticsServer = \"" + (server == null ? "" : escapeJs(server)) + "\"; " +
        "\n</script>" +
        "\n" +
        "\n";

        // This is stored before the file read, so the variables are available even when reading
        // the script file fails.
        pContext.getRequest().setAttribute( "AnalyticsIWOVJS", analyticsScript);

        //read in the analyics-specific js from the filedal and store as request attribute
        String jsFileContent = "";
        // This is true only for the empty string, which means no script file parameter was
        // configured.
        if( !jsFile.matches("") ) {
            try {
                // The path is resolved under the file store root, so root "/r" and "js/a.js" give
                // "/r/js/a.js".
                jsFileContent = pContext.getFileDal().read(
                    pContext.getFileDal().getRoot() + "/" + jsFile);
            }
            catch(Exception e) {
                // Any read failure is logged at debug level only and leaves the content empty.
                mLogger.debug("setCoreFunctionality: unable to read specified " +
                              "analytics js file", e);
            }
        }
        // Once past the preview and request checks, this is always set, either to the file content
        // or to an empty string.
        pContext.getRequest().setAttribute("AnalyticsBaseJS", jsFileContent);
        return doc;
    }

    /**
     * Escapes a value for use inside a double-quoted javascript string
     * literal embedded in an html script block.
     */
    private static String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets and ampersands are written as unicode escapes so the value cannot
                // close the surrounding script element. The string's value in javascript stays the
                // same.
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
