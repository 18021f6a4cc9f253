/*
 * Builds the workflow Spring context straight from
 * src/main/iw-cc/WEB-INF/applicationContext-workflow.xml, without a web server, and runs task 1 of
 * a stored job through the delegating proxy bean as user author. start() writes users.properties
 * into a temporary cssdk.root before the context is created. makeJob() writes docs/a.txt and opens
 * the client before each test. Each test then calls job() to store a job naming its bean and run()
 * to execute it. Tests check whether task 2 (Success) or task 3 (Failure) became active.
 */
package com.melvaza.livesite.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.factory.CSFactory;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Runs workflow tasks of a job kept by the content server stand-in, through the task beans of the
 * authoring web app's WEB-INF/applicationContext-workflow.xml and the proxy that finds them by the
 * job's TaskBeanId variable.
 */
public class WorkflowTaskTest
{
    static final String WORKAREA = "/default/main/WORKAREA/wa";

    static File root;
    static FileSystemXmlApplicationContext context;
    CSClient client;

    @BeforeClass
    public static void start() throws Exception
    {
        root = Files.createTempDirectory("cssdk").toFile();
        System.setProperty("cssdk.root", root.getPath());
        Properties users = new Properties();
        users.setProperty("user.author.password", "secret");
        store(users, new File(root, "users.properties"));
        // Created only after cssdk.root is set and users.properties written, so both are in place
        // when the beans are built.
        context = new FileSystemXmlApplicationContext("file:src/main/iw-cc/WEB-INF/applicationContext-workflow.xml");
    }

    @AfterClass
    public static void stop()
    {
        context.close();
        System.clearProperty("cssdk.root");
    }

    @Before
    public void makeJob() throws Exception
    {
        File doc = new File(root, WORKAREA + "/docs/a.txt");
        doc.getParentFile().mkdirs();
        // The file's content is rewritten before every test.
        Files.write(doc.toPath(), "text".getBytes("UTF-8"));
        client = CSFactory.getFactory(new Properties()).getClientForTrustedUser("author", null, Locale.ENGLISH, "test", null);
    }

    /** A job whose external task 1 runs the bean named beanId; Success leads to task 2, Failure to task 3. */
    static void job(String beanId) throws Exception
    {
        Properties job = new Properties();
        job.setProperty("name", "Publish");
        job.setProperty("active", "true");
        job.setProperty("tasks", "1,2,3");
        job.setProperty("task.1.name", "Set publish date");
        job.setProperty("task.1.kind", "externaltask");
        job.setProperty("task.1.command", "com.melvaza.livesite.spring.workflow.task.DelegatingUrlExternalTaskProxy");
        job.setProperty("task.1.area", WORKAREA);
        job.setProperty("task.1.files", "docs/a.txt");
        job.setProperty("task.1.active", "true");
        job.setProperty("task.1.transitions", "Success,Failure");
        job.setProperty("task.1.successors.Success", "2");
        job.setProperty("task.1.successors.Failure", "3");
        job.setProperty("task.1.variable.TaskBeanId", beanId);
        job.setProperty("task.2.name", "Review");
        job.setProperty("task.2.kind", "usertask");
        job.setProperty("task.2.active", "false");
        job.setProperty("task.3.name", "Fix");
        job.setProperty("task.3.kind", "usertask");
        job.setProperty("task.3.active", "false");
        // Overwrites .workflow/1.properties, so each test starts from a freshly built job whose
        // task 1 is the one run() fetches.
        store(job, new File(root, ".workflow/1.properties"));
    }

    void run() throws Exception
    {
        CSURLExternalTask proxy = context.getBean("workflow.urltask.DelegatingUrlExternalTaskProxy", CSURLExternalTask.class);
        // The cast holds because task 1 is stored with kind externaltask; the third argument is an
        // empty Hashtable.
        proxy.execute(client, (CSExternalTask) client.getTask(1), new Hashtable<String, Object>());
    }

    @Test
    public void publishDateTaskSetsTheDateAndTakesTheSuccessTransition() throws Exception
    {
        job("workflow.urltask.PublishDateEATask");
        // Taken before the run, so a publish date stored as epoch milliseconds must be at least
        // this value.
        long before = System.currentTimeMillis();
        run();
        CSSimpleFile doc = (CSSimpleFile) client.getFile(new CSVPath(WORKAREA + "/docs/a.txt"));
        String date = doc.getExtendedAttribute("TeamSite/LiveSite/PublishDate").getValue();
        assertNotNull(date);
        assertTrue(Long.parseLong(date) >= before);
        // Task 1 inactive, 2 active and 3 inactive: the Success transition was taken.
        assertFalse(client.getTask(1).isActive());
        assertTrue(client.getTask(2).isActive());
        assertFalse(client.getTask(3).isActive());
    }

    @Test
    public void aTaskThatCannotRunRecordsTheErrorAndTakesTheFailureTransition() throws Exception
    {
        // No bean has this id, so the run is expected to take Failure to task 3 instead of
        // throwing.
        job("no.such.task");
        run();
        assertTrue(client.getTask(3).isActive());
        assertFalse(client.getTask(2).isActive());
        // Exactly one error is recorded on the workflow, and its messages must name the failed
        // task, Set publish date.
        List<LiveSiteError> errors = WorkflowUtils.getErrors(client.getTask(1).getWorkflow());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessages().toString().contains("Set publish date"));
    }

    static void store(Properties props, File file) throws Exception
    {
        file.getParentFile().mkdirs();
        // Closed in finally so the file handle is released even when store throws.
        OutputStream out = new FileOutputStream(file);
        try
        {
            props.store(out, null);
        }
        finally
        {
            out.close();
        }
    }
}
