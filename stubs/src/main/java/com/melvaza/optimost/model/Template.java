/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** The modules (page components) and variables under test for a persona, and the recipe made from them. */
public class Template {

    private long mTemplateID;
    private String mName;
    private String mSnippetShell;
    private List<Module> mModules = new ArrayList<Module>();
    private Recipe mRecipe;

    public long getTemplateID() { return mTemplateID; }
    public void setTemplateID(long templateID) { mTemplateID = templateID; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getSnippetShell() { return mSnippetShell; }
    public void setSnippetShell(String snippetShell) { mSnippetShell = snippetShell; }
    public List<Module> getModules() { return mModules; }
    public void setModules(List<Module> modules) { mModules = modules; }
    public Recipe getRecipe() { return mRecipe; }
    public void setRecipe(Recipe recipe) { mRecipe = recipe; }

    public Module getModule(String moduleName) {
        for (Module m : mModules) {
            if (m.getModuleName() != null && m.getModuleName().equals(moduleName)) {
                return m;
            }
        }
        return null;
    }
}
