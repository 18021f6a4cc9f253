package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextRelativeTarget
    extends BaseForwardTarget {

    /** Regex that parses the ServerRelative URL. */
    protected static final Pattern SERVER_URL_REGEX = Pattern.compile("^\\/[^\\/]*\\/?(.*)$");

    /**
     * Constructs the Path from a String.
     *
     * @param contextRelativePath The String value representing the Path.
     */
    public ContextRelativeTarget(String contextRelativePath) {
        super(contextRelativePath);
    }

    /**
     * Constructs the Path from another Target, used for
     * copy constructing.
     *
     * @param target The Target to use to construct
     *               a context relative path from.
     */
    public ContextRelativeTarget(ForwardTarget target) {
        super(target);
    }

    /**
     * Constructs the Path from a ServerRelative Target by dropping
     * its first path segment.
     *
     * @param serverRelativeTarget The Target to use to construct
     *                             the context relative URL from.
     */
    public ContextRelativeTarget(ServerRelativeTarget serverRelativeTarget) {
        // The superclass stores the full server-relative string first; it is replaced below by the
        // part after the first segment.
        super(serverRelativeTarget);

        // if we can parse the regex, do so
        Matcher m = SERVER_URL_REGEX.matcher(serverRelativeTarget.toString());
        // The input must start with "/". The first segment and its trailing slash are dropped, so
        // "/ctx/a/b" gives "a/b" and "/ctx" gives "". Anything else throws.
        if (m.matches()) {
            mTarget = m.group(1);
        } else {
            throw new IllegalArgumentException("Unable to parse URL: " + serverRelativeTarget);
        }
    }

    /**
     * Constructs the Path from a FullUrlTarget. Useful for "unwrapping"
     * a target.
     *
     * @param fullUrlTarget The Target to use to construct
     *                      the context relative URL from.
     */
    public ContextRelativeTarget(FullUrlTarget fullUrlTarget) {
        this(new ServerRelativeTarget(fullUrlTarget));
    }
}
