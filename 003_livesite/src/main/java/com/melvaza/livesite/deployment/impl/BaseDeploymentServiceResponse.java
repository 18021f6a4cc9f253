/*
 * Extends the generic service response with the Deployment it reports on. That deployment is
 * written into, and read back from, the response's XML form.
 */
package com.melvaza.livesite.deployment.impl;

import com.melvaza.livesite.common.service.impl.BaseServiceResponse;
import com.melvaza.livesite.common.xml.XmlParseableUtils;
import com.melvaza.livesite.deployment.DeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * The default implementation for the DeploymentServiceResponse
 *
 */
public class BaseDeploymentServiceResponse extends BaseServiceResponse implements DeploymentServiceResponse
{
	protected final Log mLogger = LogFactory.getLog(getClass());

	private Deployment mDeployment;

	public Deployment getDeployment()
	{
		return mDeployment;
	}

	public void setDeployment(Deployment deployment)
	{
		mDeployment = deployment;
	}

	/**
	 * @see com.melvaza.livesite.common.service.impl.BaseServiceResponse#toElement()
	 */
	@Override
	public Element toElement()
	{
		return super.toElement();
	}

	/**
	 * @see com.melvaza.livesite.common.service.impl.BaseServiceResponse#toElement(java.lang.String)
	 */
	@Override
	public Element toElement(String elementName)
	{
		Element serviceResponse = super.toElement(elementName);
		// Takes the last content node of the element built by the superclass and assumes it is an
		// Element. The deployment is nested inside it, not directly under serviceResponse. If that
		// element has no content, get(-1) throws IndexOutOfBoundsException.
		Element root = (Element) serviceResponse.content().get(serviceResponse.content().size() - 1);

		if ( mDeployment != null )
		{
			root.add(mDeployment.toElement());
		}

		return serviceResponse;
	}

	/**
	 * @see com.melvaza.livesite.common.service.impl.BaseServiceResponse#parse(org.dom4j.Element)
	 */
	@Override
	public void parse(Element root)
	{
		super.parse(root);

		// Looks for a Deployment element directly under the given root. When there is none, the
		// current deployment field is left unchanged.
		Element deployment = (Element) root.selectSingleNode("Deployment");

		if ( deployment != null )
		{
			// The parsed object is cast to Deployment, so any other type throws
			// ClassCastException.
			mDeployment = (Deployment) XmlParseableUtils.parse(deployment);
		}
	}
}
