/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.impl.Repository;

/**
 * A workflow job, kept as &lt;cssdk.root&gt;/.workflow/&lt;id&gt;.properties:
 * name, description, creator, owner, parentTaskId, active (true/false), variable.&lt;name&gt;, tasks (task ids),
 * task.&lt;id&gt;.* (see CSTask), comment.&lt;n&gt; = taskId|user|millis|text, and event.&lt;n&gt; =
 * name|millis|taskId|taskName|arg|arg...
 */
public class CSWorkflow {

    final CSClient mClient;
    private final int mId;

    public CSWorkflow(CSClient client, int id) {
        mClient = client;
        mId = id;
    }

    static File dir() {
        return new File(Repository.root(), ".workflow");
    }

    File file() {
        return new File(dir(), mId + ".properties");
    }

    Properties data() {
        return Repository.load(file());
    }

    String get(String key) {
        return data().getProperty(key);
    }

    synchronized void set(String key, String value) {
        Properties props = data();
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        Repository.store(file(), props);
    }

    /** Appends to the numbered list under prefix (prefix.0, prefix.1, ...). */
    synchronized void append(String prefix, String value) {
        Properties props = data();
        int n = 0;
        while (props.containsKey(prefix + "." + n)) {
            n++;
        }
        props.setProperty(prefix + "." + n, value);
        Repository.store(file(), props);
    }

    List<String[]> list(String prefix) {
        Properties props = data();
        List<String[]> items = new ArrayList<String[]>();
        for (int n = 0; props.containsKey(prefix + "." + n); n++) {
            items.add(props.getProperty(prefix + "." + n).split("\\|", -1));
        }
        return items;
    }

    void addEvent(String name, CSTask task, String... args) {
        StringBuilder sb = new StringBuilder(name).append('|').append(System.currentTimeMillis()).append('|')
                .append(task == null ? -1 : task.getId()).append('|').append(task == null ? "" : task.get("name"));
        for (String arg : args) {
            sb.append('|').append(arg);
        }
        append("event", sb.toString());
    }

    void addComment(int taskId, String comment) {
        append("comment", taskId + "|" + mClient.getCurrentUser().getName() + "|" + System.currentTimeMillis() + "|" + comment);
    }

    static CSComment[] comments(List<String[]> items, int taskId) {
        List<CSComment> comments = new ArrayList<CSComment>();
        for (String[] c : items) {
            if (taskId < 0 || Integer.parseInt(c[0]) == taskId) {
                comments.add(new CSComment(c[1], new Date(Long.parseLong(c[2])), String.join("|", Arrays.copyOfRange(c, 3, c.length)),
                        Integer.parseInt(c[0])));
            }
        }
        return comments.toArray(new CSComment[0]);
    }

    static CSNameValuePair[] variables(Properties props, String prefix) {
        List<CSNameValuePair> vars = new ArrayList<CSNameValuePair>();
        for (String key : new java.util.TreeSet<String>(props.stringPropertyNames())) {
            if (key.startsWith(prefix) && !key.substring(prefix.length()).isEmpty()) {
                vars.add(new CSNameValuePair(key.substring(prefix.length()), props.getProperty(key)));
            }
        }
        return vars.toArray(new CSNameValuePair[0]);
    }

    public int getId() {
        return mId;
    }

    public String getName() throws CSException {
        return get("name");
    }

    public String getDescription() throws CSException {
        String description = get("description");
        return (description == null) ? "" : description;
    }

    public CSUser getCreator() throws CSException {
        return (get("creator") == null) ? null : new CSUser(get("creator"));
    }

    public CSUser getOwner() throws CSException {
        return (get("owner") == null) ? null : new CSUser(get("owner"));
    }

    public int getParentTaskId() throws CSException {
        return Integer.parseInt(data().getProperty("parentTaskId", "-1"));
    }

    public boolean isActive() {
        return Boolean.parseBoolean(data().getProperty("active", "true"));
    }

    public String getVariable(String name) throws CSException {
        return get("variable." + name);
    }

    public void setVariable(String name, String value) throws CSException {
        set("variable." + name, value);
    }

    /** The job's variables (all of them; the argument is not used). */
    public CSNameValuePair[] getVariables(Object filter) throws CSException {
        return variables(data(), "variable.");
    }

    public List<CSTask> getTasks() throws CSException {
        List<CSTask> tasks = new ArrayList<CSTask>();
        for (String id : Repository.list(get("tasks"))) {
            tasks.add(CSTask.create(this, Integer.parseInt(id)));
        }
        return tasks;
    }

    public CSComment[] getComments() throws CSException {
        return comments(list("comment"), -1);
    }

    public CSWorkflowEvent[] getEvents() throws CSException {
        List<CSWorkflowEvent> events = new ArrayList<CSWorkflowEvent>();
        for (String[] e : list("event")) {
            events.add(new CSWorkflowEvent(e[0], new Date(Long.parseLong(e[1])), Integer.parseInt(e[2]), e[3],
                    new ArrayList<String>(Arrays.asList(e).subList(4, e.length))));
        }
        return events.toArray(new CSWorkflowEvent[0]);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CSWorkflow) && ((CSWorkflow) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
