/*
 * Contract for an action that acts on a servlet request and response and can also render itself as
 * XML.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.xml.XmlEmittable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface ForwardAction extends XmlEmittable {

    String ELEMENT = "ForwardAction";

    boolean execute( ServletRequest request, ServletResponse response );
}
