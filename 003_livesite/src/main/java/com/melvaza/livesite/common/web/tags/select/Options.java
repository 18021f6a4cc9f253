/*
 * Copies each element of a named collection into the enclosing tag's option list when the end tag
 * is reached.
 */
package com.melvaza.livesite.common.web.tags.select;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.web.tags.BaseIteratorTag;

import java.util.Iterator;

import javax.servlet.jsp.JspException;

public class Options extends BaseIteratorTag
{
	private static final long serialVersionUID = 1L;
	private String mCollection = null;

	public String getCollection()
	{
		return mCollection;
	}
	public void setCollection(String collection)
	{
		mCollection = collection;
	}

	public int doEndTag() throws JspException
	{
		// The parent must implement OptionContainerIfc and each element must be a LabelValueBean,
		// or a cast throws ClassCastException.
		for (Iterator elements = getIterator(mCollection); elements.hasNext(); ) {
			((OptionContainerIfc)getParent()).addOption((LabelValueBean)elements.next());
		}
		return 0;	
	}

	public void release()
	{
		super.release();
		// Clears the collection name so a reused instance starts without one.
		mCollection = null;
	}
}
