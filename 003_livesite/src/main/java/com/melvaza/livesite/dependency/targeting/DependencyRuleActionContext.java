/*
 * Holds what a dependency lookup needs outside a live request: the action elements, the
 * content-server client and the action file. The retriever reads the client to get an LSCS client.
 * It reads the file's branch and area to set the query's project and context.
 */
package com.melvaza.livesite.dependency.targeting;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The extended RuleActionContext class with additional objects like action XML and CSClient.
 */
public class DependencyRuleActionContext extends RuleActionContext {

	private CSClient csClient;
	private CSFile csFile;
	private List<Element> actions;

	public DependencyRuleActionContext(RequestContext context, List<Element> actions, Map<String,String> actionParameters, List<String> contentTypes, CSClient client, CSFile csFile) {
		// No request context or single action is passed to the parent, so getContext and getAction
		// below throw instead of returning them.
		super(context, null,actionParameters,contentTypes);
		this.csClient=client;
		this.csFile=csFile;
		this.actions=actions;
	}

	public CSClient getCsClient() {
		return csClient;
	}

	public CSFile getCsFile() {
		return csFile;
	}



	public List<Element> getActions() {
		return actions;
	}

	public RequestContext getContext() {
		throw new RuntimeException("RequestContext is not being set and is not available");
	}

	public Element getAction() {
		throw new RuntimeException("getAction method is not applicable use getActions method instead");
	}

}
