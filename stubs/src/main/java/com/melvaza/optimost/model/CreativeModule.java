/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

/** A module as one creative shows it: with its content. */
public class CreativeModule extends Module {

    private String mContent;

    public String getContent() { return mContent; }
    public void setContent(String content) { mContent = content; }
}
