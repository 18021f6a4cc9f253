/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import com.melvaza.cssdk.common.CSException;

/** A task carried out by a program (task.&lt;id&gt;.command), for instance a CSURLExternalTask class. */
public class CSExternalTask extends CSTransitionableTask {

    CSExternalTask(CSWorkflow workflow, int id) {
        super(workflow, id);
    }

    public String getExternalCommand() throws CSException {
        return get("command");
    }
}
