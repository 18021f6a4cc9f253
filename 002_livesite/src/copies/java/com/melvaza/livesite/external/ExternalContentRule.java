/*
 * Declares a method call for content retrieval. Its constants name the ContentRetriever element,
 * the Name and Value keys, the default retriever method "retrieveContent" and the "Content."
 * result prefix, and it reports List as its return type.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class ExternalContentRule extends PojoMethodCall implements Serializable
{
    private static final long       serialVersionUID = 1L;
    public static final String      CONTENT_RETRIEVER_ELEMENT = "ContentRetriever";
    public static final String      NAME = "Name";
    public static final String      VALUE = "Value";
    public static final String      DEFAULT_CONTENT_RETRIEVER_METHOD_NAME = "retrieveContent";
    public static final String      CONTENT_RETRIEVER_RESULT_PREFIX = "Content.";
    public static final Class       CONTENT_RULE_RETURN_TYPE = List.class;

    public ExternalContentRule(String classForRetriever, Set requestedRules)
    {
    }

    //--------------------------------------------------------------------------
    public Object execute(RequestContext context)
    {
        throw new RuntimeException("NOT IMPLEMENTED! ILOG");
    }
    /* (non-Javadoc)
     * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getReturnType()
     */
    public Class getReturnType()
    {
        // Overrides the parent's return type, so the target method is expected to return a List.
        return CONTENT_RULE_RETURN_TYPE;
    }

}
