package com.melvaza.livesite.runtime.experiencecenter.model;

/**
 * A tracking event that a single-page application posts as JSON: the kind of object, the
 * event, the file and the additional attributes (a JSON text).
 */
public class ECRequestData {
    private String objectType;
    private String eventType;
    private String fileName;
    private String attributes;

    public String getObjectType() {
        return this.objectType;
    }

    public String getEventType() {
        return this.eventType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        return "[" + "objectType=" + objectType + ", eventType=" + eventType + ", fileName=" + fileName
                + ", attributes=" + attributes + "]";
    }
}
