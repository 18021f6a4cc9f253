/*
 * Builds analytics data for a page request from the session's user profile. getAnalyticsData
 * returns a small XML document holding a segment name and a user id, each falling back to a
 * default. setCoreFunctionality runs only at runtime with an HTTP request present. It stores two
 * request attributes: a script block declaring analytics variables, and the text of a configured
 * javascript file. It returns an otherwise empty LiveSiteAnalytics document either way, and every
 * value placed in the script passes through escapeScriptString first.
 */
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

public class AnalyticsInfo {
  /**
   * Fallbacks used by getAnalyticsData when there is no profile, when the segment name is null or
   * empty, or when the profile id is null or empty.
   */
  private String mDefSegment = "Anonymous";
  private String mDefUser = "NoUser";

  //The Analytics account ID that will be used to send data to the Analytics server.
  private String mAnalyticsAccountID = "Analytics Account ID";

  //The Analytics server that will be used to receive data.
  private String mAnalyticsServer = "Analytics Server";

  //The path to a javascript file to be included on pages using analytics components. Use $URL_PREFIX 
  // as a portable way of specifying an LS export path.
  private String mAnalyticsJavascriptFile = "Analytics Javascript File";
  
  /**
   * Per-instance logger named after the runtime class, so a subclass logs under its own name.
   */
  private Log mLogger = LogFactory.getLog(getClass());  

  /*
   * Fetches information about the current user and returns an XML
   * document with the segment and the user id
   */
  public Document getAnalyticsData(RequestContext context) {
    String segmentName = mDefSegment;
    String useridVal= mDefUser;
    mLogger.debug("Context in getAnalyticsData is " + context);
    mLogger.debug("Session in getAnalyticsData is " + context.getSession());
    if (context != null && context.getSession() != null) {
      UserProfile profile  = context.getSession().getUserProfile();
      mLogger.debug("Profile in getAnalyticsData is " + profile);
      if (profile != null) {
        Set s = profile.getSegments();
        if (s != null) {
          Iterator i = s.iterator();
          // Only the first element the iterator yields is used, so which segment is reported
          // depends on the set implementation's order.
          if (i.hasNext()) {
            segmentName = ((Segment) i.next()).getName();
            if (segmentName == null || segmentName.equals("")) {
              segmentName = mDefSegment;
            }
          }
        }

        // Read even when the profile has no segments, so the user id does not depend on the
        // segment lookup.
        useridVal = profile.getId();
        if (useridVal == null || useridVal.equals("")) {
          useridVal= mDefUser;
        }
      }
    }

    // Result shape is analytics with a segment child and a userid child, e.g. segment "Anonymous"
    // and userid "NoUser" for a request without a profile.
    Document doc =Dom4jUtils.newDocument();

    Element analytics =doc.addElement("analytics");
    Element segment = analytics.addElement("segment");
    segment.setText(segmentName);
    Element userid =analytics.addElement("userid");
    userid.setText(useridVal);

    return doc;
  }

  /**
   * Sets variables processed in the xsl and dropped into the base template file
   */
  public Document setCoreFunctionality(RequestContext context) {

    // Each value starts empty, so a missing session, profile or segment leaves an empty string in
    // the script rather than a default.
    String segmentName = "";
    String userName = ""; 
    String siteName = "";
    String pageName ="";
    String accountID ="";
    String server ="";
    String jsFile ="";
    Document doc = Dom4jUtils.newDocument(); 
    doc.addElement("LiveSiteAnalytics");
    Set segments = null;
      // execute ONLY if in RUNTIME
      if (context.isPreview()) {
          // do nothing if not in RUNTIME
          if(mLogger.isDebugEnabled())
            mLogger.debug("AnalyticsInfo.setCoreFunctionality: RUNTIME not detected, doing nothing.");
          // In preview the root-only document is returned and neither request attribute is set.
          return doc;
      }

      // execute ONLY if there is an originating http request
      if(context.getRequest() == null) {
        if(mLogger.isDebugEnabled())
          mLogger.debug("AnalyticsInfo.setCoreFunctionality: No request object detected, doing nothing.");
        return doc;
      }
      
      if(context.getSession() != null && context.getSession().getUserProfile() != null){
        segments = context.getSession().getUserProfile().getSegments();
      }
      // Unlike getAnalyticsData, no default segment is substituted; a null name becomes an empty
      // string in escapeScriptString.
      if(segments != null && segments.size() > 0){
        Segment firstSegment = (Segment) segments.iterator().next();
        segmentName = firstSegment.getName(); 
      }

      if(context.getSession() != null){
        UserProfile up = context.getSession().getUserProfile();
        if(up!=null){
          userName = up.getUserName(); 
        }
      }

      siteName = context.getSite().getName(); 
      
      pageName  = context.getPageName();
      
      // The three fields hold parameter names rather than values; getParameterString looks up the
      // component parameter with that name.
      accountID = context.getParameterString(this.mAnalyticsAccountID);
      
      server  = context.getParameterString(this.mAnalyticsServer);
      
      jsFile  = context.getParameterString(this.mAnalyticsJavascriptFile); 
      if(jsFile == null){
          jsFile  = "";
      }
      else
      {
          // Expands $URL_PREFIX, then collapses the first double slash; with prefix "/site/" and
          // "$URL_PREFIX/a.js" this gives "/site//a.js", then "/site/a.js".
          jsFile  = jsFile.replaceAll("\\$URL_PREFIX", context.getUrlPrefix());
          jsFile  = jsFile.replaceFirst("//", "/");
      }

      String str =
          "\n\n" +
          "<!-- Analytics specific javascript code --> \n" +
          "<!-- All the following variables are only defined if an analytics \n" +
          "     component based on the generic analytics component has been \n" +
          "     included on the page. --> \n" +
          "<script type=\"text/javascript\"> \n" +
          "  // the LiveSite configured segment (if any) that the relevant LiveSite \n" +
          "  // user belongs to \n" +
          "  var lsAnalyticsSegment = \"" + escapeScriptString(segmentName) + "\"; \n" +
          "  // the name (if any) of the relevant LiveSite user \n" +
          "  var lsAnalyticsUser = \"" + escapeScriptString(userName) + "\"; \n" +
          "  // the name of the relevant LiveSite site \n" +
          "  var lsAnalyticsSite = \"" + escapeScriptString(siteName) + "\"; \n" +
          "  // the name of the relevant LiveSite page \n" +
          "  var lsAnalyticsPage = \"" + escapeScriptString(pageName) + "\"; \n" +
          "  // the relative path name of the relevant LiveSite page in the \n" +
          "  // LiveSite site \n" +
          "  var lsAnalyticsPath = location.pathname; \n" +
          "  // the account ID (if any) on the server that collects analytics data \n" +
          "  // provided by the relevant analytics vendor \n" +
          "  var lsAnalyticsAccountid = \"" + escapeScriptString(accountID) + "\"; \n" +
          "  // the analytics server (if any) that collects analytics data provided \n" +
          "  // by the relevant analytics vendor \n" +
          "  var lsAnalyticsServer = \"" + escapeScriptString(server) + "\"; \n" +
          "</script>\n\n";

      (context.getRequest()).setAttribute("AnalyticsIWOVJS",str);   

      String jsFileContent = "";
      // matches("") is true only for the empty string, so the read runs only when a file was
      // configured. The path is appended to the FileDal root; any failure is logged at debug level
      // and leaves the attribute empty.
      if (!jsFile.matches("")) {
        try {
          jsFileContent = context.getFileDal().read(context.getFileDal().getRoot()+"/"+jsFile);
        } catch (Exception e) {
          mLogger.debug("setCoreFunctionality: unable to read specified analytics js file", e);
        }
      }

      ((context.getRequest())).setAttribute("AnalyticsBaseJS",jsFileContent);   

      return doc;
  }

  /**
   * Encodes a value for use inside a double-quoted javascript string literal
   * embedded in an html script block; null becomes an empty string.
   */
  private static String escapeScriptString(String value) {
    // Null maps to an empty string, so null profile or site values appear as "" in the script.
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>'
          || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
