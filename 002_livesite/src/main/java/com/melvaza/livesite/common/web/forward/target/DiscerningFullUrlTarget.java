package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Full URL Target implementation that can discern between full and relative URLs.
 * If it is passed a URL prefixed with "http:", "ftp:" or "https:", the URL will
 * remain unchanged. If it is passed anything else, the full URL for the current
 * context will be generated.
 */
public class DiscerningFullUrlTarget
    extends FullUrlTarget {

    /** Pattern for determining if we have a full URL or not. */
    public static final Pattern URL_PATTERN = Pattern.compile("^(http|ftp|https)\\:.*", Pattern.CASE_INSENSITIVE);

    /**
     * Constructs the URL from an unknown type of URL.
     *
     * @param request         The original HttpServletRequest to use as a basis for
     *                        determining scheme, port and host. Ignored if we already
     *                        have a full URL as input.
     * @param possiblyRelativePath The unknown type of URL to use to
     *                        construct this full url from.
     */
    public DiscerningFullUrlTarget(HttpServletRequest request, String possiblyRelativePath) {
        // The superclass stores the raw string, which is overwritten below. The request is never
        // read when the input is already a full URL.
        super(possiblyRelativePath);
        // Only http, https and ftp followed by a colon count as full URLs, in any case. Anything
        // else, such as "mailto:x", is treated as a path.
        Matcher m = URL_PATTERN.matcher(possiblyRelativePath);

        // we have a full URL
        if (m.matches()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Full URL matched: " + possiblyRelativePath);
            }
            mTarget = possiblyRelativePath;
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Partial URL: " + possiblyRelativePath);
            }
            // The path is appended verbatim after host and port, so it should start with "/".
            mTarget = getFullUrl(request, possiblyRelativePath);
        }
    }

    /**
     * Constructs the URL from an unknown type of Target.
     *
     * @param request         The original HttpServletRequest to use as a basis for
     *                        determining scheme, port and host. Ignored if we already
     *                        have a full URL as input.
     * @param possiblyRelativeTarget The unknown type of Target to use to
     *                        construct this full url from.
     */
    public DiscerningFullUrlTarget(HttpServletRequest request, ForwardTarget possiblyRelativeTarget) {
        // Only the target's string form is used, so a context-relative target gets no context path
        // added here.
        this(request, possiblyRelativeTarget.toString());
    }
}
