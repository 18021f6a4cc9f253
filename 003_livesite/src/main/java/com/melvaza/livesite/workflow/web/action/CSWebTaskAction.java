package com.melvaza.livesite.workflow.web.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSCGITask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.factory.CSWebFactory;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.action.BaseAction;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.form.WebTaskForm;
import com.melvaza.livesite.workflow.web.task.CSWebTask;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;
import com.melvaza.livesite.workflow.web.task.impl.BaseWebTaskContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * The purpose of this action is to act as the starting point for all "form" tasks. The request must provide:<br/>
 * <ul>
 * <li>the task id as a parameter named by one of the <code>{@link #setTaskIdParameterNames prioritized parameters}</code>
 * to indicate which task to handle</li>
 * <li>optionally, a return url via one of the configured
 * <code>{@link #setDonePageParameterNames done page parameters}</code>.</li>
 * </ul>
 * <p>
 * Once the task has been retrieved, this action relies on the value of the <code>{@link #setDelegateClassNameVariable delegate classname variable}</code>
 * to be a valid Java classname of type: <code>com.melvaza.livesite.workflow.web.task.CSWebTask</code>.
 * Similarly the <code>{@link #setFormBeanClassNameVariable form bean classname variable}</code> should contain a classname which is
 * assignable to <code>com.melvaza.livesite.workflow.web.form.WebTaskForm</code>.<br/>
 * <p>
 * If no delegate classname is specified, this will check for a delegate bean id. If it is also not found, a runtime exception will be thrown.
 * <p>
 * <em>NOTE:</em> If the form bean classname variable is not specified, the action will
 * create a default instance of <code>com.melvaza.livesite.workflow.web.form.WebTaskForm</code>; this instance
 * will be initialized via the request parameters.<br/>
 * <p>
 * Based on this information, the action will create the delegate task and transfer control to the delegate.
 * <p>
 * This will look for a <code>{@link com.melvaza.cssdk.workflow.CSExecution workflow execution variable}</code>,
 * specified by the <code>{@link #setImmediateTransitionVariable immediate transition variable property}</code>,
 * which will determine if the task should be transitioned immediately; the result is set on the form bean.<br/>
 * If not defined, this action will default to the value specified by the
 * <code>{@link #setDefaultImmediateTransition default immediate transition property}</code> which defaults to <em>true</em>.
 */
public class CSWebTaskAction
	extends BaseAction
{
	/**
	 * Default workflow variable name for immediate transition operations. If the assigned task specifies this variable,
	 * its value will be used to determine if the current task instance should be immediately transitioned.<br/>
	 * <em>Default Value</em>: ImmediateTransition<br/>
	 */
	public static final String DEFAULT_IMMEDIATE_TRANSITION_VARIABLE = "ImmediateTransition";
	
	/**
	 * Default boolean flag to determine if this action should use immediate transitions.<br/>
	 * This value may be overridden via the property value assigned to the
	 * <code>{@link #mImmediateTransitionVariable immediate transition workflow variable name}</code>.
	 * <p>
	 * <em>Default Value</em>: true<br/>
	 */
	public static final boolean DEFAULT_IMMEDIATE_TRANSITION_FLAG = true;
	
	/**
	 * Name of the workflow variable that is expected to contain a delegate class name based on all tasks that
	 * will be configured to be work with this action.
	 * <p>
	 * <em>NOTE:</em> If the variable has no value, the variable named by the delegate bean id property is used instead.
	 * If neither is detected, a runtime exception will be thrown during processing.
	 * 
	 */
	private String mDelegateClassNameVariable;

	/**
	 * Name of the workflow variable that is expected to contain a form bean class name to be
	 * used to process form data.
	 */
	private String mFormBeanClassNameVariable;

	/**
	 * Backing factory for retrieving the client attached to the task's backing session.
	 */
	private CSWebFactory mCSWebFactory;

	/**
	 * Name of the workflow variable that is expected to contain a Spring bean id based on all tasks that
	 * will be be configured to work with this action. This is be used a fall back if the fully qualified
	 * classname is not defined.
	 */
	private String mDelegateBeanIdVariable;

	/**
	 * a prioritzed list of parameter names to look at when locating the parameter that contains the task id for the backing task.<br/>
	 * <em>NOTE:</em> The first parameter value found will be used.
	 */
	private List mTaskIdParameterNames;

	/**
	 * List of parameter names to look at when determining where to return back to when the task has been submitted.<br/>
	 * The first parameter value found will be used.
	 */
	private List mDonePageParameterNames;
	
	/**
	 * Explicit control to indicate whether the backing task should be submitted after the delegate is finished processing the current request.
	 * This value is here as a fall back if a workflow variable is not specified in the workflow definition. The workflow VARIABLE
	 * (if defined in the workflow) will overriding this value.<br/>
	 * <em>Default Value</em>: true<br/>
	 */
	private boolean mDefaultImmediateTransition = DEFAULT_IMMEDIATE_TRANSITION_FLAG;

	/**
	 * The name of the workflow variable that should be checked to determine if this action should immediately transition this task
	 * on behalf of the task delegate. This value will always override the default {@link #mDefaultImmediateTransition boolean value} if/when it is
	 * specified and matches a defined workflow variable.<br/>
	 * When the workflow variable is not defined or blank, the default boolean value is used.
	 * <p>
	 * <em>Default Value</em>: ImmediateTransition<br/>
	 */
	private String mImmediateTransitionVariable = DEFAULT_IMMEDIATE_TRANSITION_VARIABLE;


	/**
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
			throws Exception
	{
		// Never reassigned, so execute always returns null and Struts does not forward. The
		// response comes from the delegate and from any ForwardAction it leaves on the context.
		ActionForward actionForward = null;

		// The task id parameter names must be configured; with a null list the lookup throws
		// NullPointerException.
		int taskId = determineTaskId(request);
		
		// -1 means no configured parameter gave a usable id; a submitted value of -1 ends here
		// too.
		if (taskId == -1)
		{
			throw new IllegalArgumentException("Invalid form type: " + form.getClass().getName() + ", must be of type: " +
					TaskForm.class.getName());
		}		
		
		// Obtain the current cs client and retrieve a handle to the task.
		CSClient client = getCSWebFactory().getClient(request, response);
		
		CSTask task = client.getTask(taskId);

		// The null test sits beside instanceof so the error message can name the actual type. Only
		// CSCGITask instances go on.
		if (task == null || !(task instanceof CSCGITask) )
		{
			throw new RuntimeException("Invalid task type: " +  ( (task == null) ? "null" : task.getClass().getName()) + 
					", must be of type: " + CSCGITask.class.getName());
		}
		
		// Make sure the task is valid and active
		if (!task.isValid() || !task.isActive())
		{ 
			// Rejects a task that exists but is invalid or no longer active, before any form or
			// delegate is created for it.
			throw new RuntimeException( "Task " + taskId + " is invalid or inactive.");  
		}

		// Create the appropriate form for this page.
		WebTaskForm taskForm = createWebTaskForm(task, request);
		
		// Create the default web task context.
		BaseWebTaskContext context = new BaseWebTaskContext(client, task, taskForm);
		
		// Initialize the request parameters
		context.setRequestParameters(request.getParameterMap());
		
		// See if there is a delegate task to handle the request.
		CSWebTask delegate = getDelegateTask(context, request, response);
		
		// A null delegate can only come from the bean lookup; the class name path either returns
		// an instance or throws.
		if (delegate != null)
		{	
			// The delegate runs before the context's forward is read, so a forward it sets during
			// execute is honored.
			delegate.execute(context, request, response);

			//Execute any ForwardAction that was set in the context
			ForwardAction forward = context.getForward();
			if (forward != null)
			{
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("execute: executing ForwardAction: " + forward.toString());
				}
				// Runs only when the delegate left a forward on the context; otherwise nothing
				// beyond the delegate's own output is sent.
				forward.execute(request, response);
			}
		} 
		else
		{
			throw new RuntimeException("Unable to retrieve delegate task -- invalid classname or bean id specified.");
		}

		// Always return null. Control is either handled via the execute method and/or the backing delegate task.
		return (actionForward); 
	}

	/**
	 * Utility method to extract the task id from the requested parameters.
	 *
	 * @param request Current request containing a parameter value to be used get the task id.
	 * 
	 * @return int -1 if no task id was found, otherwise the task id.
	 */
	protected int determineTaskId( HttpServletRequest request )
	{
		// -1 is returned when no parameter yields an id. -2 is the fallback handed to toInt and
		// marks a value that cannot be used, so a submitted -2 is skipped as well.
		int taskId = -1;
		int tmp = -2;
		
		// Iterate of the list of parameter names looking for a task id -- the first name found with a valid value will be used.
		List taskParameterNames = getTaskIdParameterNames();
		// List order is priority order. The first parameter that converts to anything other than
		// -2 wins, even a negative such as -1, which execute then rejects.
		for ( Iterator i = taskParameterNames.iterator(); i.hasNext(); )
		{
			String paramName = (String)i.next();
			
			tmp = StringUtil.toInt( request.getParameter(paramName), -2);
			if (tmp == -2)
			{
				// No value found for the parameter name so move onto the next one.
				continue;
			} else
			{
				taskId = tmp;
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug( "execute: retrieved task id: " + taskId + " from parameter: " + paramName);
				}
				//Found a valid task id so quit looking.
				break;
			}
			
		} // end of parameter name iteration...
		
		return taskId;
	}
	
	/**
	 * Utility method to extract the done page from the requested parameters.
	 *
	 * @param request Current request containing a parameter value to be used get the done page.
	 * 
	 * @return null if no done page was found, otherwise the done page.
	 */
	protected String determineDonePage(HttpServletRequest request)
	{
		String donePage = null;
		String tmp = null;
		
		// Iterate of the list of parameter names looking for a done page -- the first name found with a valid value will be used.
		List donePageParameterNames = getDonePageParameterNames();
		for ( Iterator i = donePageParameterNames.iterator(); i.hasNext(); )
		{
			String paramName = (String)i.next();
			
			tmp = request.getParameter(paramName);
			// Only an absent parameter is skipped; an empty string counts as found and stops the
			// search.
			if (tmp == null)
			{
				// No value found for the parameter name so move onto the next one.
				continue;
			} else
			{
				donePage = tmp;
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug( "execute: retrieved done page: " + donePage + " from parameter: " + paramName);
				}
				//Found a valid done page so quit looking.
				break;
			}
			
		} // end of parameter name iteration...
		
		return donePage;
	}
	
	/**
	 * Utility method used to create a form from the request and task. The
	 * <code>{@link #setFormBeanClassNameVariable form bean classname variable}</code>
	 * is used to determine what form class to instatiate.
	 * 
	 * @param task CSTask containing the task backing the request -- variable information is retrieved from this task.
	 * 
	 * @param request Current request whose parameters populate the form.
	 * 
	 * @return WebTaskForm for the task
	 */
	protected WebTaskForm createWebTaskForm(CSTask task, HttpServletRequest request)
	{
		WebTaskForm bean = null;
		
		String formBeanClassName = WorkflowUtils.findVariable(task, getFormBeanClassNameVariable());
		// A missing or whitespace-only variable selects the plain WebTaskForm, which populate then
		// fills from the request like any other form.
		if (formBeanClassName == null || "".equals(formBeanClassName.trim()))
		{
			// No backing form bean class name -- create a default task form.
			bean = new WebTaskForm();
		}
		else
		{
			bean = createTaskFormFromClassName(formBeanClassName);
		}
			
		//Set the values into the bean.
		if (request != null)
		{
			// With a null request the bean comes back unpopulated, with no task id, task name,
			// done page or transition flag.
			try 
			{
				// Popluate the bean with anything matching a parameter based on setters.
				BeanUtils.populate(bean, filterPopulateParameters(request.getParameterMap()));
				
				// Task id, task name, done page and transition flag are set after populate, so
				// request parameters with the same property names are overwritten by values from
				// the task and this action's configuration.
				bean.setTaskId(task.getId());
				bean.setTaskName(task.getName());
				bean.setDonePage(determineDonePage(request));

				//Enable overriding the workflow transition behavior.
				bean.setImmediateTransition(determineImmediateTransition(task, request));
				
			} catch (Exception e) 
			{
				// Any failure in populate or in the setters is rethrown unchecked with the
				// configured class name, which is null or blank when the default form was used.
				throw new RuntimeException("Could not set property values for form bean: " + formBeanClassName + ", message: " + e.getMessage(), e );
			}
		}
		
		return bean;
	}
	
	/**
	 * Returns a copy of the given parameter map without entries whose names reach the <code>class</code> property
	 * of a bean or of any nested bean.
	 * 
	 * @param parameters Request parameter map
	 * 
	 * @return Map of parameters to populate a form bean with
	 */
	private static Map filterPopulateParameters(Map parameters)
	{
		// Builds a new map and leaves the request's own parameter map untouched; values are
		// carried over by reference.
		Map filtered = new HashMap();
		for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)i.next();
			// Keys are compared as text. Dropping every key with a class segment keeps populate
			// from reaching getClass() through any property path, direct or nested.
			if (!referencesClassProperty(String.valueOf(entry.getKey())))
			{
				filtered.put(entry.getKey(), entry.getValue());
			}
		}
		return filtered;
	}

	/**
	 * Determines whether any segment of a property expression names the <code>class</code> property.
	 * 
	 * @param name Property expression
	 * 
	 * @return True if a segment names the class property, false otherwise
	 */
	private static boolean referencesClassProperty(String name)
	{
		// Splits on every run of characters outside letters, digits, underscore and dollar, so
		// dots, brackets and parentheses all separate segments. Example: "items[0].Class.name"
		// gives items, 0, Class, name and is rejected; "classic.x" gives classic, x and is kept.
		String[] segments = name.split("[^A-Za-z0-9_$]+");
		for (int i = 0; i < segments.length; i++)
		{
			// Case is ignored, so Class and CLASS are caught as well as class.
			if ("class".equalsIgnoreCase(segments[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Utility method to determine the proper <em>ImmediateTransition</em> value. This will look to the current task for the
	 * workflow variable specified by the <code>{@link #setImmediateTransitionVariable workflow immediate transition variable name}</code>
	 * to retrieve the value.<br/>
	 * If the variable isn't defined in the workflow or its value is blank, this will default to the value indicated by the
	 * <code>{@link #setDefaultImmediateTransition default flag}</code>
	 * 
	 * @param task The task to look at.
	 * 
	 * @param request This is an unused parameter.
	 * 
	 * @return boolean where a value of: <ul>
	 * <li><em>TRUE</em> indicates that the task should be immediate transitioned.</li>
	 * <li><em>FALSE</em> indicates that the task should be NOT be immediate transitioned.</li>
	 * </ul>
	 */
	protected boolean determineImmediateTransition(CSTask task, HttpServletRequest request)
	{
		boolean immediate = false;
		boolean fromVar = true;
		
		// Defaults to using the target variable to override the configured default flag.
		String immediateVariableValue = WorkflowUtils.findVariable(task, getImmediateTransitionVariable());
		// Missing or whitespace-only counts as undefined and falls back to the configured default,
		// which starts as true.
		if (immediateVariableValue == null || "".equals(immediateVariableValue.trim()) )
		{
			fromVar = false;
			// There was no workflow variable defined or the value was blank -- use the default value.
			immediate = isDefaultImmediateTransition();
		} else
		{
			// A value that is present is always used. The fallback given to toBool is false, not
			// the configured default, so text it cannot read turns immediate transition off.
			immediate = StringUtil.toBool(immediateVariableValue, false);
		}
		
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("determineImmediateTransition: immediate transition: " + immediate + ", source: " + ( (fromVar) ? 
					"workflow variable: " + getImmediateTransitionVariable() :
					"task default") );
		}
		
		return immediate;
	}

	/**
	 * Utility method that creates a <code>WebTaskForm</code> by instantiating the specified Java class name.
	 * 
	 * @param formBeanClassName Classname corresponding to a <code>WebTaskForm</code> to create.
	 * 
	 * @return WebTaskForm
	 */
	protected WebTaskForm createTaskFormFromClassName(String formBeanClassName)
	{		
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug( "createTaskFormFromClassName: retrieved form bean class name: " + formBeanClassName +
					", from variable: " + getFormBeanClassNameVariable());
		}
		
		WebTaskForm bean = null;

		try 
		{
			// One-argument Class.forName loads through the class loader of this action, so the
			// form class must be visible to it. It also needs an accessible no-arg constructor, or
			// newInstance throws IllegalAccessException or InstantiationException.
			Class clazz = Class.forName(formBeanClassName);
			// A class that is not a WebTaskForm fails at this cast; that exception is rethrown
			// unchecked without the original as its cause.
			bean = (WebTaskForm)clazz.newInstance();
			
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug( "createTaskFormFromClassName: successfully created form bean.");
			}
		} catch (ClassCastException cce) {
			throw new RuntimeException("Invalid task form bean: " + formBeanClassName + ", must be an instance of " + TaskForm.class.getName());		    
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e );
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e );
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e );
		}
		
		return bean;
	}

	/**
	 * Utility method to retrieve the <code>CSWebTask</code> that will ultimately be responsible for processing
	 * the current request for processing the backing task.
	 * <p>
	 * This first examines the workflow variable corresponding to the
	 * <code>{@link #setDelegateClassNameVariable delegate classame property}</code>; if a classname is detected,
	 * this will try to create the backing delegate based on the retrieved value.<br/>
	 * If no classname is specified w/in the workflow, this will try to check the workflow variable corresponding to the
	 * <code>{@link #setDelegateBeanIdVariable delegate bean id property}</code> and use its value to try and locate the
	 * backing delegate based on a Spring bean id.
	 * <p>
	 * If neither property is present, a runtime exception will be thrown -- one of the workflow variables must be defined.
	 * 
	 * @param context The current context for the task. This value is used to retrieve the workflow variable names as defined
	 * by the configured properties <code>{@link #setDelegateClassNameVariable classname}</code> and <code>{@link #setDelegateBeanIdVariable bean id}</code>.
	 * 
	 * @param request This is an unused parameter.
	 * 
	 * @param response This is an unused parameter.
	 * 
	 * @return CSWebTask
	 */
	protected CSWebTask getDelegateTask(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
	{		
		CSWebTask delegate = null;
		String delegateClassName = null;
	
		try
		{
			// Retrieve the delegate class name from the workflow variables, if it is specified.
			delegateClassName = WorkflowUtils.findVariable(context.getTask(), this.getDelegateClassNameVariable());
			
			// Retrieve the delegate bean id from the workflow variables, if it is specified.
			String delegateBeanId = WorkflowUtils.findVariable(context.getTask(), getDelegateBeanIdVariable());
			
			// The class name wins when both variables are set. The bean id is read either way but
			// used only when the class name is missing or blank.
			if (delegateClassName != null && !"".equals(delegateClassName.trim()) )
			{
				// Create the delegate based on the class name.
				delegate = createTaskFromClassName(delegateClassName);				
			} else if (delegateBeanId != null && !"".equals(delegateBeanId.trim()))
			{
				// No bean class name supplied in the task. So, assume that the delegate should be located via the specified bean id.
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("getDelegateTask: looking up delegate via bean id: " + delegateBeanId);
				}
				
				// A bean that is not a CSWebTask fails this cast and is reported as an invalid
				// delegate class. The class name path never reaches that handler, because
				// createTaskFromClassName catches its own cast failure.
				delegate = (CSWebTask)WebApplicationContextUtils.getBean(delegateBeanId);
			} else
			{
				// Neither variable is set, or both are blank; every task routed to this action
				// must define one of them.
				throw new RuntimeException( "Missing required variables; one of the following must be defined for all Web tasks: " + 
						" class name variable: " + getDelegateClassNameVariable() + " or bean id variable: " + getDelegateBeanIdVariable() );
			}
		} catch (ClassCastException cce) {
			throw new RuntimeException("Invalid delegate class: " + delegateClassName + ". Delegates must be of type: " + CSWebTask.class.getName(), cce);		    
		}
			
		return delegate;
	}
	
	/**
	 * Utility method that creates a <code>CSWebTask</code> based on the specified class name.<br/>
	 * 
	 * @param taskClassName Classname corresponding to a <code>CSWebTask</code> to create.
	 * 
	 * @return CSWebTask
	 */
	protected CSWebTask createTaskFromClassName(String taskClassName)
	{		
		if (mLogger.isDebugEnabled())
		{
			mLogger.debug( "createTaskFromClassName: retrieved web task class name: " + taskClassName +
					", from variable: " + getFormBeanClassNameVariable());
		}
		
		CSWebTask task = null;
	
		try 
		{
			// Same loading rules as for form beans: visible to this class's loader, with an
			// accessible no-arg constructor.
			Class clazz = Class.forName(taskClassName);
			// A class that is not a CSWebTask fails here and is rethrown unchecked without the
			// original cause.
			task = (CSWebTask)clazz.newInstance();
	
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug( "createTaskFromClassName: successfully created web task.");
			}
		} catch (ClassCastException cce) {
			throw new RuntimeException("Invalid task web task: " + taskClassName + ", must be an instance of " + TaskForm.class.getName());		    
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e );
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e );
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e );
		}
		
		return task;
	}
	
	/**
	 * Getter...
	 * 
	 * @return Returns the DelegateClassNameVariable.
	 */
	public String getDelegateClassNameVariable()
	{
		return mDelegateClassNameVariable;
	}

	/**
	 * Setter for the workflow variable name containing the delegate (task) classname.
	 * 
	 * @param variableName The variable will contain a Java classname to for instantiating the delegate task
	 * responsible for handling the bulk of the processing as well as any view logic.
	 */
	public void setDelegateClassNameVariable(String variableName)
	{
		this.mDelegateClassNameVariable = variableName;
	}

	public String getFormBeanClassNameVariable()
	{
		return mFormBeanClassNameVariable;
	}

	/**
	 * Setter for the workflow variable name containing the form bean classname.
	 * 
	 * @param variableName
	 */
	public void setFormBeanClassNameVariable(String variableName)
	{
		this.mFormBeanClassNameVariable = variableName;
	}

	/**
	 * Getter...
	 * 
	 * @return Returns the CSWebFactory.
	 */
	public CSWebFactory getCSWebFactory()
	{
		return mCSWebFactory;
	}

	/**
	 * Setter...
	 * 
	 * @param factory
	 */
	public void setCSWebFactory(CSWebFactory factory)
	{
		mCSWebFactory = factory;
	}

	/**
	 * Returns the workflow variable name containing a Spring bean id, to be used by this action when looking for a delegate to handle
	 * a task request.
	 * 
	 * @return String
	 */
	public String getDelegateBeanIdVariable()
	{
		return mDelegateBeanIdVariable;
	}

	/**
	 * Sets the workflow variable name containing a Spring bean id, to be used by this action when looking for a delegate to handle
	 * a task request.
	 * 
	 * @param variableName Name of the workflow variable name containing a bean id.
	 */
	public void setDelegateBeanIdVariable(String variableName)
	{
		this.mDelegateBeanIdVariable = variableName;
	}

	public List getTaskIdParameterNames()
	{
		return mTaskIdParameterNames;
	}

	public void setTaskIdParameterNames(List paramNames)
	{
		// Stored as given, not copied. Its order sets lookup priority, and it must be set before
		// execute runs.
		this.mTaskIdParameterNames = paramNames;
	}

	/**
	 * Returns list of parameter names to look at when determining where to return back to when the task has been submitted.
	 * (see <code>{@linkplain #setDonePageParameterNames(List) done page parameters}</code>).
	 * 
	 * @return List
	 */
	public List getDonePageParameterNames()
	{
		return mDonePageParameterNames;
	}

	/**
	 * Sets the list of parameter names to look-for when determining where to return back to when the task has been submitted.<br/>
	 * The first parameter name value found will be used.
	 * @param paramNames
	 */
	public void setDonePageParameterNames(List paramNames)
	{
		// Stored as given; it must be set before a form is created, because determineDonePage
		// iterates it.
		this.mDonePageParameterNames = paramNames;
	}

	/** Getter for <code>{@link #mDefaultImmediateTransition}</code>.
	 * @return mDefaultImmediateTransition
	 */
	public boolean isDefaultImmediateTransition() {
		return mDefaultImmediateTransition;
	}

	/** Setter for <code>{@link #mDefaultImmediateTransition}</code>.
	 * @param immediate the mDefaultImmediateTransition to set
	 */
	public void setDefaultImmediateTransition(boolean immediate) {
		this.mDefaultImmediateTransition = immediate;
	}

	/** Getter for <code>{@link #mImmediateTransitionVariable}</code>.
	 * @return mImmediateTransitionVariable
	 */
	public String getImmediateTransitionVariable() {
		return mImmediateTransitionVariable;
	}

	/** Setter for <code>{@link #mImmediateTransitionVariable}</code>.
	 * @param variableName the mImmediateTransitionVariable to set; must not be null or blank
	 */
	public void setImmediateTransitionVariable(String variableName) 
	{
		// Null or blank names are rejected, so determineImmediateTransition always has a variable
		// to look up. The previous name stays in place when this throws.
		if (variableName != null && !"".equals(variableName.trim()) )
		{
			this.mImmediateTransitionVariable = variableName;
		} else
		{
			throw new IllegalArgumentException("Immediate transition variable name cannot be null or blank.");
		}
	}


}
