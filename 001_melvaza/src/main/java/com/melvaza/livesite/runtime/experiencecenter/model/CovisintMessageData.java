/*
 * Gathers one message's fields through setters only; nothing here reads them back, and each field
 * stays null until its setter runs.
 */
package com.melvaza.livesite.runtime.experiencecenter.model;

/**
 * One tracking message as it is posted to the message composer.
 */
public class CovisintMessageData {
    private String eventid;
    /**
     * Kept as plain text; no date format is checked or applied here.
     */
    private String datetime;
    private String server;
    private String site;
    private String url;
    private String file;
    private EventTupleData expctr;
    /**
     * Per CovisintUserData's constructors, either all-null or copied from a user profile.
     */
    private CovisintUserData user;

    public void setEventid(String eventid) {
        this.eventid = eventid;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setExpctr(EventTupleData expctr) {
        this.expctr = expctr;
    }

    public void setUser(CovisintUserData user) {
        this.user = user;
    }
}
