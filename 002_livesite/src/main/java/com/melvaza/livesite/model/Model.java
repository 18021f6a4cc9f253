/*
 * Contract for serializable model objects that read and write XML and expose an id.
 */
package com.melvaza.livesite.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;

public interface Model extends Serializable, XmlEmittable, XmlParseable
{
	public static final String ATTR_ID = "Id";

	public String getId();
}
