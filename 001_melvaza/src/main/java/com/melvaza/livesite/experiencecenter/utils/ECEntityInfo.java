package com.melvaza.livesite.experiencecenter.utils;

/**
 * A tracked entity (a site, page or file and the event tracked on it) as it is kept in the
 * experience-center JSON file of a project; written and read with Gson.
 */
public class ECEntityInfo {
    private String pathId;
    private int eventType;
    private String sourceType;
    private String sourceName;
    private String fileName;
    private String attributes;

    public String getPathId() {
        return this.pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public int getEventType() {
        return this.eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAttributes() {
        return this.attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }
}
