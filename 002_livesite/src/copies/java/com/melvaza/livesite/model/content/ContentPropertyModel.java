/*
 * Base for values attached to a Content item, such as images, holding a back-reference to the
 * owning Content that subclasses can read through getContent.
 */
package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.AbstractModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentPropertyModel extends AbstractModel {

	private static final long serialVersionUID = 1L;
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	private Content mContent;
	
	public ContentPropertyModel() {
		
	}
	
	public Content getContent() {
		return mContent;
	}
	
	public void setContent(Content parent) {
		mContent = parent;
	}
}
