/*
 * Splits a page buffer into an ordered list of tokens and then runs them through init, preRender
 * and render. parseNodes scans the buffer once. A "$" followed by a name known to the
 * PageTokenFactory becomes a variable token that parses its own extent, "!!CONT…CONT!!" becomes a
 * COMPONENT token, and the text between tokens is gathered into PageTokenConstant runs. On runtime
 * pages with a site entity id, preRender rewrites the "<body>" tag in constant tokens with
 * tracking attributes and adds the tracker script after "<head>"; on all other pages it only
 * forwards preRender to each token. render and emit walk the list in order, so list order is
 * output order.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * List of parsed tokens for a page
 */
public class PageTokenContainer extends LinkedList<PageToken> implements
        PageToken, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization it is null until readObject assigns it again.
     */
    protected transient Log mLogger = LogFactory.getLog(getClass());

    private static final String CONT_TAG_START = "!!CONT";

    private static final String CONT_TAG_END = "CONT!!";

    private static final String BODY_TAG = "<body>"; //What we're looking for.

    private static final String HEAD_TAG = "<head>";

    private static final String NEW_BODY_TAG = "<body ecentity=\"eventId\" ecsid=\"ecSiteValue\">"; //What we're replacing it with.

    private static final String DEFAULT_BODY_TAG = "<body ecsid=\"ecSiteValue\">";

    public static final String RUNTIME_ECJS_DIR = "/iw/analytics/experiencecenter/ectracker.js";

    private static final String SCRIPT_TAG = "<script type=\"text/javascript\" src=\""+ RUNTIME_ECJS_DIR + "\"></script>";

    private static final String EVENTID = "eventId";

    private static final String EC_SITE_VALUE = "ecSiteValue";

    /**
     * Compared case-insensitively with each token's simple class name, so subclasses of
     * PageTokenConstant do not match.
     */
    private static final String CLASS_NAME = "PageTokenConstant";

    /**
     * Passed to every token this container creates.
     */
    protected String mParentComponentId;

    public PageTokenContainer() {}

    public PageTokenContainer(String componentId) {
        mParentComponentId = componentId;
    }

    /**
     * Parse the buffer as is the content component id is not available
     * 
     * @param buffer
     */
    public void parseNodes(String buffer) {
        // Falls back to a PageTokenFactory of the built-in tokens when the Spring bean is not found.
        PageTokenFactory factory = (PageTokenFactory) WebApplicationContextUtils
                .getBean("livesite.PageTokenFactory");
        if (null == factory) {
            mLogger.warn("Unable to find a bean id 'livesite.PageTokenFactory' for PageTokenFactory object, page tokens falling to default configuration.");
            factory = new PageTokenFactory(new HashMap<String, String>());
        }
        parseNodes(buffer, factory);
    }

    /**
     * Parse the buffer as it is if the content component id is not available
     * 
     * @param buffer
     * @param factory 
     */
    public void parseNodes(String buffer, PageTokenFactory factory) {
        int pos = 0;
        // Names are tried in the key set's iteration order, and the first name that prefixes the
        // text wins.
        Set<String> tokenNames = factory.getTokens().keySet();

        // Collects plain text until a token is found; it is flushed as a PageTokenConstant before
        // each token so the list keeps document order.
        StringBuffer text = new StringBuffer(256);
        while (pos < buffer.length()) {
            char c = buffer.charAt(pos);
            switch (c) {
            case '$': {
                // Skips the "$" so that token names are matched from the next character.
                pos++;
                boolean tokenFound = false;
                for (String tokenCheck : tokenNames) {
                    if (buffer.startsWith(tokenCheck, pos)) {
                        tokenFound = true;
                        PageTokenVariable token = factory.getToken(tokenCheck, mParentComponentId);
                        int checkPos = pos + tokenCheck.length();
                        // The returned value is where scanning resumes, or -1 if the token could
                        // not parse the text that follows.
                        int newPos = token.parse(buffer, checkPos);
                        if (-1 == newPos) {
                            if (mLogger.isDebugEnabled()) {
                                // Shows up to 20 characters after the name, cut off at the end of
                                // the buffer.
                                int endPos = (buffer.length() > (checkPos + 20)) ? checkPos + 20 : buffer.length();
                                mLogger.debug("Parsing error, skipping token '" + tokenCheck + "' at: '" + buffer.substring(checkPos, endPos));
                            }
                            // On failure, "$" and the name are kept as literal text and scanning
                            // resumes right after the name, so the name is not scanned again.
                            text.append('$');
                            text.append(tokenCheck);
                            pos = checkPos;
                        } else {
                            pos = newPos;
                            if (text.length() > 0) {
                                add(new PageTokenConstant(mParentComponentId, text.toString()));
                                text = new StringBuffer(256);
                            }
                            add(token);
                        }
                        break;
                    }
                }
                // A "$" not followed by any known name stays as text.
                if (!tokenFound) {
                    text.append('$');
                }
                break;

            }
            // "!!CONT42:xCONT!!" becomes a COMPONENT token with parameter "42"; everything up to
            // "CONT!!" is consumed. Without an end tag or a colon before it, "!!CONT" is kept as text
            // and scanning continues after it.
            case '!': {
                if (buffer.startsWith(CONT_TAG_START, pos)) {
                    pos += CONT_TAG_START.length();
                    int posEnd = buffer.indexOf(CONT_TAG_END, pos);
                    if (-1 != posEnd) {
                        // A colon that appears only after the end tag does not count, so
                        // "!!CONT42CONT!! a:b" stays text.
                        int posId = buffer.indexOf(':', pos);
                        if (-1 != posId && posId < posEnd) {
                            if (text.length() > 0) {
                                add(new PageTokenConstant(mParentComponentId, text.toString()));
                                text = new StringBuffer(256);
                            }
                            String compIdStr = buffer.substring(pos, posId);
                            PageTokenVariable component = factory.getToken("COMPONENT", mParentComponentId);
                            component.setParameter(compIdStr);
                            add(component);
                            // Whatever lies between the colon and "CONT!!" is dropped.
                            pos = posEnd + CONT_TAG_END.length();
                            break;
                        }
                    }
                    text.append(CONT_TAG_START);
                    break;
                }
            }
            // A "!" that does not start "!!CONT" falls through from the case above into this
            // branch and is kept as text.
            default: {
                pos++;
                text.append(c);
                break;
            }
            }
        }
        // Flushes the trailing text, so a buffer with no tokens becomes a single constant token
        // and an empty buffer adds nothing.
        if (text.length() > 0) {
            add(new PageTokenConstant(mParentComponentId, text.toString()));
        }
    }

    /**
     * 
     * @return mParentComponentId
     */

    public String getParentComponentId() {
        return mParentComponentId;
    }

    /**
     * 
     * @param context
     */

    public void init(BaseRequestContext context) {
        for (PageToken token : this) {
            token.init(context);
        }
        if (mLogger.isDebugEnabled()) {
            // The dump goes to System.out, not to the logger.
            PrintWriter writer = new PrintWriter(System.out, true);
            debugDump(writer);
        }
    }

    /**
     * 
     * @param context
     */

    public void preRender(BaseRequestContext context) {
        String siteRelPath = "";
        String pageRelPath = "";
        String siteEntityId = "";
        String entityId = "";
        String locale = "";
        try {
            if (context.getIsRuntimePage()) { //checking whether tracking should be enabled or not
                String vPath = context.getSite().getPath();
                int index = vPath.indexOf("sites");
                // Keeps the path from its first "sites" onward, e.g. "/x/sites/a" gives "sites/a".
                siteRelPath = vPath.substring(index, vPath.length());
                context.getFileDal().getRoot();
                locale = context.getSite().getLocale();
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Locale name :" + locale);
                }
                // For example, page "home" under "/x/sites/a" gives page path
                // "/x/sites/a/home.page" and relative path "sites/a/home.page".
                String pageVPath = vPath.concat("/").concat(context.getPageName()).concat(".page");
                pageRelPath = pageVPath.substring(index, pageVPath.length());
                Map<String, String> ecCacheData = null;
                // A failure here is logged and leaves the ids empty, which sends the page down the
                // untracked branch below.
                try {
                    Map<String, Map<String, String>> allECCacheData = ((RuntimeDataMapping) context.getRenderingConfig().getDataMapping()).getECPathCacheMap();
                    if(!allECCacheData.isEmpty()){
                    	// The cache holds one map per tracker file; the site's id is looked up
                    	// under "<site>/default.site" and the page's id under its .page path.
                    	String getTrackerFileName = ECRuntimeUtil.getTrackerFileName(context.getSite());
                        ecCacheData = allECCacheData.get(getTrackerFileName);
                        siteEntityId = ECRuntimeUtil.getEntityID(ecCacheData, siteRelPath.concat("/").concat("default.site"));
                        entityId = ECRuntimeUtil.getEntityID(ecCacheData, pageRelPath);
                    }             
                } catch (Exception e) {
                    mLogger.error("Unable to fetch EC tracking entity ID for site relative path :" + siteRelPath + " and page relative path :" + pageRelPath, e);
                }
                String bodyTag = NEW_BODY_TAG;
                String newData = "";
                int indexOfHeader = -1;
                PageTokenConstant ptc = null;
                // With no site entity id, tracking is off and the tokens are only pre-rendered.
                if (StringUtils.isEmpty(siteEntityId)) {
                    preRenderPage(context);
                } else {
                    String siteId = context.getSite().getId();
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("site id is :" + siteId);
                    }
                    // Every token is pre-rendered in this loop, because preRenderPage is not
                    // called on this branch.
                    for (PageToken token : this) {
                        token.preRender(context);
                        String name = token.getClass().getSimpleName();
                        if (name.equalsIgnoreCase(CLASS_NAME)) {
                            if (token.toString().indexOf(HEAD_TAG) != -1) {
                                // If several constant tokens contain "<head>", the last one found
                                // is kept.
                                indexOfHeader = this.indexOf(token);
                            }
                            if (token.toString().indexOf(BODY_TAG) != -1) { //checking if there is "<body>" in the page or not
                                //if the current page is not a start page and the entity ID does not belong to the actual page then 
                                //need not to get site level entityId
                                if (!((!context.getPageName().equalsIgnoreCase(context.getSite().getStartPage())) && !(StringUtils.isNotBlank(entityId)))) {
                                    entityId = (StringUtils.isBlank(entityId)) ? siteEntityId : entityId;
                                    // With entity "E1" and site "S1" this gives <body
                                    // ecentity="E1" ecsid="S1">.
                                    bodyTag = bodyTag.replace(EVENTID, entityId).replace(EC_SITE_VALUE, siteId);//adding the entityId and siteId into the body tag
                                } else {
                                    bodyTag = DEFAULT_BODY_TAG;
                                    bodyTag = bodyTag.replace(EC_SITE_VALUE, siteId); //if entityID is not available, then adding only site id.(site level tracking)
                                }
                                ptc = (PageTokenConstant) token;
                                // Every "<body>" in this token's text is replaced.
                                newData = ptc.getmData().replace(BODY_TAG, bodyTag); //replacing default "<body>" with EC tracking "bodyTag"
                                context.setIsComponentECTrackEnabled(true);
                                // LinkedList.set is not a structural change, so replacing the
                                // element does not break the for-each iteration.
                                this.set(this.indexOf(token), new PageTokenConstant(token.getParentComponentId(), newData)); //replacing the previous token with the newly created token with data
                            }
                        }
                    }
                }
                // The script goes in only when a body tag was rewritten, which sets the context
                // flag, and a "<head>" token was recorded.
                if (context.getIsComponentECTrackEnabled() && indexOfHeader != -1) {
                    ptc = (PageTokenConstant) this.get(indexOfHeader);
                    newData = ptc.getmData() != null ? ptc.getmData() : "";
                    // Skipped if the script is already present, so repeated preRender calls do not
                    // add it twice; "<head>" has no regex metacharacters, so replaceAll matches it
                    // literally.
                    newData = (newData.indexOf(SCRIPT_TAG) != -1) ? newData :newData.replaceAll(HEAD_TAG, HEAD_TAG.concat(SCRIPT_TAG));
                    this.set(indexOfHeader, new PageTokenConstant(ptc.getParentComponentId(), newData));
                }
            } else {
                preRenderPage(context);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the page still renders with whatever tokens
            // were already rewritten.
            mLogger.error("failed to track the site/page" + e.getMessage(), e);
        }
        if (mLogger.isDebugEnabled()) {
            PrintWriter writer = new PrintWriter(System.out, true);
            debugDump(writer);
        }
    }

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
        for (PageToken token : this) {
            token.render(writer, context);
        }
    }

    public Element toElement() {
        return toElement("PageToken");
    }

    public Element toElement(String elementName) {
        // The child elements come from the tokens, taken in list order.
        Element pageToken = XmlEmittableUtils.toElement(elementName, iterator());
        pageToken.addAttribute("Class", getClass().getName());
        pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
        return pageToken;
    }

    public void emit(PrintWriter writer) throws Exception {
        for (PageToken token : this) {
            token.emit(writer);
        }
    }

    /**
     * Frames each token's emitted text with START/END markers naming its class; an exception ends
     * the dump and its stack trace goes to the same writer.
     */
    public void debugDump(PrintWriter writer) {
        try {
            for (PageToken token : this) {
                writer.print("\r\n---===]START(" + token.getClass().getName() + ")\r\n");
                token.emit(writer);
                writer.print("\r\n---===]END(" + token.getClass().getName() + ")\r\n");
            }

        } catch (Exception e) {
            e.printStackTrace(writer);
        }
    }

    public String toString() {
        // Unlike debugDump, this emits the tokens without markers, wrapped only in the class name
        // and braces.
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);
        writer.write(getClass().getName() + "\r\n{\r\n");
        try {
            for (PageToken token : this) {
                token.emit(writer);
            }
        } catch (Exception e) {
            e.printStackTrace(writer);
        }
        writer.write("\r\n}\r\n");
        writer.flush();
        return out.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        //Re-establish logger.
        mLogger = LogFactory.getLog(getClass());
    }

    /**
     * Used when tracking is off, either on non-runtime pages or when no site entity id is found.
     */
    private void preRenderPage(BaseRequestContext context) {
        for (PageToken token : this) {
            token.preRender(context);
        }
    }

}
