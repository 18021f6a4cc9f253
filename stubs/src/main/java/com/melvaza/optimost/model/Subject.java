/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** A page under test: its trial and one persona per visitor segment. */
public class Subject {

    private long mSubjectID;
    private long mTrialID;
    private String mName;
    private String mShortName;
    private String mCounterCookieExpire;
    private String mStickyCookieExpire;
    private boolean mSecure;
    private List<Persona> mPersonas = new ArrayList<Persona>();

    public long getSubjectID() { return mSubjectID; }
    public void setSubjectID(long subjectID) { mSubjectID = subjectID; }
    public long getTrialID() { return mTrialID; }
    public void setTrialID(long trialID) { mTrialID = trialID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getShortName() { return mShortName; }
    public void setShortName(String shortName) { mShortName = shortName; }
    public String getCounterCookieExpire() { return mCounterCookieExpire; }
    public void setCounterCookieExpire(String counterCookieExpire) { mCounterCookieExpire = counterCookieExpire; }
    public String getStickyCookieExpire() { return mStickyCookieExpire; }
    public void setStickyCookieExpire(String stickyCookieExpire) { mStickyCookieExpire = stickyCookieExpire; }
    public boolean isSecure() { return mSecure; }
    public void setSecure(boolean secure) { mSecure = secure; }
    public List<Persona> getPersonas() { return mPersonas; }
    public void setPersonas(List<Persona> personas) { mPersonas = personas; }
}
