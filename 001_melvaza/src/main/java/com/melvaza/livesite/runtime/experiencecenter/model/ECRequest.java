package com.melvaza.livesite.runtime.experiencecenter.model;

import java.util.List;

/**
 * This class holds the entity data of a tracking request payload.
 *
 */
public class ECRequest {
    /**
     * Holds the entity ids as passed in; the setter keeps the caller's list itself rather than a
     * copy.
     */
    private List<String> entitydata;

    public List<String> getEntitydata() {
        return this.entitydata;
    }

    public void setEntitydata(List<String> entitydata) {
        this.entitydata = entitydata;
    }

    @Override
    public String toString() {
        return "[" + "entitydata=" + entitydata + "]";
    }
}
