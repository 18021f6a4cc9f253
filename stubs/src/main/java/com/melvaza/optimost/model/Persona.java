/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

/** A visitor segment of a subject: its template (modules and variables) and current wave. */
public class Persona {

    private String mName;
    private long mSegmentID;
    private Template mTemplate;
    private Wave mWave;

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public long getSegmentID() { return mSegmentID; }
    public void setSegmentID(long segmentID) { mSegmentID = segmentID; }
    public Template getTemplate() { return mTemplate; }
    public void setTemplate(Template template) { mTemplate = template; }
    public Wave getWave() { return mWave; }
    public void setWave(Wave wave) { mWave = wave; }
}
