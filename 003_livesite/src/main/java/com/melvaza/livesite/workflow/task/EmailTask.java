/*
 * Sends one HTML email per task execution, built from task variables and an XSLT stylesheet.
 * handleExecution expands tokens in the Subject variable and resolves the Recipients variable into
 * addresses. It renders the body by transforming an XML document, made of the workflow plus an
 * Environment element from the configured map, with the stylesheet named by BodyStylesheet under
 * the email config path. A send failure sets the failure callback only when failOnError is set;
 * otherwise the task succeeds. Failures while building recipients or the body throw
 * RuntimeException out of handleExecution before any mail is sent.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSCompositeOperationContext;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.mail.MailService;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Sends email based on task context and a stylesheet.
 */
public class EmailTask extends AbstractUrlExternalTask {
    
    /**
     * regular expression for identifying email addresses.
     */
    protected static final Pattern EMAIL_PATTERN = Pattern.compile(".+@[^\\.]+\\..+$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Names of the task variables this task reads; Subject may contain ${jobId}, ${taskId},
     * ${jobName} and ${taskName} tokens.
     */
    public static final String SENDER_VARIABLE = "Sender";
    public static final String SUBJECT_VARIABLE = "Subject";
    public static final String RECIPIENTS_VARIABLE = "Recipients";
    public static final String BODY_STYLESHEET_VARIABLE = "BodyStylesheet";
    
    /**
     * Names used in the XML given to the body stylesheet: an EmailTask root, and an Environment
     * element with one Property per map entry, keyed by a Name attribute.
     */
    protected static final String ATTR_NAME = "Name";
    protected static final String ELEMENT_EMAIL_TASK = "EmailTask";
    protected static final String ELEMENT_PROPERTY = "Property";
    protected static final String ELEMENT_ENVIRONMENT = "Environment";

    /**
     * Operation name set as the composite context while the stylesheet file is read.
     */
    protected static final String OPERATION_PREVIEW_FILE = "PreviewFile";
    
    private MailService mMailService;
    private String mEmailConfigVpath;
    /**
     * Raw map whose keys and values are turned into strings for the Environment element.
     */
    private Map mEnvironmentMap;
    /**
     * When false, a failed send still completes the task with the success callback.
     */
    protected boolean mFailOnError;
    
    protected void handleExecution(TaskContext context) throws CSException {
        String sender = context.getTask().getVariable(SENDER_VARIABLE);
        String subject = context.getTask().getVariable(SUBJECT_VARIABLE);
        // A missing Subject stays null and is passed to the mail service as is.
        if (null != subject) {
            subject = swapDynamicTokens(subject,context);
        } 
        
        Collection recipients = buildRecipientList(context);
        // The body is built before sending, so a missing stylesheet aborts the task with a
        // RuntimeException and no callback is set here.
        String body = buildMessageBody(context);
        
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("handleExecution: sending mail from: " + sender + " to " + recipients.size() + " recipients.");
            mLogger.debug("handleExecution: subject: " + subject);
            mLogger.debug("handleExecution: mail body length: " + body.length() + " characters.");
        }

        Exception failure = null;
        
        
        // Any exception from the mail service is caught and kept, so the callback choice below
        // decides the task outcome.
        try {
            getMailService().sendHtmlMail(recipients, sender, subject, body);
            
        } catch (Exception e) {
			if (mLogger.isErrorEnabled()) {
				mLogger.error("handleExecution: taskname: " + context.getTask().getName() + 
						", error while sending email.", e);
				mLogger.error("handleExecution: failOnError: " + getFailOnError());
			}
			failure = e;
		}
        
        // The failure callback carries the caught exception; when failOnError is false the error
        // is only logged.
        if(failure != null && getFailOnError()){
            context.setCallback(WorkflowUtils.getFailureCallback(context.getTask(), "Error while sending email.", failure));
        }else{
        	if (mLogger.isDebugEnabled()) {
        		mLogger.debug("handleExecution: successfully completed task; cal");
        	}
            context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(),null));
        }
        
    }
    

    /**
     * Builds a recipient collection from the Recipients task variable.
     * 
     * @param context Task Context
     * @return recipient collection
     */
    protected Collection<String> buildRecipientList(TaskContext context) {
        Collection<String> recipients = new ArrayList<String>();
        
        try {
            // One matcher is reused for every entry through reset.
            Matcher matcher = EMAIL_PATTERN.matcher("");
            
            String unsplitRecipientList = context.getTask().getVariable(RECIPIENTS_VARIABLE);
            // Entries are separated by commas only. Surrounding spaces stay on address entries and
            // are trimmed only for user lookups.
            List split = Arrays.asList(unsplitRecipientList.split(","));
            Iterator i = split.iterator();
            while (i.hasNext()) {
                String userOrEmail = i.next().toString();
                if (!"".equals(userOrEmail.trim())) {
                    // An entry counts as an address when it has text, an "@", then one or more
                    // non-dot characters, a dot and more text. Anything else is looked up as a
                    // user name.
                    if (matcher.reset(userOrEmail).matches()) {
                        // it's an e-mail address, add to recipient list.
                        recipients.add(userOrEmail);
                    } else {
                        // it's a user... retrieve their e-mail address from TS.
                        CSUser user = context.getClient().getUser(userOrEmail.trim(), true); 
                        // Users that are missing, invalid or have a blank email address are
                        // skipped with a warning rather than failing the task.
                        if (null != user && user.isValid()) {
                            String email = user.getEmailAddress();
                            if (null == email || "".equals(email.trim())) {
                                if (mLogger.isWarnEnabled()) {
                                    mLogger.warn("buildRecipientList: no email address found for user: " + userOrEmail + 
                                            ", user will not receive the email.");    
                                }
                            } else {
                                // found user and proper mail address.  add it to the list.
                            	if (mLogger.isDebugEnabled()) {
                            		mLogger.debug("buildRecipientList: found email address: " + email + ", for user: " + userOrEmail);
                            	}
                                recipients.add(email);
                            }
                        } else {
                            if (mLogger.isWarnEnabled()) {
                                mLogger.warn("buildRecipientList: invalid user name: " + userOrEmail + 
                                        ", user will not receive the email.");                                
                            }
                        }
                    }
                }
            }
            
        } catch (CSException e) {
			// A CSException from a user lookup aborts recipient building entirely.
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		}        
        return recipients;
    }
    
    /**
     * substitutes tokens of the form ${token} with dynamically obtained content.
     * 
     * @param tokenized tokenized string to have values substituted.
     * @return substituted string.
     */
    protected String swapDynamicTokens(String tokenized, TaskContext context) {
        
        // The ids are plain digits, so they are safe to use as replacement text without quoting.
        String result = tokenized.replaceAll("\\$\\{jobId\\}",Integer.toString(context.getWorkflow().getId()))
                            .replaceAll("\\$\\{taskId\\}",Integer.toString(context.getTask().getId()));
        
        try {
            // Names go through quoteReplacement because replaceAll would read a "$" or "\" in a
            // name as a group reference or escape.
            result = result.replaceAll("\\$\\{jobName\\}",Matcher.quoteReplacement(context.getWorkflow().getName()))
            .replaceAll("\\$\\{taskName\\}",Matcher.quoteReplacement(context.getTask().getName()));
        } catch (CSException e) {
            // If either name cannot be read, both tokens are blanked. The exception leaves result
            // with both tokens still unresolved.
            if (mLogger.isErrorEnabled()) {
                mLogger.error("swapDynamicTokens: could not retrieve job name/task name for dynamic token ${jobName} or ${taskName}, replacing with blank.");    
            }
            
            result = result.replaceAll("\\$\\{jobName\\}","").replaceAll("\\$\\{taskName\\}","");
        }
        
        return result;    
    }
    
    /**
     * A missing stylesheet or source document throws instead of sending an unrendered body.
     */
    protected String buildMessageBody(TaskContext context) {
        Document doc = buildSourceDocument(context);
        if (null != doc) {
            StylesheetWrapper stylesheet = getBodyStylesheet(context);
            if (null != stylesheet) {
                return stylesheet.transformToString(doc, null);
            } else {
                throw new RuntimeException("Could not load stylesheet.  unable to build message body.");
            }
        } else {
            throw new RuntimeException("Error while building source document.  unable to build message body.");
        }
    }
    
    protected Document buildSourceDocument(TaskContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element root = doc.addElement(ELEMENT_EMAIL_TASK);
        // The resulting shape is an EmailTask root holding the workflow element, followed by
        // Environment with its Property children.
        Element caTaskElem = CSXmlUtils.toElement(context.getWorkflow(), true);
        root.add(caTaskElem);
       
        Document envDoc = buildEnvironmentDocument(context);
        // A copy of the Environment root is added so that no element belongs to two documents.
        doc.getRootElement().add(envDoc.getRootElement().createCopy());
        
        return doc;    
    }
    
    /**
     * build source of environmental info.
     */
    protected Document buildEnvironmentDocument(TaskContext context) {
        Document doc = Dom4jUtils.newDocument();
        Element root = doc.addElement(ELEMENT_ENVIRONMENT);
        
        // Property order follows the map's iteration order, and each key and value is converted
        // with toString.
        Iterator i = getEnvironmentMap().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            root.add(buildEnvironmentProperty(entry.getKey().toString(), entry.getValue().toString()));
        }
        
        return doc;    
    }
    
    /**
     * build a single environment property.
     */
    protected Element buildEnvironmentProperty(String name, String value) {
        Element prop = DocumentHelper.createElement(ELEMENT_PROPERTY);
        prop.addAttribute(ATTR_NAME, name);
        prop.setText(value);
        return prop;
    }
    
    protected StylesheetWrapper getBodyStylesheet(TaskContext context) {
        try {
            StylesheetWrapper wrapper = null;
            
            String stylesheetVariable = context.getTask().getVariable(BODY_STYLESHEET_VARIABLE);
            if (null != stylesheetVariable && !"".equals(stylesheetVariable.trim())) {
                // The variable holds a path relative to the email config vpath, joined with a
                // single "/".
                String stylesheetVpath = getEmailConfigVpath() + "/" + stylesheetVariable;
                
                // load the email stylesheet and create a wrapper for it.
                CSClient client = context.getClient();
                // The PreviewFile composite context is set on the shared client only around the
                // file read. The finally block resets it to null, so later calls on the client run
                // without it.
                client.getContext().setCompositeOperationContext(new CSCompositeOperationContext(client.getOperation(OPERATION_PREVIEW_FILE, true)));
                try {
                CSFile file = context.getClient().getFile(new CSVPath(stylesheetVpath));
                // kind 1 is a simple file
                if (null != file && file.getKind() == 1) {
                    wrapper = new StylesheetWrapper(NodeHelper.readFileData((CSSimpleFile)file), false);
                    
                    if (mLogger.isDebugEnabled()) {
                    	mLogger.debug("getBodyStylesheet: successfully loaded stylesheet: " + stylesheetVpath);
                    }

                }				
                } finally {
                    client.getContext().setCompositeOperationContext(null);
                }
            }            
            // Also null when BodyStylesheet is unset or blank.
            return wrapper;
            
        } catch (CSException e) {
			throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
		}
    }
    

    /**
     * @return Returns the mMailService.
     */
    public MailService getMailService() {
        return mMailService;
    }
    /**
     * @param mailService The mMailService to set.
     */
    public void setMailService(MailService mailService) {
        mMailService = mailService;
    }
    /**
     * @return Returns the emailConfigVpath.
     */
    public String getEmailConfigVpath() {
        return mEmailConfigVpath;
    }
    /**
     * @param emailConfigVpath The emailConfigVpath to set.
     */
    public void setEmailConfigVpath(String emailConfigVpath) {
        mEmailConfigVpath = emailConfigVpath;
    }
    /**
     * @return Returns the mEnvironmentMap.
     */
    public Map getEnvironmentMap() {
        return mEnvironmentMap;
    }
    /**
     * @param environmentMap The mEnvironmentMap to set.
     */
    public void setEnvironmentMap(Map environmentMap) {
        mEnvironmentMap = environmentMap;
    }
    /**
     * @return Returns the failOnError.
     */
    public boolean getFailOnError() {
        return mFailOnError;
    }
    /**
     * @param failOnError The failOnError to set.
     */
    public void setFailOnError(boolean failOnError) {
        mFailOnError = failOnError;
    }    
}
