package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * ServerRelative Target implementation. This path will NOT use
 * the context path. It should be used if you want to make
 * a server relative URL that does not include the server name
 * and port number but does not resolve relative to the servlet
 * context.
 */
public class ServerRelativeTarget
    extends BaseForwardTarget {

    /** Regex that parses the ServerRelative URL. */
    protected static final Pattern FULL_URL_REGEX = Pattern.compile("^[^\\:]+\\:\\/*[^\\/\\?#]+(.*)$");

    /**
     * Constructs the Path from a String.
     *
     * @param serverRelativePath The String value representing the Path.
     *                           Will be prepended with a "/" if it isn't
     *                           already.
     */
    public ServerRelativeTarget(String serverRelativePath) {
        // A null path throws NullPointerException. "a/b" becomes "/a/b" and "" becomes "/".
        super(serverRelativePath.startsWith("/") ? serverRelativePath : "/" + serverRelativePath);
    }

    /**
     * Constructs the Path from another Target, used for
     * copy constructing.
     *
     * @param target The Target to use to construct
     *               this server relative URL from.
     */
    public ServerRelativeTarget(ForwardTarget target) {
        super(target);
    }

    /**
     * Constructs the Path from a Request and a Target.
     * should be used to resolve the ContextRelative Target to
     * its ServerRelative path. It will NOT automatically
     * put the request URI in the path.
     *
     * @param request        Request from which to build the resolved path from.
     * @param relativeTarget The Target to use to construct
     *                               the resolved URL from.
     */
    public ServerRelativeTarget(HttpServletRequest request, ContextRelativeTarget relativeTarget) {
        // The superclass stores the raw context-relative string, which is replaced below.
        super(relativeTarget);

        // The root context "" gives "/" plus the relative path, and "/ctx" gives "/ctx/p". The
        // relative path is expected without a leading "/", otherwise the result holds "//".
        String contextPath = request.getContextPath();
        StringBuilder buff = new StringBuilder();

        // add the leading "/" if it is absent
        if (! contextPath.startsWith("/"))
            buff.append("/");

        // add the context path
        buff.append(contextPath);

        // add the "/" if it is absent
        if (! contextPath.isEmpty() && ! contextPath.endsWith("/"))
            buff.append("/");

        // add the context-relative path
        buff.append(relativeTarget.toString());
        mTarget = buff.toString();
    }

    /**
     * Constructs the Path from a FullUrlTarget.
     *
     * @param fullUrlTarget The Target to use to construct
     *                      the context relative path from.
     */
    public ServerRelativeTarget(FullUrlTarget fullUrlTarget) {
        super(fullUrlTarget);

        // if we can parse the regex, do so
        Matcher m = FULL_URL_REGEX.matcher(fullUrlTarget.toString());
        if (m.matches()) {
            mTarget = m.group(1).startsWith("/") ? m.group(1) : "/" + m.group(1);
        } else {
            throw new IllegalArgumentException("Unable to parse URL: " + fullUrlTarget);
        }
    }
}
