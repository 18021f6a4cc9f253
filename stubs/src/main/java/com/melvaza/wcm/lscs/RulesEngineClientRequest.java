/* Stand-in for the content query service client (rules engine requests), written from the project's callers. */
package com.melvaza.wcm.lscs;

import org.dom4j.Document;

/**
 * A rules engine request for a project: first VALUES (which input values the rules need), then
 * EXECUTE (run the rules on the input values added to the same document).
 */
public class RulesEngineClientRequest {

    public enum REREQUEST_TYPE {
        VALUES, EXECUTE
    }

    private final String mBaseUri;
    private final String mProject;
    private REREQUEST_TYPE mType = REREQUEST_TYPE.VALUES;
    private Document mDocument;

    public RulesEngineClientRequest(String baseUri, String project) {
        mBaseUri = baseUri;
        mProject = project;
    }

    public String getBaseUri() {
        return mBaseUri + "rules/" + mProject + "/" + mType.name().toLowerCase();
    }

    public String getProject() {
        return mProject;
    }

    public REREQUEST_TYPE getType() {
        return mType;
    }

    public void setType(REREQUEST_TYPE type) {
        mType = type;
    }

    public void setRequestDocument(Document document) {
        mDocument = document;
    }

    Document getDocument() {
        return mDocument;
    }

    public String getRequestDocument() {
        return (mDocument == null) ? null : mDocument.asXML();
    }

    @Override
    public String toString() {
        return mType + " " + getBaseUri() + "\r\n" + getRequestDocument();
    }
}
