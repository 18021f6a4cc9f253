/*
 * Mutable bean for one event tuple: a tenant plus the source, type and version of a schema, all
 * held as plain strings with a getter and setter each.
 */
package com.melvaza.livesite.runtime.experiencecenter.model;

/**
 * This class holds the event tuple data: tenant and schema details.
 *
 */
public class EventTupleData {
    /**
     * Every field starts as null and stays null until its setter is called, so readers must allow
     * for unset values.
     */
    private String tenant;
    private String schemaSource;
    private String schemaType;
    private String schemaVersion;

    public String getTenant() {
        return this.tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getSchemaSource() {
        return this.schemaSource;
    }

    public void setSchemaSource(String schemaSource) {
        this.schemaSource = schemaSource;
    }

    public String getSchemaType() {
        return this.schemaType;
    }

    public void setSchemaType(String schemaType) {
        this.schemaType = schemaType;
    }

    public String getSchemaVersion() {
        return this.schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }
}
