/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.util.Hashtable;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

/** A workflow task carried out by a class; the server calls execute when the task becomes active. */
public interface CSURLExternalTask {

    void execute(CSClient client, CSExternalTask task, Hashtable params) throws CSException;
}
