package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Interface for LiveSite page tokens.
 */
public interface PageToken extends Serializable, XmlEmittable {
    /**
     * Default element name that the no-argument toElement() of both implementations passes on.
     */
    public static final String ELEMENT = "PageToken";

    /**
     * The dollar sign that triggers the token
     */
    public static final char DELIMITER = '$';

    /**
     * The opening bracket of tokens with parameters
     */
    public static final char PARAMETER_START_DELIMITER = '[';

    /**
     * The closing bracket of tokens with parameters
     */
    public static final char PARAMETER_END_DELIMITER = ']';

    /**
     * Names must be at least two characters and start with an uppercase letter. The factory
     * rejects configured names that fail this pattern.
     */
    public static final String VALID_TOKEN_NAME_REGEX = "[A-Z][A-Z0-9_]+";

    /**
     * Callers run init, then preRender, then render on each token. emit writes the raw content and
     * needs no request context.
     */
    public String getParentComponentId();

    /**
     * Initialize the token.
     *
     * @param context the request context.
     *
     */
    public void init(BaseRequestContext context);

    /**
     * Token logic that gets executed before rendering.
     *
     * @param context the request context.
     */
    public void preRender(BaseRequestContext context);

    /**
     * Render token
     *
     * @param writer  the output writer
     * @param context the request context.
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception;

    /**
     * Write the token's raw content.
     *
     * @param writer the output writer
     */
    public void emit(PrintWriter writer) throws Exception;
}
