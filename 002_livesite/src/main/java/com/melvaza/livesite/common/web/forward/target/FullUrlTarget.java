package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Full URL Target implementation. Should be used when your URL will
 * be leaving the server.
 */
public class FullUrlTarget
    extends BaseForwardTarget {

    /**
     * Constructs the URL from a String.
     *
     * @param fullUrl The String value representing the URL.
     */
    public FullUrlTarget(String fullUrl) {
        super(fullUrl);
    }

    /**
     * Constructs the URL from an actual URL.
     *
     * @param fullUrl The URL representing this target.
     */
    public FullUrlTarget(URL fullUrl) {
        // The URL's external form is stored as is, with no request involved.
        super(fullUrl.toExternalForm());
    }

    /**
     * Constructs the URL from another Target, used for
     * copy constructing.
     *
     * @param target The Target to use to construct
     *               this full url from.
     */
    public FullUrlTarget(ForwardTarget target) {
        super(target);
    }

    /**
     * Constructs the URL from a ContextRelative Target.
     *
     * @param request         The original HttpServletRequest to use as a basis for
     *                        determining scheme, port and host.
     * @param relativeTarget The ContextRelative Target to use to
     *                        construct this full url from.
     */
    public FullUrlTarget(HttpServletRequest request, ContextRelativeTarget relativeTarget) {
        this(request, new ServerRelativeTarget(request, relativeTarget));
    }

    /**
     * Constructs the URL from an ServerRelative Target.
     *
     * @param request         The original HttpServletRequest to use as a basis for
     *                        determining scheme, port and host.
     * @param relativeTarget The ServerRelative Target to use to
     *                        construct this full url from.
     */
    public FullUrlTarget(HttpServletRequest request, ServerRelativeTarget relativeTarget) {
        // The superclass stores the server-relative path; it is replaced below by the full URL.
        super(relativeTarget);
        mTarget = getFullUrl(request, relativeTarget.toString());
    }

    /**
     * Derives the URL using the request and the path. Only needed
     * when we are generating this path from a non-URL.
     *
     * @param request The original HttpServletRequest to use as a basis for
     *                determining scheme, port and host.
     * @param path    The ServerRelative path that needs to be converted
     *                into a full URL.
     */
    protected String getFullUrl(HttpServletRequest request, String path) {
        // The result is scheme, "://", server name, an optional port, then the path unchanged.
        // Nothing is encoded or normalised.
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Building Full URL from path: " + path);
        }

        // build the URL
        StringBuilder buff = new StringBuilder()
            .append(request.getScheme())
            .append("://")
            .append(request.getServerName());

        // Add the port to the URL if it's not 80
        int port = request.getServerPort();
        if (port != 80)
            buff.append(":").append(port);

        // finish with the content
        buff.append(path);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Built Full URL: " + buff.toString());
        }
        return buff.toString();
    }

    /** For non-specific implementations. */
    protected FullUrlTarget() {
    }
}
