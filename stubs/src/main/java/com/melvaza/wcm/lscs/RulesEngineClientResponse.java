/* Stand-in for the content query service client (rules engine responses), written from the project's callers. */
package com.melvaza.wcm.lscs;

import org.dom4j.Document;

public class RulesEngineClientResponse {

    private final int mStatus;
    private final Document mDocument;

    public RulesEngineClientResponse(int status, Document document) {
        mStatus = status;
        mDocument = document;
    }

    public int getStatus() {
        return mStatus;
    }

    public Document getResponseDocument() {
        return mDocument;
    }

    public String getResponse() {
        return mDocument.asXML();
    }
}
