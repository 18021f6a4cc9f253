/*
 * Bundles the per-component state used while rendering a page: a page-scope key/value map, an
 * optional model document and the component's parsed token container. It is Serializable so the
 * whole bundle can be stored and restored together. toString prints the three parts as titled
 * sections for inspection.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class ComponentCacheData implements Serializable {
    private static final long serialVersionUID = 3L;

    /**
     * The public constructor starts this as an empty map, while the protected no-arg constructor
     * leaves every field null.
     */
    protected Map<String, Object> mPageScopeData;
    private Document mModel = null;
    protected PageTokenContainer mComponentTokenPole;


    public ComponentCacheData(String componentId) {
        // Tagging the container with the component id gives every token later parsed into it that
        // id as its parent.
        mComponentTokenPole = new PageTokenContainer(componentId);
        mPageScopeData = new HashMap<String, Object>();
    }

    protected ComponentCacheData() {
    }

 	public Map<String,Object> getPageScopeData() {
        return mPageScopeData;
    }

    public void setPageScopeData(Map<String,Object> pageScopeData) {
        mPageScopeData = pageScopeData;
    }

    public PageTokenContainer getComponentTokenPole() {
        return mComponentTokenPole;
    }

    public void setComponentTokenPole(PageTokenContainer componentTokenPole) {
        mComponentTokenPole = componentTokenPole;
    }

    public Document getModel() {
        return mModel;
    }

    public void setModel(Document model) {
        mModel = model;
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("\r\nComponentCacheData:\r\nPAGE SCOPE\r\n==========\r\n")
			.append(mPageScopeData)
			.append("\r\n\r\nMODEL\r\n=====\r\n");
			// A null model is shown as the word "null" instead of being pretty-printed.
			if (null != mModel) sb.append(Dom4jUtils.prettyPrint((mModel)));
			else sb.append("null");
			sb.append("\r\n\r\nTOKENS\r\n=====\r\n")
			.append(mComponentTokenPole.toString());

		return sb.toString();
	}
}
