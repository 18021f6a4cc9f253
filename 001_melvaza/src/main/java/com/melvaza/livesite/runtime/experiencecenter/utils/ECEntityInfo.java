package com.melvaza.livesite.runtime.experiencecenter.utils;

/**
 * A tracked entity as the authoring side writes it to the experience-center JSON files.
 */
public class ECEntityInfo {
    private int eventType;
    private String sourceType;
    private String sourceName;
    private String fileName;
    private String attributes;

    public int getEventType() {
        return this.eventType;
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getAttributes() {
        return this.attributes;
    }
}
