package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.AbstractModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A model for properties that belong to a parent
 * {@link Content} entity.
 * 
 *
 */
public class ContentPropertyModel extends AbstractModel {

    private static final long serialVersionUID = 1L;

	/**
	 * An instance log
	 */
	protected final Log mLogger = LogFactory.getLog(this.getClass());

	private Content mContent;
	
	public ContentPropertyModel() {}
	
	public Content getContent() {
		return mContent;
	}
	
	public void setContent(Content parent) {
		this.mContent = parent;
	}
	
}
