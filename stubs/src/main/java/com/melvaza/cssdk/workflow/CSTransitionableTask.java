/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.impl.Repository;

/** A task that ends by choosing one of its transitions (task.&lt;id&gt;.transitions). */
public class CSTransitionableTask extends CSTask {

    CSTransitionableTask(CSWorkflow workflow, int id) {
        super(workflow, id);
    }

    public List<String> getTransitions() throws CSException {
        return Repository.list(get("transitions"));
    }

    /** Ends the active task by the named transition. */
    public void chooseTransition(String transition, String comment) throws CSException {
        if (!isActive() || !getTransitions().contains(transition)) {
            throw new CSException(1, "task " + getId() + " is not active or has no transition " + transition);
        }
        transition(transition, comment);
    }
}
