/*
 * Handles /workflow/webTask/execute by finding a task id in the request, loading that task through
 * a per-request client, and requiring it to be a CGI task that is valid and active. A form bean is
 * built, optionally of a class named in a task variable, filled from request parameters and core
 * task values, and wrapped with the client and task in a context. A delegate web task, chosen by
 * class name or bean id from task variables, runs against that context, and any forward action it
 * leaves there runs next. The factory, variable names and parameter name lists come from setters
 * and must be set before a request arrives.
 */
package com.melvaza.livesite.workflow.web.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSCGITask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.cssdk.factory.CSWebFactory;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.controller.BaseController;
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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping ("/workflow/webTask")
public class CSWebTaskController extends BaseController {

    // Used unless setImmediateTransitionVariable replaces it; that setter rejects blank names, so
    // the name is never blank.
    public static final String DEFAULT_IMMEDIATE_TRANSITION_VARIABLE = "ImmediateTransition";
    public static final boolean DEFAULT_IMMEDIATE_TRANSITION_FLAG = true;

    // When this task variable is non-blank, its value is the delegate class name, which wins over
    // the bean id variable.
    private String mDelegateClassNameVariable;
    private String mFormBeanClassNameVariable;
    private CSWebFactory mCSWebFactory;
    // Consulted only when the class name variable is blank; its value is a bean id looked up
    // through WebApplicationContextUtils.
    private String mDelegateBeanIdVariable;
    // Tried in list order; determineTaskId iterates it directly, so it must be set and must hold
    // Strings.
    private List mTaskIdParameterNames;
    private List mDonePageParameterNames;
    // Applies when the task's immediate transition variable is absent or blank.
    private boolean mDefaultImmediateTransition = DEFAULT_IMMEDIATE_TRANSITION_FLAG;
    private String mImmediateTransitionVariable = DEFAULT_IMMEDIATE_TRANSITION_VARIABLE;

    public CSWebTaskController() {
        super();
    }

    @RequestMapping ("/execute")
    public String execute(@ModelAttribute("taskForm") TaskForm taskForm,
                          HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        CSClient client = null;
        CSTask task = null;
        CSWebTask delegate = null;
        WebTaskForm webTaskForm = null;
        BaseWebTaskContext context = null;
        // -1 means no configured parameter gave a usable number.
        int taskId = this.determineTaskId(request);
        ForwardAction forward;

        if (taskId != -1) {

            client = this.getCSWebFactory().getClient(request, response);
            // A null task fails the instanceof check below and reaches the invalid-type error.
            task = client.getTask(taskId);

            if (task != null && task instanceof CSCGITask) {

                if (task.isValid() && task.isActive()) {

                    // The form is built first because the context constructor takes it.
                    webTaskForm = this.createWebTaskForm(task, request);
                    context = new BaseWebTaskContext(client, task, webTaskForm);
                    context.setRequestParameters(request.getParameterMap());

                    // getDelegateTask throws when neither delegate variable is set; a null result
                    // here reaches the error below.
                    delegate = this.getDelegateTask(context, request, response);

                    if (delegate != null) {

                        // The delegate may leave a forward action on the context; it is read only
                        // after execute returns.
                        delegate.execute(context, request, response);

                        // run the forward action if the delegate set one
                        forward = context.getForward();

                        if (forward != null) {

                            if (this.mLogger.isDebugEnabled()) {
                                this.mLogger.debug("execute: executing ForwardAction: " + forward.toString());
                            }

                            forward.execute(request, response);
                        }

                        // No view name is returned; the delegate and forward action produce the
                        // response.
                        return(null);

                    } else {
                        throw new RuntimeException("Unable to retrieve delegate task -- invalid classname or bean id specified.");
                    }
                } else {
                    throw new RuntimeException("Task " + taskId + " is invalid or inactive.");
                }
            } else {
                throw new RuntimeException("Invalid task type: " + (task==null?"null":task.getClass().getName()) + ", must be of type: " + CSCGITask.class.getName());
            }
        } else {
            // Reached when determineTaskId returned -1.
            throw new IllegalArgumentException("Invalid form type: " + taskForm.getClass().getName() + ", must be of type: " + TaskForm.class.getName());
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // subclass protected API
    //
    protected int determineTaskId(HttpServletRequest request) {

        // Each parameter is parsed with -2 as the fallback, and -2 is treated as no value, so -1
        // can mean no id found. Example: names [taskId, id], taskId falls back to -2 and is
        // skipped, id parses to 42, the loop stops and 42 is returned. A parameter literally
        // holding -2 is skipped too.
        int taskId = -1;
        String paramName;
        List taskParameterNames = this.getTaskIdParameterNames();
        int tmp = -1;

        for (Iterator i=taskParameterNames.iterator(); i.hasNext();) {

            paramName = (String)i.next();
            tmp = StringUtil.toInt(request.getParameter(paramName), -2);

            if (tmp != -2) {

                taskId = tmp;

                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("execute: retrieved task id: " + taskId + " from parameter: " + paramName);
                }

                break;
            }
        }

        return(taskId);
    }

    protected String determineDonePage(HttpServletRequest request) {

        // The first listed parameter present in the request wins, even if its value is empty; null
        // when none is present.
        String donePage = null;
        List donePageParameterNames = this.getDonePageParameterNames();
        String paramName = null;
        String tmp = null;

        for (Iterator i=donePageParameterNames.iterator(); i.hasNext();) {

            paramName = (String)i.next();
            tmp = request.getParameter(paramName);

            if (tmp != null) {

                donePage = tmp;

                if (this.mLogger.isDebugEnabled()) {
                    this.mLogger.debug("execute: retrieved done page: " + donePage + " from parameter: " + paramName);
                }

                break;
            }
        }

        return(donePage);
    }

    protected WebTaskForm createWebTaskForm(CSTask task, HttpServletRequest request) {

        WebTaskForm bean = null;
        // A non-blank variable names the form class; otherwise a plain WebTaskForm is used.
        String formBeanClassName = WorkflowUtils.findVariable(task, this.getFormBeanClassNameVariable());

        // attempt to create the form if a classname was found
        if (formBeanClassName != null && !"".equals(formBeanClassName.trim())) {
            bean = this.createTaskFormFromClassName(formBeanClassName);
        } else {
            bean = new WebTaskForm();
        }

        // attempt to polulate the form with request parameters if we have any
        if (request != null) {
            try {

                // Request values are bound first and the core values after, so request parameters
                // named after those properties are overwritten by the task's id and name, the done
                // page and the immediate flag. With a null request the form comes back without any
                // of them.
                BeanUtils.populate(bean, bindableParameters(request.getParameterMap()));

                // now set the core task attributes from the task and request
                bean.setTaskId(task.getId());
                bean.setTaskName(task.getName());
                bean.setDonePage(this.determineDonePage(request));
                bean.setImmediateTransition(this.determineImmediateTransition(task, request));

            } catch (Exception e) {
                // Any binding or setter failure surfaces unchecked; the class name in the message
                // is null when the plain form was used.
                throw new RuntimeException("Could not set property values for form bean: " + formBeanClassName + ", message: " + e.getMessage(), e);
            }
        }

        return(bean);
    }

    // Drops every parameter whose root property is class, so no bound name starts from the bean's
    // class property. The root is the trimmed text before the first dot, bracket or parenthesis,
    // compared ignoring case. Example: class.classLoader, Class[0] and " class(x)" are dropped;
    // taskName and form.class are kept. Values pass through unchanged.
    private static Map<String, Object> bindableParameters(Map<?, ?> parameters) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            // Keys are trimmed, so the kept name may differ from the request's key by surrounding
            // spaces.
            String name = String.valueOf(entry.getKey()).trim();
            String root = name.split("[.\\[(]", 2)[0].trim();
            if (!"class".equalsIgnoreCase(root)) {
                result.put(name, entry.getValue());
            }
        }
        return result;
    }

    // A non-blank task variable decides, parsed with false as the fallback; otherwise the
    // configured default applies. Example: variable absent and default true gives true. fromVar
    // only feeds the debug message.
    protected boolean determineImmediateTransition(CSTask task, HttpServletRequest request) {
        boolean immediate = false;
        boolean fromVar = true;
        String immediateVariableValue = WorkflowUtils.findVariable(task, this.getImmediateTransitionVariable());

        if (immediateVariableValue != null && !"".equals(immediateVariableValue.trim())) {

            immediate = StringUtil.toBool(immediateVariableValue, false);

        } else {

            fromVar = false;
            immediate = this.isDefaultImmediateTransition();

        }

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug("determineImmediateTransition: immediate transition: " + immediate + ", source: " + (fromVar?"workflow variable: " + this.getImmediateTransitionVariable():"task default"));
        }

        return(immediate);
    }

    // Loads the class by name and calls its no-arg constructor; a class that is not a WebTaskForm
    // fails the cast. Each listed failure becomes a RuntimeException, and the cast case omits the
    // cause.
    protected WebTaskForm createTaskFormFromClassName(String formBeanClassName) {

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug("createTaskFormFromClassName: retrieved form bean class name: " + formBeanClassName + ", from variable: " + this.getFormBeanClassNameVariable());
        }

        try {

            Class clazz = Class.forName(formBeanClassName);
            WebTaskForm bean = (WebTaskForm)clazz.newInstance();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("createTaskFormFromClassName: successfully created form bean.");
            }

            return(bean);

        } catch (ClassCastException cce) {
            throw new RuntimeException("Invalid task form bean: " + formBeanClassName + ", must be an instance of " + TaskForm.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create instance of form bean: " + formBeanClassName + ", message: " + e.getMessage(), e);
        }
    }

    // The class name variable wins; the bean id is used only when it is blank, and both blank
    // throws. Both variables are read before either is used.
    protected CSWebTask getDelegateTask(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {

        CSWebTask delegate = null;
        String delegateClassName = null;

        try {

            delegateClassName = WorkflowUtils.findVariable(context.getTask(), this.getDelegateClassNameVariable());
            String delegateBeanId = WorkflowUtils.findVariable(context.getTask(), this.getDelegateBeanIdVariable());

            if (delegateClassName != null && !"".equals(delegateClassName.trim())) {

                delegate = this.createTaskFromClassName(delegateClassName);

            } else {

                if (delegateBeanId != null && !"".equals(delegateBeanId.trim())) {

                    if (this.mLogger.isDebugEnabled()) {
                        this.mLogger.debug("getDelegateTask: looking up delegate via bean id: " + delegateBeanId);
                    }

                    // A bean of another type fails this cast; createTaskFromClassName handles its
                    // own cast failures, so the catch below only sees this one.
                    delegate = (CSWebTask)WebApplicationContextUtils.getBean(delegateBeanId);

                } else {
                    throw new RuntimeException("Missing required variables; one of the following must be defined for all Web tasks: " +
                                                " class name variable: " + this.getDelegateClassNameVariable() +
                                                " or bean id variable: " + this.getDelegateBeanIdVariable());
                }
            }

        } catch (ClassCastException cce) {
            throw new RuntimeException("Invalid delegate class: " + delegateClassName + ". Delegates must be of type: " + CSWebTask.class.getName(), cce);
        }

        return(delegate);
    }

    // Makes a new delegate on every call through a no-arg constructor; failures become
    // RuntimeExceptions, the cast case without its cause.
    protected CSWebTask createTaskFromClassName(String taskClassName) {

        if (this.mLogger.isDebugEnabled()) {
            this.mLogger.debug("createTaskFromClassName: retrieved web task class name: " + taskClassName + ", from variable: " + this.getDelegateClassNameVariable());
        }

        try {

            Class clazz = Class.forName(taskClassName);
            CSWebTask task = (CSWebTask)clazz.newInstance();

            if (this.mLogger.isDebugEnabled()) {
                this.mLogger.debug("createTaskFromClassName: successfully created web task.");
            }

            return(task);

        } catch (ClassCastException cce) {
            throw new RuntimeException("Invalid task web task: " + taskClassName + ", must be an instance of " + CSWebTask.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Could not create instance of web task: " + taskClassName + ", message: " + e.getMessage(), e);
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // configurable attributes/API
    //
    public String getDelegateClassNameVariable() {
        return(this.mDelegateClassNameVariable);
    }

    public void setDelegateClassNameVariable(String variableName) {
        this.mDelegateClassNameVariable = variableName;
    }

    public String getFormBeanClassNameVariable() {
        return(this.mFormBeanClassNameVariable);
    }

    public void setFormBeanClassNameVariable(String variableName) {
        this.mFormBeanClassNameVariable = variableName;
    }

    // execute calls getClient on this, so it must be set first.
    public CSWebFactory getCSWebFactory() {
        return(this.mCSWebFactory);
    }

    public void setCSWebFactory(CSWebFactory factory) {
        this.mCSWebFactory = factory;
    }

    public String getDelegateBeanIdVariable() {
        return mDelegateBeanIdVariable;
    }

    public void setDelegateBeanIdVariable(String variableName) {
        this.mDelegateBeanIdVariable = variableName;
    }

    public List getTaskIdParameterNames() {
        return mTaskIdParameterNames;
    }

    public void setTaskIdParameterNames(List paramNames) {
        this.mTaskIdParameterNames = paramNames;
    }

    public List getDonePageParameterNames() {
        return mDonePageParameterNames;
    }

    public void setDonePageParameterNames(List paramNames) {
        this.mDonePageParameterNames = paramNames;
    }

    public boolean isDefaultImmediateTransition() {
        return this.mDefaultImmediateTransition;
    }

    public void setDefaultImmediateTransition(boolean immediate) {
        this.mDefaultImmediateTransition = immediate;
    }

    public String getImmediateTransitionVariable() {
        return mImmediateTransitionVariable;
    }

    // Null or blank names throw, leaving the current name in place.
    public void setImmediateTransitionVariable(String variableName) {
        if (variableName != null && !"".equals(variableName.trim())) {
            this.mImmediateTransitionVariable = variableName;
        } else {
            throw new IllegalArgumentException("Immediate transition variable name cannot be null or blank.");
        }
    }
}
