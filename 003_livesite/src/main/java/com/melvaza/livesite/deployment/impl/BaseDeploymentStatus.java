/*
 * Holds an overall status and per-deployment responses for one execution id. It converts to XML
 * with an ExecutionId attribute, a status child and a ServiceResponses list, and parse reads that
 * shape back.
 */
package com.melvaza.livesite.deployment.impl;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.DeploymentStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The basic implementation of DeploymentStatus. Contains information about the
 * state of deployments for a specific execution of an instruction set.
 */
public class BaseDeploymentStatus implements DeploymentStatus, XmlEmittable
{
	protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * parse appends to this collection, so it must still be modifiable. After setResponses
	 * installs a read-only view, as the service does, parse would fail.
	 */
	private Collection<DeploymentServiceResponse> mResponses = new ArrayList<DeploymentServiceResponse>();
	private Status mStatus;
	private String mExecutionId;

	public BaseDeploymentStatus()
	{
		super();
	}

	public BaseDeploymentStatus(String executionId)
	{
		this();
		mExecutionId = executionId;
	}

	public Collection<DeploymentServiceResponse> getResponses()
	{
		// Read-only wrapper over whatever collection is current; getMutableResponses returns it
		// unwrapped.
		return Collections.unmodifiableCollection(mResponses);
	}

	protected Collection<DeploymentServiceResponse> getMutableResponses()
	{
		return mResponses;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponses(Collection<DeploymentServiceResponse> response)
	{
		mResponses = response;
	}

	/**
	 * @return the status
	 */
	public Status getStatus()
	{
		return mStatus;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(Status status)
	{
		mStatus = status;
	}

	/**
	 * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
	 */
	public Element toElement()
	{
		return toElement("DeploymentStatus");
	}

	public Element toElement(String name)
	{
		Element root = DocumentHelper.createElement(name);
		root.addAttribute("Class", getClass().getName());
		// A null id is written as an empty attribute, so parse reads it back as "" rather than
		// null.
		root.addAttribute("ExecutionId", (mExecutionId == null) ? "" : mExecutionId);
		// mStatus must be set before serialising, or this throws NullPointerException.
		root.add(mStatus.toElement());

		Element responses = root.addElement("ServiceResponses");

		for (DeploymentServiceResponse response : mResponses)
		{
			responses.add(response.toElement());
		}

		return root;
	}

	public void parse(Element root)
	{
		mExecutionId = root.attributeValue("ExecutionId");
		// Requires a Status child with a numeric Code attribute. If it is missing, the empty value
		// makes Integer.parseInt throw NumberFormatException.
		mStatus = Status.fromCode(Integer.parseInt(root.valueOf("Status/@Code")));

		List<Node> nodes = root.selectNodes("ServiceResponses/ServiceResponse");

		for (Node node : nodes)
		{
			Element response = (Element) node;
			// Appends without clearing, so parsing into the same object twice duplicates the
			// responses.
			mResponses.add((DeploymentServiceResponse) XmlParseableUtils.parse(response));
		}
	}

	/**
	 * @see com.melvaza.livesite.deployment.DeploymentStatus#getExecutionId()
	 */
	public String getExecutionId()
	{
		return mExecutionId;
	}

	public void setExecutionId(String id)
	{
		mExecutionId = id;
	}

}
