/*
 * Converts content-store SDK objects (files, area-relative paths, tasks, workflows, events,
 * comments, users and task transitions) into detached dom4j elements, and turns a File element
 * back into a CSFile. The toElement overloads call one another to nest their output: a workflow
 * holds its tasks either in full or as id-only stubs, a task holds its owner, variables, files and
 * comments, and each non-deleted file holds its own comments. The methods share no state, and each
 * call builds a new element that the caller must attach. Where an SDK read raises CSException
 * during serialization, it is rethrown as a RuntimeException, while parseFile declares CSException
 * to its caller.
 */
package com.melvaza.livesite.common.cssdk;

import com.melvaza.cssdk.access.CSInvalidUserException;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSCGITask;
import com.melvaza.cssdk.workflow.CSComment;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSTransitionableTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.cssdk.workflow.CSWorkflowEvent;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This utility class encapsulates the various serialization codes necessary to
 * build the xml return types for each of the web services.
 */
public final class CSXmlUtils {
    /**
     * Child element name that holds each variable's value, paired with a Name child.
     */
    protected static final String ELEMENT_VALUE = "Value";

    /**
     * Logger for this class.
     */
    protected static final Log LOGGER = LogFactory.getLog(CSXmlUtils.class);

    public static final String ELEMENT_ID = "Id";

    public static final String ELEMENT_NAME = "Name";

    public static final String ELEMENT_FILE = "File";

    public static final String ELEMENT_VPATH = "Vpath";

    public static final String ELEMENT_TASK = "Task";

    public static final String ELEMENT_ACTIVATION_DATE = "ActivationDate";

    public static final String ELEMENT_JOB = "Job";

    public static final String ELEMENT_EVENT = "Event";

    public static final String ELEMENT_COMMENT = "Comment";

    public static final String ELEMENT_USER = "User";

    public static final String ATTR_DELETED = "Deleted";

    public static final String ATTR_TYPE = "Type";

    public static final String TYPE_FILE = "file";

    public static final String TYPE_SITE = "site";

    public static final String TYPE_PAGE = "page";

    public static final String TYPE_DIRECTORY = "directory";

    public static final String TYPE_HOLE = "hole";

    public static final String TYPE_OTHER = "other";

    public static final String TYPE_COMPONENT = "component";

    public static final String TYPE_TEMPLATE = "template";

    public static final String TYPE_DCR = "dcr";

    protected CSXmlUtils() {
    }

    /**
     * Utility method for creating a CSFile XML element.
     * File kinds: 1 = file, 2 = directory, 3 = hole (deleted).
     */
    public static Element toElement(final CSFile pCSFile) {
        // The element is created detached, so the caller decides where it goes in the tree.
        Element result = DocumentHelper.createElement(ELEMENT_FILE);
        try {
            VPathHelper pathHelper = VPathHelper.getInstance();
            int kind = pCSFile.getKind();
            // Deleted is "true" only for kind 3 (a hole); every other kind gets "false".
            result.addAttribute(ATTR_DELETED,
                    Boolean.toString(kind == 3));

            // For plain files, the path tests run in a fixed order (page, dcr, site, component,
            // template), and the first one that matches sets the type. A path that passes both
            // isDCR and isSiteFile is therefore typed "dcr", and a path that passes none of the
            // tests becomes "other".
            if (kind == 1) {
                String path = pCSFile.getVPath().getPathNoServer().toString();
                result.addAttribute(
                        ATTR_TYPE,
                        pathHelper.isPage(path)
                                ? TYPE_PAGE
                                : pathHelper.isDCR(path)
                                        ? TYPE_DCR
                                        : pathHelper.isSiteFile(path)
                                                ? TYPE_SITE
                                                : pathHelper.isComponent(path)
                                                        ? TYPE_COMPONENT
                                                        : pathHelper
                                                                .isTemplate(path)
                                                                        ? TYPE_TEMPLATE
                                                                        : TYPE_OTHER);
            } else {
                // Kind 2 maps to "directory" and kind 3 to "hole"; any other kind except 1, which
                // was handled above, falls back to "other".
                result.addAttribute(ATTR_TYPE, kind == 2
                        ? TYPE_DIRECTORY
                        : kind == 3 ? TYPE_HOLE : TYPE_OTHER);
            }
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
        // Every kind gets the Vpath child, holes included, and it follows the Deleted and Type
        // attributes.
        result.addElement(ELEMENT_VPATH).setText(
                pCSFile.getVPath().getPathNoServer().toString());
        return result;
    }

    /**
     * Utility method for creating an Element from a CSAreaRelativePath.
     */
    public static Element toElement(final CSAreaRelativePath pCSAreaRelativePath) {
        // Only a Vpath child is produced, with no Deleted or Type attributes, so consumers cannot
        // tell the file kind from this form.
        Element result = DocumentHelper.createElement(ELEMENT_FILE);
        result.addElement(ELEMENT_VPATH)
                .setText(pCSAreaRelativePath.toString());
        return result;
    }

    /**
     * Utility method for emitting an XML element from a CSTask.
     */
    public static Element toElement(final CSTask pCSTask) {
        Element task = DocumentHelper.createElement(ELEMENT_TASK);
        try {
            // The Id, Type, JobId, Active, Lock and NeedsAttention attributes and the Name child
            // are always emitted. Everything after this point depends on the task having an area.
            task.addAttribute(ELEMENT_ID, Integer.toString(pCSTask.getId()));
            task.addAttribute("Type", pCSTask.getKindName());
            task.addAttribute("JobId",
                    Integer.toString(pCSTask.getWorkflowId()));
            task.addAttribute("Active", Boolean.toString(pCSTask.isActive()));
            task.addAttribute("Lock",
                    Boolean.toString(pCSTask.isAcquireLocksSet()));
            task.addAttribute("NeedsAttention", pCSTask.getNeedsAttention());
            task.addElement(ELEMENT_NAME).setText(pCSTask.getName());
            // A task without an area comes out with just its attributes and Name, with no files,
            // comments or variables.
            if (pCSTask.getArea() != null) {
                task.addElement("AreaVpath").setText(
                        pCSTask.getArea().getVPath().getPathNoServer()
                                .toString());
                task.addElement("Description").setText(
                        pCSTask.getDescription());
                Date activationDate = pCSTask.getActivationDate();
                // When there is no activation date, an empty ActivationDate element is still
                // added, so the element is always present for tasks that have an area.
                if (activationDate == null) {
                    task.addElement(ELEMENT_ACTIVATION_DATE);
                } else {
                    task.add(XmlEmittableUtils.toElement(
                            ELEMENT_ACTIVATION_DATE,
                            activationDate));
                }
                task.add(toElement("Owner", pCSTask.getOwner()));
                // task kinds: 3 = external task, 4 = CGI task
                switch (pCSTask.getKind()) {
                    case 3:
                        emitExternalTask(task, (CSExternalTask) pCSTask);
                        break;
                    case 4:
                        emitCgiTask(task, (CSCGITask) pCSTask);
                        break;
                    default:
                        // do nothing
                        break;
                }
                // Each name/value pair becomes a Variable element with Name and Value children. An
                // empty array leaves an empty Variables element.
                CSNameValuePair[] variables = pCSTask.getVariables(null);
                Element var;
                Element variablesElement = task.addElement("Variables");
                for (CSNameValuePair pair : variables) {
                    var = variablesElement.addElement("Variable");
                    var.addElement(ELEMENT_NAME).setText(pair.getName());
                    var.addElement(ELEMENT_VALUE).setText(pair.getValue());
                }
                Element filesElement = task.addElement("Files");
                // The task's file references are resolved against its area into CSFile objects,
                // and each of these is serialized with the CSFile overload.
                CSFile[] files = pCSTask.getArea().getFiles(
                        pCSTask.getFiles());
                for (CSFile file : files) {
                    filesElement.add(toElement(file));
                    // This takes the last content node of Files, which is the File element
                    // appended just above, so the comments nest under that file.
                    Element fileElement = ((Element) filesElement.content()
                            .get(filesElement.content().size() - 1));
                    // Holes (kind 3) get no Comments child. Every other file gets one, which stays
                    // empty when getFileComments returns null.
                    if (3 != file.getKind()) {
                        CSComment[] comments = pCSTask
                                .getFileComments(file);
                        Element commentsElement = fileElement
                                .addElement("Comments");
                        if (comments != null) {
                            for (CSComment comment : comments) {
                                commentsElement.add(toElement(comment));
                            }
                        }
                    }
                }
                // Task-level comments go into a second Comments element directly under Task,
                // separate from the per-file ones.
                CSComment[] taskComments = pCSTask.getComments();
                Element commentsElement = task.addElement("Comments");
                for (CSComment comment : taskComments) {
                    commentsElement.add(toElement(comment));
                }
            }
            return task;
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
    }

    /**
     * The shallow form: each task appears only as a Task stub with an Id attribute.
     */
    public static Element toElement(CSWorkflow pCSWorkflow) {
        return toElement(pCSWorkflow, false);
    }

    /**
     * This utility method emits a CSWorkflow XML element.
     */
    public static Element toElement(CSWorkflow pCSWorkflow,
            boolean pEmitTasks) {
        Element job = DocumentHelper.createElement(ELEMENT_JOB);
        job.addAttribute(ELEMENT_ID, Integer.toString(pCSWorkflow.getId()));
        try {
            // A parent task id of -1 means there is none, and in that case the ParentTaskId
            // attribute is left out.
            if (pCSWorkflow.getParentTaskId() != -1) {
                job.addAttribute("ParentTaskId",
                        Integer.toString(pCSWorkflow.getParentTaskId()));
            }
            job.addElement(ELEMENT_NAME).setText(pCSWorkflow.getName());
            job.addElement("Description").setText(
                    pCSWorkflow.getDescription());
            // Owner and Creator use the user serializer under their own element names, so a group
            // degrades to its name with an empty Email.
            job.add(toElement("Owner", pCSWorkflow.getOwner()));
            job.add(toElement("Creator", pCSWorkflow.getCreator()));
            CSComment[] taskComments = pCSWorkflow.getComments();
            Element commentsElement = job.addElement("Comments");
            for (CSComment comment : taskComments) {
                commentsElement.add(toElement(comment));
            }
            Element eventsElement = job.addElement("Events");
            for (CSWorkflowEvent pCSEvent : pCSWorkflow.getEvents()) {
                eventsElement.add(toElement(pCSEvent));
            }
            CSNameValuePair[] variables = pCSWorkflow.getVariables(null);
            Element var;
            Element variablesElement = job.addElement("Variables");
            for (CSNameValuePair pair : variables) {
                var = variablesElement.addElement("Variable");
                var.addElement(ELEMENT_NAME).setText(pair.getName());
                var.addElement(ELEMENT_VALUE).setText(pair.getValue());
            }
            Element tasksElement = job.addElement("Tasks");

            // With pEmitTasks true, each task is fully serialized, including its files and
            // comments. With false, only an id stub is added: a workflow with tasks 5 and 7 gives
            // <Tasks><Task Id="5"/><Task Id="7"/></Tasks>.
            for (CSTask task : pCSWorkflow.getTasks()) {
                if (pEmitTasks) {
                    tasksElement.add(toElement(task));
                } else {
                    tasksElement.addElement(ELEMENT_TASK).addAttribute(
                            ELEMENT_ID, Integer.toString(task.getId()));
                }
            }
            return job;
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
    }

    /**
     * This utility method emits a CSWorkflowEvent XML element.
     */
    public static Element toElement(CSWorkflowEvent pCSEvent) {
        Element event = DocumentHelper.createElement(ELEMENT_EVENT);
        // TaskId records the task the event belongs to, as a decimal string.
        event.addAttribute("TaskId", Integer.toString(pCSEvent.getTaskId()));
        event.addElement(ELEMENT_NAME).setText(pCSEvent.getName());
        event.add(XmlEmittableUtils.toElement("CreationDate",
                pCSEvent.getDate()));
        Element args = event.addElement("Arguments");
        // Null arguments leave an empty Arguments element instead of omitting it.
        if (pCSEvent.getArgs() != null) {
            for (String arg : pCSEvent.getArgs()) {
                args.addElement("Argument").setText(arg);
            }
        }
        return event;
    }

    /**
     * This utility method emits a CSComment XML element.
     */
    public static Element toElement(CSComment pCSComment) {
        Element comment = DocumentHelper.createElement(ELEMENT_COMMENT);
        // TaskId ties the comment to its task, and it also appears on file comments nested under a
        // task.
        comment.addAttribute("TaskId", Integer.toString(pCSComment
                .getTaskId()));
        comment.add(XmlEmittableUtils.toElement("CreationDate",
                pCSComment.getCreationDate()));
        // The User child carries only the creator as an Id attribute. No full user lookup is done,
        // so Name and Email are absent here.
        comment.addElement(ELEMENT_USER)
                .addAttribute(ELEMENT_ID, pCSComment.getCreator());
        comment.addElement("Message").setText(pCSComment.getComment());

        return comment;
    }

    /**
     * This utility method emits a CSUser XML element.
     */
    public static Element toElement(CSUser pCSUser) {
        // Uses the element name "User"; the Owner and Creator forms call the two-argument overload
        // directly.
        return toElement("User", pCSUser);
    }

    /**
     * This utility method emits a CSUser XML element using the Element name
     * passed in.
     */
    public static Element toElement(String pName, CSUser pCSUser) {
        Element element = DocumentHelper.createElement(pName);
        // Id is set before the try, so it is present even when the full-name or email lookup
        // fails.
        element.addAttribute(ELEMENT_ID, pCSUser.getName());
        try {
            element.addElement(ELEMENT_NAME).setText(pCSUser.getFullName());
            element.addElement("Email").setText(pCSUser.getEmailAddress());
        } catch (CSInvalidUserException e) {
            // if this is a group we receive an exception, catch it and
            // pass back user name
            if (LOGGER.isDebugEnabled()) {
                LOGGER
                        .debug("emit: caught CSInvalidUserException for group: "
                                + pCSUser.getName()
                                + ", setting full name as user name and blanking email address.");
            }
            // For a group, the SDK throws CSInvalidUserException. Name then falls back to the
            // account name and Email is set empty, so the element shape matches that of a real
            // user.
            element.addElement(ELEMENT_NAME).setText(pCSUser.getName());
            element.addElement("Email").setText("");
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
        return element;
    }

    /**
     * This utility method emits a CSTransitionableTask XML element.
     */
    protected static Element toElement(
            CSTransitionableTask pCSTransitionableTask) {
        // One Transition element with a Name child is added for each transition, in the order the
        // SDK returns them.
        Element transitions = DocumentHelper.createElement("Transitions");
        try {
            for (String transition : pCSTransitionableTask
                    .getTransitions()) {
                transitions.addElement("Transition").addElement(ELEMENT_NAME)
                        .setText(transition);
            }
            return transitions;
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
    }

    /**
     * This utility method emits a CSCGITask XML element.
     */
    protected static void emitCgiTask(Element pBase, CSCGITask pCSCgiTask) {
        try {
            // The Immediate attribute and the Command child are added to the task element itself,
            // not to a separate wrapper.
            pBase.addAttribute("Immediate",
                    Boolean.toString(pCSCgiTask.isImmediate()));
            pBase.addElement("Command").setText(
                    pCSCgiTask.getCGICommand());
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
        // Appends the element built for the CGI task next to Command on the task element.
        pBase.add(toElement(pCSCgiTask));
    }

    /**
     * This utility method emits a CSExternalTask XML element.
     */
    protected static void emitExternalTask(Element pBase,
            CSExternalTask pCSExternalTask) {
        try {
            pBase.addElement("Command").setText(
                    pCSExternalTask.getExternalCommand());
        } catch (CSException e) {
            throw new RuntimeException(
                    "Error while communicating with TeamSite: "
                            + e.getMessage(), e);
        }
        // The explicit cast selects the Transitions overload over the CSTask one, so a Transitions
        // list is nested under the task.
        pBase.add(toElement((CSTransitionableTask) pCSExternalTask));
    }

    /**
     * This utility method parses an incoming CSFile element
     *
     * @throws CSException
     */
    public static CSFile parseFile(final Element pBase, CSClient pClient)
            throws CSException {
        CSFile result = null;
        // Null comes back when the element is not named File or its Vpath text is blank. The blank
        // case is only logged as an error and raises no exception, so callers must check for null.
        if (pBase.getName().equals(ELEMENT_FILE)) {
            String vpathStr = pBase.valueOf(ELEMENT_VPATH);
            if (vpathStr == null || "".equals(vpathStr.trim())) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("parseFile: no "
                            + ELEMENT_VPATH
                            + " found in element:\n"
                            + Dom4jUtils.toString(pBase));
                }
            } else {
                // The lookup starts at the client's root, and its result is cast to CSFile.
                result = (CSFile) pClient.getRoot().lookupByVPath(
                        new CSVPath(vpathStr));
            }
        }
        return result;
    }
}
