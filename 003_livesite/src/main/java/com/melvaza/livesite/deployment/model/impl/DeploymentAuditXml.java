/*
 * Keeps a deployment audit as a dom4j document stored in a string extended attribute of a file.
 * The constructor loads the document at once and creates an empty Deployments root when the
 * attribute is missing or blank. The tree has one Node element per target, keyed by its Name
 * attribute; each holds Deployment elements plus a Vpath and a LastExecutionTime element. audit
 * writes into this tree, the getters read it and removeDeployments takes entries out. Changes stay
 * in memory until save, which writes the whole document back only when the audit is new or marked
 * dirty.
 */
package com.melvaza.livesite.deployment.model.impl;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.model.AbstractDeploymentAudit;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.deployment.model.DeploymentAuditor;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.util.NodeHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class DeploymentAuditXml extends AbstractDeploymentAudit
        implements DeploymentAuditor
{
    /**
     * Constructs an audit using the given file.
     *
     * @param file the file to hold the audit 
     * @param eaName the extended attribute name on the file that
     *               holds (or will hold) the audit
     */
    public DeploymentAuditXml(CSFile file, String eaName)
    {
        super(file);
        mAttributeName = eaName;
        // load needs the file and the attribute name, so both are assigned first; a CSException
        // while reading surfaces here as a RuntimeException.
        load();
    }

    public void audit(Deployment deployment)
    {
        List<Deployment> deployments = new LinkedList<Deployment>();
        deployments.add(deployment);
        audit(deployments);
    }

    public void audit(List<Deployment> deployments)
    {
        Deployment d = null;
        for (Iterator<Deployment> i = deployments.iterator(); i.hasNext();)
        {
            d = i.next();
            // The deployment's target environment names the Node it is filed under; a missing Node
            // is created.
            Element envElement = getTargetNodeElement(d.getTargetEnvironment(), true);
            // Matches on the Name child element of a Deployment, while a Node uses a Name
            // attribute; only the first match is replaced.
            Element deployment = (Element ) envElement.selectSingleNode(ELEMENT_DEPLOYMENT + "[" +ELEMENT_NAME +"='" + d.getName() +"']");
            if (deployment != null)
            {
                // Removing and then appending moves a re-audited deployment to the end of its Node
                // instead of updating it in place.
                envElement.content().remove(envElement.indexOf(deployment));
            }
            envElement.add(d.toElement());
            
            // Read right after add, while the new Deployment is still the last content item and
            // before the Vpath element is appended behind it.
            deployment = (Element ) envElement.content().get(envElement.content().size()-1);

            // Earlier Vpath elements are dropped so the Node keeps one, holding this audit file's
            // path as given by getVPath().getPathNoServer().
            List vpathElements = envElement.selectNodes(VPATH_ELEMENT);
            if (vpathElements.size() > 0)
            {
                envElement.content().removeAll(vpathElements);
            }
            envElement.addElement(VPATH_ELEMENT).setText(mFile.getVPath().getPathNoServer().toString());

            // The Node-level time follows the last audited deployment that has one; a deployment
            // without a time leaves the old value.
            if(d.getLastExecutionTime() != null)
            {
                envElement.remove(envElement.element(ELEMENT_LAST_EXECUTION_TIME));
                envElement.add(XmlEmittableUtils.toElement(ELEMENT_LAST_EXECUTION_TIME, d.getLastExecutionTime()));
            }
            //sometimes deployment descriptor is not in the deployment
            //ie. executed deployments
            Element descriptorElement = deployment.element("DeploymentDescriptor");
            // The stored entry drops its descriptor whenever the deployment had one, so entries
            // read back later carry no descriptor.
            if(d.getDescriptor() != null && descriptorElement != null)
            {
                deployment.content().remove(deployment.indexOf(descriptorElement));
            }
            //it's dirty now !
            mIsDirty = true;
        }
    }
    
    /**
     * Looks up /Deployments/Node by its Name attribute; a missing Node yields null when create is
     * false and is appended to the root when create is true, without setting the dirty flag.
     */
    protected Element getTargetNodeElement(String name, boolean create)
    {
        Element env = (Element )
                mDocument.selectSingleNode(NODE_ELEMENT_XPATH + 
                        "[@" +ELEMENT_NAME +"='" + name +"']");
        
        if (env == null && create)
        {
            env = mDocument.getRootElement().addElement(NODE_ELEMENT);
            env.addAttribute(ELEMENT_NAME, name);

            if (mLogger.isDebugEnabled())
                mLogger.debug("getNodeElement: created element for node: " + name);
        }

        return env;
    }
    
    protected void load()
    {
        try
        {
            // The cast requires the file to be a CSSimpleFile; any other CSFile throws
            // ClassCastException.
            String auditXml = NodeHelper.getStringEA(
                    (CSSimpleFile ) mFile, mAttributeName);
            if (auditXml != null && !"".equals(auditXml.trim()))
            {
                mDocument = Dom4jUtils.newDocument(auditXml);
            }
            else
            {
                // A fresh document is flagged both new and dirty, so the first save writes it even
                // if nothing is audited.
                mDocument = Dom4jUtils.newDocument();
                mDocument.addElement(DEPLOYMENTS_ELEMENT);
                mIsNew = true;
                mIsDirty = true;
            }
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " +
                    e.getMessage(), e);
        }
    }
    
    public void save()
    {
        // Neither flag set means no write; changes made through setDocument, parse or
        // removeDeployments set neither flag.
        if(!mIsDirty && !mIsNew)
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("save: no changes since last load, no save will be performed.");
            }
            return;
        }

        try
        {
            NodeHelper.setStringEA((CSSimpleFile ) mFile, mAttributeName,
                    Dom4jUtils.toString(mDocument));
            
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("save: successfully saved audit for file: " +
                        mFile.getVPath().getPathNoServer().toString() + ", attribute: " +
                        mAttributeName);
            }
        }
        catch (CSException e)
        {
            throw new RuntimeException("Error while communicating with TeamSite: " +
                    e.getMessage(), e);
        }
        
        // The flags are cleared only after the write succeeds, so a failed save leaves them set
        // and a later save tries again.
        mIsNew = false;
        mIsDirty = false;
    }

    /**
     * Live document: edits made through getDocument change what save writes.
     */
    private Document mDocument;
    public Document getDocument()
    {
        return mDocument;
    }

    public void setDocument(Document doc)
    {
        mDocument = doc;
    }

    /**
     * Name of the extended attribute that load reads and save writes; changing it does not reload
     * the document.
     */
    private String mAttributeName;
    public String getAttributeName()
    {
        return mAttributeName;
    }

    public void setAttributeName(String eaName)
    {
        mAttributeName = eaName;
    }

    /**
     * Removes and returns every Deployment child of the node, each parsed as a deployment. The Node
     * itself stays. An unknown node gives an empty list.
     */
    public List<Deployment> removeDeployments(String targetNode)
    {
        List<Deployment> deployments = new LinkedList<Deployment>();
        Element envElement = getTargetNodeElement(targetNode, false);
        
        if (envElement != null)
        {
            // Iterates over a copy, because removing from the live content list while walking it
            // would disturb the iteration.
            List<Node> currentContent = 
                    new LinkedList<Node>(
                            envElement.content());
            for (Iterator<Node> i = currentContent.iterator(); i.hasNext();)
            {
                Node node = i.next();
                if (node.getNodeType() == Node.ELEMENT_NODE
                        && ELEMENT_DEPLOYMENT.equals(node.getName()))
                {
                    Deployment deployment = (Deployment ) XmlParseableUtils.parse((Element ) node);
                    deployments.add(deployment);
                    
                    // Only Deployment elements are removed; the Node's Vpath and LastExecutionTime
                    // stay.
                    envElement.content().remove(node);

                    if (mLogger.isDebugEnabled())
                        mLogger.debug("removeDeployments: removed deployment: " + deployment.toString());
                }
            }
        }
        
        return deployments;
    }

    public List<Deployment> getDeployments(String targetNode)
    {
        List<Deployment> deployments = new LinkedList<Deployment>();
        Element envElement = getTargetNodeElement(targetNode, false);

        if (envElement != null)
        {
            // A relative path, so only the direct Deployment children of this Node are read, in
            // document order; the document is not changed.
            List currentContent = envElement.selectNodes(ELEMENT_DEPLOYMENT);
            for (Iterator i = currentContent.iterator(); i.hasNext();)
            {
                Node node = (Node) i.next();
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Deployment deployment =
                            (Deployment) XmlParseableUtils.parse((Element) node);
                    deployments.add(deployment);
                }
            }
        }

        return deployments;
    }

    public List<String> getTargetNodes()
    {
        List<String> names = new LinkedList<String>();
        List<Node> nodes = mDocument.getRootElement().selectNodes(NODE_ELEMENT_XPATH);
        // A Node without a Name attribute contributes an empty string, because valueOf of a
        // missing node is empty.
        for (Node env : nodes)
        {
            // the node name is stored as an attribute
            names.add(env.valueOf("@" + ELEMENT_NAME));
        }
        return names;
    }

    public static final String DEPLOYMENTS_ELEMENT = "Deployments";
    public static final String NODE_ELEMENT = "Node";
    public static final String ELEMENT_DEPLOYMENT = "Deployment";
    public static final String ELEMENT_NAME = "Name";
    public static final String VPATH_ELEMENT = "Vpath";
    protected static final String NODE_ELEMENT_XPATH = "/" +DEPLOYMENTS_ELEMENT +"/" +NODE_ELEMENT;


    /**
     * Set by load for a new document and by audit; cleared by save.
     */
    private boolean mIsDirty = false;

    /**
     * Stores the audit as an Element.
     * @return the audit as an Element
     */
    public Element toElement()
    {
        // A copy, so the Class attribute added next does not end up in the stored document.
        Element audit = mDocument.getRootElement().createCopy();
        audit.addAttribute("Class", this.getClass().getName());
        return audit;
    }

    /**
     * Stores the audit as an Element.
     * @param elementName is ignored.  This is a document element.
     * @return the audit as an Element
     */
    public Element toElement(String elementName)
    {
        mLogger.warn("Renaming the root element is not supported.");        
        return toElement();
    }

    /**
     * Stores the given element as the audit document's root.
     * @param base the audit document
     */
    public void parse(Element base)
    {
        // Replaces the whole document content with the given element as root; the dirty flag is
        // left as it was.
        mDocument.content().clear();
        mDocument.add(base);
    }
    
    protected static final String ELEMENT_LAST_EXECUTION_TIME = "LastExecutionTime";
    protected static final String ATTR_FORMAT = "Format";
    
    public Date getLastExecutionTime(String targetNode)
    {
        Date tstamp = null;
        Element targetNodeElement = getTargetNodeElement(targetNode, false);

        if (targetNodeElement != null)
        {
            Element e = (Element ) targetNodeElement.selectSingleNode(ELEMENT_LAST_EXECUTION_TIME);
            if (e != null)
            {
                String timeMillisString = e.attributeValue("Time");
                String format = e.attributeValue(ATTR_FORMAT);
                try
                {
                    // Three sources, in order: a non-blank Time attribute read as epoch
                    // milliseconds (Time 1500 gives 1.5 seconds after the epoch), else a Format
                    // attribute used as a SimpleDateFormat pattern on the text, else the shared
                    // DATETIME_FORMATTER.
                    if (timeMillisString != null && !"".equals(timeMillisString.trim()))
                    {
                        // A non-numeric Time value throws NumberFormatException, which the
                        // ParseException handler below does not catch.
                        tstamp = new Date(Long.parseLong(timeMillisString));
                    }
                    else if (format != null)
                    {
                        tstamp = new SimpleDateFormat(format).parse(e.getText());
                    }
                    else
                    {
                        tstamp = DATETIME_FORMATTER.parse(e.getText());
                    }
                }
                catch (ParseException pe)
                {
                    // Unparsable text is logged and the method returns null, the same as when no
                    // time is stored.
                    if (mLogger.isErrorEnabled())
                    {
                        mLogger.error("getLastExecutionTime: error while parsing date: " + e.getText() + ", return null for last execution time.");
                    }
                }
            }
        }
        
        return tstamp;
    }
    
    public String getLastExecutionVpath(String targetNode)
    {
        String vpath = null;
        Element targetNodeElement = getTargetNodeElement(targetNode, false);

        if (targetNodeElement != null)
        {
            // Returns the text of the first Vpath under the Node, or null when the Node or the
            // element is missing.
            Element e = (Element ) targetNodeElement.selectSingleNode(VPATH_ELEMENT);
            if (e != null)
            {
                vpath = e.getText();
            }
        }
        
        return vpath;
    }
}
