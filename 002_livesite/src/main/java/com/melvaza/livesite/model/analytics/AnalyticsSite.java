/*
 * Contract for an analytics provider configuration: XML parse and emit, plus building a report URL
 * from parameters.
 */
package com.melvaza.livesite.model.analytics;

import java.util.Map;

import org.dom4j.Element;

public abstract class AnalyticsSite
{
	
	public abstract void parse(Element root);
	
	public abstract Element toElement();
	
	public abstract String getReportUrl(String reportId, Map params);
}
