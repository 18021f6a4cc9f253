/*
 * Base model for deployments. It holds a deployment's settings and runtime collections, and turns
 * the persistent part into a dom4j element and back. toElement and parse form that round trip:
 * each extends the named model's element with the instance attribute, the descriptor, the target
 * environment and the last execution time. setName and setInstance both rebuild the inherited id
 * from name and instance, so the id stays current whichever is called last.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.util.PatternWrapper;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * A base class for all deployments.
 */
public abstract class AbstractDeployment extends AbstractNamedModel
implements MutableDeployment
{
    private static final long serialVersionUID = 1L;
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * Serializes the deployment to XML.  
     * @return an XML representation of the deployment 
     */
    public Element toElement()
    {
        return toElement("Deployment");
    }

    /**
     * Adds to the named model's element, in this order: the instance attribute, the descriptor
     * when one is set, the target environment and the last execution time.
     */
    public Element toElement(String elementName)
    {
        Element deployment = super.toElement(elementName);
        // A null instance is written as an empty attribute, so after parse the instance is an
        // empty string rather than null.
        deployment.addAttribute("Instance", (mInstance == null) ? "" : mInstance);

        if (getDescriptor() != null)
        {
            deployment.add(getDescriptor().toElement());
        }

        // Always written, and empty when no environment is set, under the element name
        // TargetEnviroment, which parse also accepts.
        deployment.addElement("TargetEnviroment").setText(StringUtils.defaultString(mTargetEnvironment));
        if (mLastExecutionTime != null)
        {
            deployment.add(XmlEmittableUtils.toElement("LastExecutionTime", mLastExecutionTime));
        }
        else
        {
            // An empty element stands for no execution time; parse skips it because its text is
            // blank.
            deployment.addElement("LastExecutionTime");
        }

        return deployment;
    }

    public void parse(Element base)
    {
        super.parse(base);

        setInstance(base.attributeValue("Instance"));

        Element descriptorElement = (Element ) base.selectSingleNode("DeploymentDescriptor");
        if (descriptorElement != null)
        {
            setDescriptor((DeploymentDescriptor ) XmlParseableUtils.parse(descriptorElement));
        }

        // Prefers a TargetEnvironment element and otherwise reads TargetEnviroment, the name
        // toElement writes; when neither exists, valueOf gives an empty string.
        setTargetEnvironment(base.selectSingleNode("TargetEnvironment") != null
            ? base.valueOf("TargetEnvironment") : base.valueOf("TargetEnviroment"));
        Element lastExecutionTime = (Element ) base.selectSingleNode("LastExecutionTime");
        // Only non-blank text is parsed, so the empty element written for a missing time leaves
        // the current value untouched.
        if (lastExecutionTime != null && !"".equals(lastExecutionTime.getText().trim()))
        {
            setLastExecutionTime(XmlParseableUtils.parseDate(lastExecutionTime));
        }
    }

    /**
     * Creates an empty, unnamed deployment
     */
    public AbstractDeployment()
    {
        // The collections are created here so getParameter and setParameter can use the map
        // without null checks; the one-argument constructor reaches them through this().
        super();
        mParameters = new HashMap();
        mPatternList = new ArrayList();
        mFiles = new HashSet();
    }

    public AbstractDeployment(String pName)
    {
        this();
        setName(pName);
    }

    /**
     * Stored by reference, like the file collection: the getter returns the same list, and a null
     * set here comes back as null.
     */
    private List<PatternWrapper> mPatternList = null;

    public void setPatternList(List<PatternWrapper> patternList)
    {
        mPatternList = patternList;
    }

    public List<PatternWrapper> getPatternList()
    {
        return mPatternList;
    }

    private Collection<CSFile> mFiles = null;

    public void setFiles(Collection<CSFile> files)
    {
        mFiles = files;
    }

    public Collection<CSFile> getFiles()
    {
        return mFiles;
    }

    public String toString()
    {
        String className = this.getClass().getName();
        if (className.indexOf(".") > -1)
        {
            // The greedy regex keeps only the text after the last dot, so a class
            // a.b.FooDeployment named nightly prints as FooDeployment{nightly}.
            className = className.replaceFirst(".*\\.(.*)$", "$1");
        }
        return className +"{" +getName() +"}";
    }

    private DeploymentDescriptor mDescriptor;

    public DeploymentDescriptor getDescriptor()
    {
        return mDescriptor;
    }

    public void setDescriptor(DeploymentDescriptor descriptor)
    {
        mDescriptor = descriptor;
    }

    private Map<String, Object> mParameters = null;
    public Object getParameter(String key)
    {
        return mParameters.get(key);
    }

    public void setParameter(String key, Object value)
    {
        mParameters.put(key, value);
    }

    /**
     * Merges rather than replaces: keys are turned into strings with toString, later entries
     * overwrite existing values, and keys absent from params stay; a null key throws
     * NullPointerException.
     */
    public void setParameters(Map params)
    {
        for (Iterator i = params.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            setParameter(entry.getKey().toString(), entry.getValue());
        }
    }

    public Map<String, Object> getParameterMap()
    {
        // A read-only view of the live map, so it reflects later setParameter calls.
        return Collections.unmodifiableMap(mParameters);
    }

    private String mInstance;

    public String getInstance()
    {
        return mInstance;
    }

    public void setInstance(String instance)
    {
        mInstance = instance;
        // Rebuilt on every instance change: name nightly with instance 2 gives id nightly.2, and a
        // null instance gives nightly.null.
        mId = mName +"." +mInstance;
    }

    public void setName(String pName)
    {
        super.setName(pName);
        // Keeps the id in step with the new name, in the same name.instance form as setInstance.
        mId = mName +"." +mInstance;
    }
    
    private String mTargetEnvironment;
    
    public String getTargetEnvironment()
    {
        return mTargetEnvironment;
    }

    public void setTargetEnvironment(String environment)
    {
        mTargetEnvironment = environment;
    }

    protected Date mLastExecutionTime;
    
    public Date getLastExecutionTime()
    {
        return mLastExecutionTime;
    }

    public void setLastExecutionTime(Date executionTime)
    {
        mLastExecutionTime = executionTime;
    }
}
