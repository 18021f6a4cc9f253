/*
 * Builds a Layout document that lists one container element with its id for each canvas element,
 * in list order, with no position, size or grouping data.
 */
package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.LayoutIfc;
import com.melvaza.livesite.model.ContainerIfc;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class NoLayout implements LayoutIfc 
{

	public Document getLayout(CanvasIfc canvas)
	{
		Document doc = Dom4jUtils.newDocument();
		Element layout = doc.addElement("Layout"); 
		List containers = canvas.getElements();
		Iterator it = containers.iterator();
		while (it.hasNext())
		{
			// Each element is cast to ContainerIfc, so any other element type throws
			// ClassCastException.
			ContainerIfc container = (ContainerIfc) it.next();
			layout.addElement("container").addAttribute("id", container.getID()); 
		}
        
		return doc;
	}


}
