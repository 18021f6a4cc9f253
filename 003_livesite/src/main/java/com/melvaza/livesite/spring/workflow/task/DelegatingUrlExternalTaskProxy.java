package com.melvaza.livesite.spring.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.workflow.task.AbstractUrlExternalTask;
import com.melvaza.livesite.workflow.task.TaskContext;

import java.util.Hashtable;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * This class is a proxy for a URL external task.
 * It provides a single external command for which tasks can be set,
 * delegating their execution by bean id to a real CSURLExternalTask.
 */
public class DelegatingUrlExternalTaskProxy extends AbstractUrlExternalTask {

	public static final String DEFAULT_DELEGATE_BEAN_ID_VARIABLE = "TaskBeanId";

	/**
	 * The name of the Variable that should be inserted into the workflow that should contain
	 * the bean id of the CSURLExternalTask implementation that is to be invoked by this task at runtime.
	 * By default, this implementation looks for the variable name DEFAULT_DELEGATE_BEAN_ID_VARIABLE
	 */
	private String mDelegateBeanIdVariable = DEFAULT_DELEGATE_BEAN_ID_VARIABLE;

	/**
	 * Retrieve the delegate task by looking up its bean id in the application context.
	 * @param task the raw TeamSite implementation of CSExternalTask
	 * @return An implementation of the CSURLExternalTask instance to process the execution, or null
	 * if the application context could not be retrieved.
	 * @throws org.springframework.beans.BeansException If an error occurs when looking up the task bean against the application context.
	 */
	protected CSURLExternalTask getDelegateTask(CSExternalTask task) throws BeansException {

		// With no application context, null is returned; handleExecution then only logs, and the
		// task is not run.
		final ApplicationContext context = ApplicationContextUtils.getApplicationContext();
		if(context != null) {
			final String beanName = determineTaskBeanId(task);
			// getBean throws BeansException when no bean has this id or it is not a
			// CSURLExternalTask.
			return context.getBean(beanName, CSURLExternalTask.class);
		} else {
			if(mLogger.isErrorEnabled()){
				mLogger.error("getDelegateTask: could not retrieve application context; unable to get delegate task.");
			}
			return null;
		}

	}

	/**
	 * Determine the bean id of the implementation of CSURLExternalTask to execute as a result of this task.
	 * Default implementation looks for the variable named by getDelegateBeanIdVariable(), and returns its
	 * value if found, otherwise returning the name of this task.
	 * @param delegate The raw TeamSite implementation of CSExternalTask
	 * @return The bean id of the delegate task.
	 */
	protected String determineTaskBeanId(CSExternalTask delegate) {
		String name = "";
		try {
			// look for the bean id variable in the workflow
			String tmp = delegate.getVariable(getDelegateBeanIdVariable());
			// A missing, empty or whitespace-only variable falls back to the task name. A
			// non-blank value is used exactly as stored, without trimming.
			if(null == tmp || "".equals(tmp.trim())) {
				if(mLogger.isDebugEnabled()) {
					mLogger.debug("determineTaskBeanId: using task name: " + delegate.getName() + " as bean id.");
				}
				name = delegate.getName();
			} else {
				name = tmp;
				if(mLogger.isDebugEnabled()) {
					mLogger.debug("determineTaskBeanId: retrieved bean id: " + tmp + ", from variable: " + getDelegateBeanIdVariable());
				}
			}
		} catch (CSException e) {
			// CSException is wrapped as unchecked, so getDelegateTask and handleExecution surface
			// it as a RuntimeException.
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		}

		return name;
	}

	@Override
	protected void handleExecution(final TaskContext context) throws CSException {
		CSExternalTask task = (CSExternalTask)context.getTask();
		final CSURLExternalTask delegate = getDelegateTask(task);

		if(delegate != null) {
			// The parameters are copied into a new Hashtable, so changes the delegate makes do not
			// reach the context's map. Hashtable rejects null keys and values with
			// NullPointerException.
			delegate.execute(context.getClient(), task, new Hashtable<>(context.getRequestParameters()));
		} else {
			if(mLogger.isErrorEnabled()) {
				mLogger.error("handleExecution: could not retrieve delegate, unable to delegate task execution.");
			}
		}
	}

	public String getDelegateBeanIdVariable() {
		return mDelegateBeanIdVariable;
	}

	public void setDelegateBeanIdVariable(String variableName) {
		mDelegateBeanIdVariable = variableName;
	}
}
