/* Stand-in for the Optimost A/B-testing client (model), written from the project's callers. */
package com.melvaza.optimost.model;

import java.util.ArrayList;
import java.util.List;

/** A page component under test and its variables. */
public class Module {

    private Long mSubjectModuleID;
    private String mModuleName;
    private String mDocumentObjectID;
    private List<Variable> mVariables = new ArrayList<Variable>();

    public Long getSubjectModuleID() { return mSubjectModuleID; }
    public void setSubjectModuleID(Long subjectModuleID) { mSubjectModuleID = subjectModuleID; }
    public String getModuleName() { return mModuleName; }
    public void setModuleName(String moduleName) { mModuleName = moduleName; }
    public String getDocumentObjectID() { return mDocumentObjectID; }
    public void setDocumentObjectID(String documentObjectID) { mDocumentObjectID = documentObjectID; }
    public List<Variable> getVariables() { return mVariables; }
    public void setVariables(List<Variable> variables) { mVariables = variables; }

    public Variable getVariable(String name) {
        for (Variable v : mVariables) {
            if (v.getName() != null && v.getName().equals(name)) {
                return v;
            }
        }
        return null;
    }
}
