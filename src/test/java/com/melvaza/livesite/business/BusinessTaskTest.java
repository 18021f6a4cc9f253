/*
 * Loads the business bean definitions into a Spring web context once for the class, then submits
 * tasks through BusinessTask and polls their status until each one has ended. One task counts
 * three items and then throws an exception; the other throws an Error instead. Both must end with
 * exactly one recorded error carrying the thrown message. The context is built before any test
 * runs and closed after all of them.
 */
package com.melvaza.livesite.business;

import static org.junit.Assert.assertEquals;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Background site tasks (create site, convert to master) through the business beans of the
 * authoring root context: BusinessTask finds the task service by its bean id.
 */
public class BusinessTaskTest
{
    static GenericWebApplicationContext context;

    @BeforeClass
    public static void loadAuthoringContext()
    {
        context = new GenericWebApplicationContext();
        // the static holder that applicationContext.xml declares beside these beans
        context.registerBeanDefinition("holder", new RootBeanDefinition(WebApplicationContextUtils.class));
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("file:src/main/iw-cc/WEB-INF/applicationContext-business.xml");
        // refresh creates the singletons; without it the beans read from the XML would remain bean
        // definitions only.
        context.refresh();
    }

    @AfterClass
    public static void close()
    {
        context.close();
    }

    /**
     * Reports 3 total items and processes all three before failing, so the status must keep the
     * count reached before the exception.
     */
    static class FailingTask extends BaseCallableTask<DefaultTaskStatus>
    {
        FailingTask()
        {
            super(new DefaultTaskStatus(), "create site");
        }

        protected void run() throws Exception
        {
            setTotalItems(3);
            for (int i = 0; i < 3; i++)
            {
                // Progress is recorded on the status object passed to the superclass constructor,
                // which is the same object getTaskStatus later returns.
                mStatus.incrementItemsProcessed();
            }
            throw new IllegalStateException("site exists");
        }
    }

    /**
     * Throws an Error rather than an Exception, so the second test passes only if the task runner
     * also records Throwables that are not Exceptions.
     */
    static class BrokenTask extends BaseCallableTask<DefaultTaskStatus>
    {
        BrokenTask()
        {
            super(new DefaultTaskStatus(), "convert to master");
        }

        protected void run() throws Exception
        {
            throw new NoClassDefFoundError("com/example/Missing");
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart, for roughly five seconds in total, until a status exists
     * and has a positive end time. A null status means the task is not known yet. Running out of
     * tries fails the test.
     */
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
    public void failingTaskEndsWithItsProgressAndError() throws Exception
    {
        // Each test uses a new BusinessTask, and the id that submitTask returns is the key that
        // getTaskStatus is later asked for.
        BusinessTask tasks = new BusinessTask(null);
        long id = tasks.submitTask(new FailingTask());
        DefaultTaskStatus status = waitForEnd(tasks, id);
        // The ended status carries the same id that submitTask returned.
        assertEquals(id, status.getID());
        assertEquals(3, status.getItemsProcessed());
        assertEquals(1, status.getErrors().size());
        assertEquals("site exists", status.getErrors().get(0).getMessage());
    }

    @Test
    public void taskFailingWithAnErrorEndsWithThatError() throws Exception
    {
        BusinessTask tasks = new BusinessTask(null);
        long id = tasks.submitTask(new BrokenTask());
        DefaultTaskStatus status = waitForEnd(tasks, id);
        assertEquals(1, status.getErrors().size());
        assertEquals("com/example/Missing", status.getErrors().get(0).getMessage());
    }
}
