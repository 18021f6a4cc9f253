/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.factory.CSFactory;

/** A task carried out by a program (task.&lt;id&gt;.command), for instance a CSURLExternalTask class. */
public class CSExternalTask extends CSTransitionableTask {

    CSExternalTask(CSWorkflow workflow, int id) {
        super(workflow, id);
    }

    public String getExternalCommand() throws CSException {
        return get("command");
    }

    /**
     * The content server's part, not the SDK's: runs the command, a CSURLExternalTask class of the calling web
     * app's class loader, with a client of the job's owner (of this client when the job names none).
     */
    public void runCommand(Hashtable params) throws CSException {
        String owner = mWorkflow.get("owner");
        CSClient client = (owner == null) ? mWorkflow.mClient
                : CSFactory.getFactory(new Properties()).getClientForTrustedUser(owner, null, Locale.getDefault(), "workflow", null);
        CSURLExternalTask command;
        try {
            command = (CSURLExternalTask) Class.forName(getExternalCommand(), true, Thread.currentThread().getContextClassLoader())
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new CSException(e);
        }
        command.execute(client, (CSExternalTask) client.getTask(getId()), params);
    }
}
