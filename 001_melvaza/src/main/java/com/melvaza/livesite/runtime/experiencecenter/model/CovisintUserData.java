/*
 * Captures five visitor fields once at construction and exposes them read-only; the no-argument
 * constructor leaves all of them null.
 */
package com.melvaza.livesite.runtime.experiencecenter.model;

import com.melvaza.livesite.p13n.model.UserProfile;

/**
 * The visitor part of a tracking message; empty for an anonymous visitor.
 */
public class CovisintUserData {
    private String id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;

    public CovisintUserData() {
    }

    /**
     * Copies the profile's values at construction, so later changes to the profile don't show
     * here; a null profile throws NullPointerException.
     */
    public CovisintUserData(UserProfile profile) {
        this.id = profile.getId();
        this.username = profile.getUserName();
        this.firstName = profile.getFirstName();
        this.lastName = profile.getLastName();
        this.email = profile.getEmail();
    }

    public String getId() {
        return this.id;
    }

    public String getUsername() {
        return this.username;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getEmail() {
        return this.email;
    }
}
