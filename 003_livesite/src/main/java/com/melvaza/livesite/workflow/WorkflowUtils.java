package com.melvaza.livesite.workflow;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSCGITask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSTransitionableTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.model.AbstractModel;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.util.VPathHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the workflow tasks: task and workflow variables, the files attached to a
 * task, the errors recorded on a job, the callbacks that transition a task, and the scratch
 * files of a deployment.
 * <p>
 * A large variable is kept in chunks, named <code>name_0</code>, <code>name_1</code> and so on,
 * each at most {@link #LARGE_VARIABLE_CHUNK} characters; the first missing or empty chunk ends
 * the value.
 */
public final class WorkflowUtils
{
    /** Characters per chunk of a large variable. */
    public static final int LARGE_VARIABLE_CHUNK = 4000;

    /** Large workflow variable holding the errors of the job, as an Errors element. */
    public static final String VAR_ERRORS = "livesite.errors";

    /** Large workflow variable holding the JSON object of the custom job parameters. */
    public static final String VAR_CUSTOM_JOB_PARAMS = "custom_job_params";

    /** Large workflow variable mapping each cross-branch area vpath to its file vpaths (JSON). */
    public static final String VAR_CROSS_BRANCH_ASSETS = "crossbranch.assets";

    /** Large workflow variable holding the experiment ids of the job, separated by "|". */
    public static final String VAR_JOB_EXPERIMENT_IDS = "optimost.job.experiments";

    /** Transition taken by the success callback. */
    public static final String TRANSITION_SUCCESS = "Success";

    /** Transition taken by the failure callback. */
    public static final String TRANSITION_FAILURE = "Failure";

    /** Transition taken by the cancel job callback. */
    public static final String TRANSITION_CANCEL_JOB = "Cancel Job";

    /** The web task controller that runs the CGI tasks of the authoring web app. */
    public static final String WEB_TASK_URL = "/workflow/webTask/execute.sitepub";

    /** Request parameter that carries the task id to the web task controller. */
    public static final String TASK_ID_PARAMETER = "taskid";

    /** Setting: folder of the deployment scratch directories (default: java.io.tmpdir/livesite-deployment). */
    public static final String SCRATCH_DIR_PROPERTY = "livesite.deployment.scratchDir";

    private static final String SEPARATOR = "|";

    private WorkflowUtils()
    {
    }

    //------------------------------------------------------------------ variables

    /**
     * @return the task's variable, or the workflow's when the task has none
     */
    public static String findVariable(CSTask task, String name)
    {
        try
        {
            String value = task.getVariable(name);
            return (value == null) ? task.getWorkflow().getVariable(name) : value;
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    public static String getLargeVariable(String name, CSTask task) throws CSException
    {
        return getLargeVariable(name, task.getWorkflow());
    }

    /**
     * @return the value joined from its chunks, or null if it was never set
     */
    public static String getLargeVariable(String name, CSWorkflow workflow) throws CSException
    {
        StringBuilder value = null;
        for (int i = 0;; i++)
        {
            String chunk = workflow.getVariable(name + "_" + i);
            if (chunk == null || chunk.length() == 0)
            {
                break;
            }
            value = (value == null) ? new StringBuilder(chunk) : value.append(chunk);
        }
        return (value == null) ? null : value.toString();
    }

    public static void setLargeVariable(String name, String value, CSTask task) throws CSException
    {
        setLargeVariable(name, value, task.getWorkflow());
    }

    /**
     * Stores the value in chunks and empties the chunks left from a longer earlier value.
     */
    public static void setLargeVariable(String name, String value, CSWorkflow workflow) throws CSException
    {
        String v = (value == null) ? "" : value;
        int i = 0;
        for (int start = 0; start < v.length(); start += LARGE_VARIABLE_CHUNK, i++)
        {
            workflow.setVariable(name + "_" + i, v.substring(start, Math.min(v.length(), start + LARGE_VARIABLE_CHUNK)));
        }
        for (; StringUtils.isNotEmpty(workflow.getVariable(name + "_" + i)); i++)
        {
            workflow.setVariable(name + "_" + i, "");
        }
    }

    /**
     * @return the custom job parameters of the task's job, as names and values
     */
    public static Map<String, String> getCustomSubstitutionVariables(CSTask task) throws CSException
    {
        Map<String, String> variables = new HashMap<String, String>();
        String json = getLargeVariable(VAR_CUSTOM_JOB_PARAMS, task);
        if (json != null)
        {
            JSONObject params = new JSONObject(json);
            for (Iterator<String> keys = params.keys(); keys.hasNext();)
            {
                String key = keys.next();
                variables.put(key, params.get(key).toString());
            }
        }
        return variables;
    }

    public static Collection<String> getJobExperimentIds(CSWorkflow workflow) throws CSException
    {
        String ids = getLargeVariable(VAR_JOB_EXPERIMENT_IDS, workflow);
        List<String> result = new ArrayList<String>();
        if (ids != null)
        {
            Collections.addAll(result, StringUtils.split(ids, SEPARATOR));
        }
        return result;
    }

    public static void setJobExperimentIds(CSWorkflow workflow, Collection<? extends AbstractModel> experiments) throws CSException
    {
        List<String> ids = new ArrayList<String>();
        for (AbstractModel experiment : experiments)
        {
            ids.add(experiment.getId());
        }
        setLargeVariable(VAR_JOB_EXPERIMENT_IDS, StringUtils.join(ids, SEPARATOR), workflow);
    }

    //------------------------------------------------------------------ errors

    public static void addError(LiveSiteError error, CSWorkflow workflow)
    {
        addErrors(Collections.singletonList(error), workflow);
    }

    /**
     * Appends the errors to those recorded on the job.
     */
    public static void addErrors(List<? extends LiveSiteError> errors, CSWorkflow workflow)
    {
        try
        {
            String xml = getLargeVariable(VAR_ERRORS, workflow);
            Element root = (xml == null) ? DocumentHelper.createElement("Errors")
                    : Dom4jUtils.newDocument(xml).getRootElement();
            for (LiveSiteError error : errors)
            {
                root.add(error.toElement());
            }
            setLargeVariable(VAR_ERRORS, Dom4jUtils.toString(root, false), workflow);
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    /**
     * @return the errors recorded on the job, oldest first; null if none was recorded
     */
    public static List<LiveSiteError> getErrors(CSWorkflow workflow)
    {
        try
        {
            String xml = getLargeVariable(VAR_ERRORS, workflow);
            if (xml == null)
            {
                return null;
            }
            List<LiveSiteError> errors = new ArrayList<LiveSiteError>();
            for (Object o : Dom4jUtils.newDocument(xml).getRootElement().elements())
            {
                errors.add((LiveSiteError) XmlParseableUtils.parse((Element) o));
            }
            return errors;
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    //------------------------------------------------------------------ callbacks

    public static Callback getSuccessCallback(CSTask task, String comment)
    {
        return newCallback(TRANSITION_SUCCESS, comment, null);
    }

    public static Callback getFailureCallback(CSTask task, String comment, Throwable throwable)
    {
        return newCallback(TRANSITION_FAILURE, comment, throwable);
    }

    public static Callback getCancelJobCallback(CSTask task, String comment)
    {
        return newCallback(TRANSITION_CANCEL_JOB, comment, null);
    }

    /**
     * @param suffix the end of the name of the transition to take
     */
    public static Callback getCustomCallback(CSTask task, String suffix, String comment)
    {
        return newCallback(suffix, comment, null);
    }

    private static Callback newCallback(String name, String comment, Throwable throwable)
    {
        Callback callback = new Callback(name, comment == null ? name : comment);
        callback.setThrowable(throwable);
        return callback;
    }

    /**
     * Takes the transition of the task that the callback names: the transition of that name, or
     * else the one whose name ends with it; a callback without a name gives the transition by
     * its index.
     *
     * @return the task of the job that is active after the transition and that a user works on
     *         in the browser (a CGI task), or null
     */
    public static CSTask handleCallback(CSTransitionableTask task, Callback callback) throws CSException
    {
        List<String> transitions = task.getTransitions();
        String transition = null;
        if (StringUtils.isBlank(callback.getName()))
        {
            if (callback.getSuccessor() >= 0 && callback.getSuccessor() < transitions.size())
            {
                transition = transitions.get(callback.getSuccessor());
            }
        }
        else
        {
            for (String t : transitions)
            {
                if (t.equals(callback.getName()))
                {
                    transition = t;
                    break;
                }
                if (transition == null && t.endsWith(callback.getName()))
                {
                    transition = t;
                }
            }
        }
        if (transition == null)
        {
            throw new RuntimeException("No transition for callback: " + callback + " in task: " + task.getName()
                    + ", transitions: " + transitions);
        }
        CSWorkflow workflow = task.getWorkflow();
        task.chooseTransition(transition, callback.getComment());
        for (CSTask next : workflow.getTasks())
        {
            if (next.getId() != task.getId() && next instanceof CSCGITask && next.isActive())
            {
                return next;
            }
        }
        return null;
    }

    /**
     * @return the web task URL of the task, with the task id and the given parameters (a
     *         String[] value gives one parameter per element)
     */
    public static ContextRelativeTarget getTransitionTaskUrl(CSTask task, Map<String, Object> params)
    {
        StringBuilder url = new StringBuilder(WEB_TASK_URL).append('?').append(TASK_ID_PARAMETER).append('=').append(task.getId());
        try
        {
            for (Map.Entry<String, Object> param : params.entrySet())
            {
                Object value = param.getValue();
                Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
                for (Object v : values)
                {
                    if (v != null)
                    {
                        url.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                           .append(URLEncoder.encode(v.toString(), "UTF-8"));
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return new ContextRelativeTarget(url.toString());
    }

    public static CSTask getTaskByName(CSWorkflow workflow, String name) throws CSException
    {
        for (CSTask task : workflow.getTasks())
        {
            if (task.getName().equals(name))
            {
                return task;
            }
        }
        return null;
    }

    //------------------------------------------------------------------ files

    public static Map<String, CSFile> getTaskFileMap(CSTask task, CSClient client)
    {
        return getTaskFileMap(task, client, false);
    }

    /**
     * @param includeHoles whether deleted files (holes) attached to the task are included
     * @return the files attached to the task by area relative path, in the task's order
     */
    public static Map<String, CSFile> getTaskFileMap(CSTask task, CSClient client, boolean includeHoles)
    {
        Map<String, CSFile> map = new LinkedHashMap<String, CSFile>();
        try
        {
            CSAreaRelativePath[] paths = task.getFiles();
            CSFile[] files = task.getArea().getFiles(paths);
            for (int i = 0; i < paths.length; i++)
            {
                if (files[i] != null && (includeHoles || !(files[i] instanceof CSHole)))
                {
                    map.put(paths[i].toString(), files[i]);
                }
            }
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * @return the files grouped by the vpath of their area, in the given order
     */
    public static Map<CSVPath, List<CSFile>> filterByArea(Collection<CSFile> files)
    {
        Map<String, CSVPath> areas = new HashMap<String, CSVPath>();
        Map<CSVPath, List<CSFile>> map = new LinkedHashMap<CSVPath, List<CSFile>>();
        for (CSFile file : files)
        {
            CSVPath area = file.getVPath().getArea();
            CSVPath key = areas.get(area.toString());
            if (key == null)
            {
                areas.put(area.toString(), area);
                map.put(area, new ArrayList<CSFile>());
                key = area;
            }
            map.get(key).add(file);
        }
        return map;
    }

    public static Collection<CSFile> filterPages(Collection<CSFile> files)
    {
        List<CSFile> result = new ArrayList<CSFile>();
        for (CSFile file : files)
        {
            if (VPathHelper.getInstance().isPage(file.getVPath().toString()))
            {
                result.add(file);
            }
        }
        return result;
    }

    public static Collection<CSFile> filterSitesAndPages(Collection<CSFile> files)
    {
        List<CSFile> result = new ArrayList<CSFile>();
        for (CSFile file : files)
        {
            String vpath = file.getVPath().toString();
            if (VPathHelper.getInstance().isPage(vpath) || VPathHelper.getInstance().isSiteFile(vpath))
            {
                result.add(file);
            }
        }
        return result;
    }

    public static Collection<CSFile> filterTemplatesANDPages(Collection<CSFile> files)
    {
        List<CSFile> result = new ArrayList<CSFile>();
        for (CSFile file : files)
        {
            String vpath = file.getVPath().toString();
            if (VPathHelper.getInstance().isPage(vpath) || VPathHelper.getInstance().isTemplate(vpath))
            {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * An empty cache file is needed when a deleted site or page (a hole) is deployed, so that
     * the runtime drops it from its cache.
     */
    public static boolean isEmptyFileNeeded(Collection<CSFile> files)
    {
        for (CSFile file : files)
        {
            String vpath = file.getVPath().toString();
            if (file instanceof CSHole
                && (VPathHelper.getInstance().isPage(vpath) || VPathHelper.getInstance().isSiteFile(vpath)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name of the site the file lies in, if any
     */
    public static Set<String> getSitesReferred(CSFile file)
    {
        Set<String> sites = new HashSet<String>();
        String site = VPathHelper.getInstance().getSiteName(file.getVPath().toString());
        if (site != null)
        {
            sites.add(site);
        }
        return sites;
    }

    /**
     * @return the deployment target name of each site of the task's area, by site name
     */
    public static Map<String, String> getSitesTargetMap(CSClient client, CSTask task) throws CSException
    {
        Map<String, String> map = new HashMap<String, String>();
        CSArea area = task.getArea();
        CSFile sitesDir = area.getFile(new CSAreaRelativePath("sites"));
        if (sitesDir instanceof CSDir)
        {
            for (Iterator it = ((CSDir) sitesDir).getFiles(1, null, 0, null, 0, -1); it.hasNext();)
            {
                String name = ((CSFile) it.next()).getName();
                CSFile siteFile = area.getFile(new CSAreaRelativePath("sites/" + name + "/default.site"));
                if (siteFile instanceof CSSimpleFile && !(siteFile instanceof CSHole))
                {
                    InputStream in = ((CSSimpleFile) siteFile).getInputStream(true);
                    try
                    {
                        map.put(name, new Site(name, IOUtils.toString(in, "UTF-8")).getDeploymentTargetName());
                    }
                    catch (IOException e)
                    {
                        throw new CSException(e);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(in);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Records on the job the files of other branches that the job's files depend on.
     */
    public static void setCrossBranchAssetsDependencyMap(Map<CSArea, List<CSFile>> files, CSWorkflow workflow)
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<CSArea, List<CSFile>> entry : files.entrySet())
        {
            JSONArray vpaths = new JSONArray();
            for (CSFile file : entry.getValue())
            {
                vpaths.put(file.getVPath().toString());
            }
            json.put(entry.getKey().getVPath().toString(), vpaths);
        }
        try
        {
            setLargeVariable(VAR_CROSS_BRANCH_ASSETS, json.toString(), workflow);
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    /**
     * @return the files recorded by {@link #setCrossBranchAssetsDependencyMap}, by their area; null if none
     */
    public static Map<CSArea, List<CSFile>> getCrossBranchAssetsDependencyMap(CSWorkflow workflow, CSClient client) throws CSException
    {
        String value = getLargeVariable(VAR_CROSS_BRANCH_ASSETS, workflow);
        if (value == null)
        {
            return null;
        }
        Map<CSArea, List<CSFile>> map = new LinkedHashMap<CSArea, List<CSFile>>();
        JSONObject json = new JSONObject(value);
        for (Iterator<String> keys = json.keys(); keys.hasNext();)
        {
            String areaVpath = keys.next();
            List<CSFile> files = new ArrayList<CSFile>();
            JSONArray vpaths = json.getJSONArray(areaVpath);
            for (int i = 0; i < vpaths.length(); i++)
            {
                CSFile file = client.getFile(new CSVPath(vpaths.getString(i)));
                if (file != null)
                {
                    files.add(file);
                }
            }
            map.put(client.getWorkarea(new CSVPath(areaVpath), true), files);
        }
        return map;
    }

    //------------------------------------------------------------------ deployment

    /**
     * @return the scratch directory of a deployment (created), or null if it cannot be created
     */
    public static File getDeploymentScratchDir(CSClient client, String id)
    {
        File root = new File(System.getProperty(SCRATCH_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "livesite-deployment").getPath()));
        File dir = new File(root, id);
        return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
    }

    /**
     * Writes the area relative paths of the files, one a line, to the named file in the
     * deployment's scratch directory.
     */
    public static File createFileList(DeploymentContext context, String name, Collection<CSFile> files)
    {
        File dir = getDeploymentScratchDir(context.getCSClient(), context.getExecutionId());
        if (dir == null)
        {
            throw new RuntimeException("Unable to create the deployment scratch directory for: " + context.getExecutionId());
        }
        File list = new File(dir, name);
        try
        {
            PrintWriter out = new PrintWriter(list, "UTF-8");
            try
            {
                for (CSFile file : files)
                {
                    CSAreaRelativePath path = file.getVPath().getAreaRelativePath();
                    out.println(path == null ? file.getVPath().toString() : path.toString());
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to write file list: " + list.getAbsolutePath(), e);
        }
        return list;
    }
}
