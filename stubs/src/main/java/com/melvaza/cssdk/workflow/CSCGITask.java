/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import com.melvaza.cssdk.common.CSException;

/** A task done through a web page (task.&lt;id&gt;.command), immediately on activation when task.&lt;id&gt;.immediate is true. */
public class CSCGITask extends CSTransitionableTask {

    CSCGITask(CSWorkflow workflow, int id) {
        super(workflow, id);
    }

    public String getCGICommand() throws CSException {
        return get("command");
    }

    public boolean isImmediate() throws CSException {
        return Boolean.parseBoolean(get("immediate"));
    }
}
