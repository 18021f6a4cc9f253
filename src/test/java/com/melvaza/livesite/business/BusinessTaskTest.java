package com.melvaza.livesite.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Background site tasks (create site, convert to master) through the authoring root context as the
 * web app loads it: BusinessTask finds the task service by its bean id.
 */
public class BusinessTaskTest
{
    static GenericWebApplicationContext context;

    @BeforeClass
    public static void loadAuthoringContext()
    {
        context = new GenericWebApplicationContext();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        reader.loadBeanDefinitions("file:src/main/iw-cc/WEB-INF/applicationContext.xml",
                "file:src/main/iw-cc/WEB-INF/applicationContext-business.xml");
        context.refresh();
    }

    @AfterClass
    public static void close()
    {
        context.close();
    }

    static class CountingTask extends BaseCallableTask<DefaultTaskStatus>
    {
        final boolean mFail;

        CountingTask(boolean fail)
        {
            super(new DefaultTaskStatus(), "counting");
            mFail = fail;
        }

        protected void run() throws Exception
        {
            setTotalItems(3);
            for (int i = 0; i < 3; i++)
            {
                mStatus.incrementItemsProcessed();
            }
            if (mFail)
            {
                throw new IllegalStateException("site exists");
            }
        }
    }

    static DefaultTaskStatus waitForEnd(BusinessTask tasks, long id) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            DefaultTaskStatus status = tasks.getTaskStatus(id);
            if (status != null && status.getEndTime() > 0)
            {
                return status;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("task " + id + " did not end");
    }

    @Test
    public void submittedTaskRunsAndReportsItsProgress() throws Exception
    {
        BusinessTask tasks = new BusinessTask(null);
        long id = tasks.submitTask(new CountingTask(false));
        DefaultTaskStatus status = waitForEnd(tasks, id);
        assertEquals(id, status.getID());
        assertEquals(3, status.getItemsProcessed());
        assertEquals(3, status.getTotalItems());
        assertTrue(status.getErrors().isEmpty());
    }

    @Test
    public void failingTaskEndsWithItsError() throws Exception
    {
        BusinessTask tasks = new BusinessTask(null);
        DefaultTaskStatus status = waitForEnd(tasks, tasks.submitTask(new CountingTask(true)));
        assertEquals(1, status.getErrors().size());
        assertEquals("site exists", status.getErrors().get(0).getMessage());
    }
}
