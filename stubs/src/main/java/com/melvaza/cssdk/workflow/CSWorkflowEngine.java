/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.impl.Repository;

/** The jobs of &lt;cssdk.root&gt;/.workflow (see CSWorkflow). */
public class CSWorkflowEngine {

    private final CSClient mClient;

    public CSWorkflowEngine(CSClient client) {
        mClient = client;
    }

    List<CSWorkflow> all() {
        List<CSWorkflow> jobs = new ArrayList<CSWorkflow>();
        String[] names = CSWorkflow.dir().list();
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                if (name.matches("[0-9]+\\.properties")) {
                    jobs.add(new CSWorkflow(mClient, Integer.parseInt(name.substring(0, name.indexOf('.')))));
                }
            }
        }
        return jobs;
    }

    /** The task with the id, or null. */
    public CSTask getTask(int id) {
        for (CSWorkflow job : all()) {
            if (Repository.list(job.get("tasks")).contains(Integer.toString(id))) {
                return CSTask.create(job, id);
            }
        }
        return null;
    }

    /** The jobs that a query matches: &lt;wfquery&gt; holding and, or, not, active, ownedby v="user". */
    public CSWorkflow[] getWorkflowsByQuery(String query) throws CSException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(query)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new CSException(e);
        }
        List<CSWorkflow> jobs = new ArrayList<CSWorkflow>();
        for (CSWorkflow job : all()) {
            if (matches(root, job, true)) {
                jobs.add(job);
            }
        }
        return jobs.toArray(new CSWorkflow[0]);
    }

    private static boolean matches(Element e, CSWorkflow job, boolean all) throws CSException {
        String tag = e.getTagName();
        if (tag.equals("active")) {
            return job.isActive();
        } else if (tag.equals("ownedby")) {
            return e.getAttribute("v").equals(job.get("owner"));
        } else if (tag.equals("wfquery") || tag.equals("and") || tag.equals("or") || tag.equals("not")) {
            boolean and = !tag.equals("or");
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && matches((Element) n, job, true) != and) {
                    return tag.equals("not") ? and : !and;
                }
            }
            return tag.equals("not") ? !and : and;
        }
        throw new CSException(1, "unknown workflow query element " + tag);
    }

    /** Ends a job: it and its tasks become inactive. */
    public void terminateWorkflow(int id) throws CSException {
        CSWorkflow job = new CSWorkflow(mClient, id);
        if (!job.file().isFile()) {
            throw new CSException(1, "no job " + id);
        }
        for (CSTask task : job.getTasks()) {
            task.set("active", "false");
        }
        job.set("active", "false");
        job.addEvent("Terminate", null);
    }
}
