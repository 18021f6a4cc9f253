/*
 * Holds where a workflow task should go next and serializes it as XML. The target is either a
 * successor index or a name, and it comes with a comment and an optional throwable. toElement
 * writes a Successor element whose Type is "name" when the name is not blank and "index"
 * otherwise, followed by a Comment element. The throwable is only kept for callers and is never
 * written to the XML.
 */
package com.melvaza.livesite.workflow.model;

import com.melvaza.livesite.common.xml.XmlEmittable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Callback implements XmlEmittable {

    /**
     * Constructor
     * @param successor the index of the destination in the workflow model
     * @param comment the callback-specific comment
     */
    public Callback(int successor, String comment) {
        mSuccessor = successor;
        // A null comment becomes an empty string, so getComment and the Comment element never see
        // null.
        mComment = (comment == null) ? "" : comment;
    }

    /**
     * This constructor leaves mSuccessor at its default of -1. toElement therefore emits the name
     * unless the name is blank.
     */
    public Callback(String name, String comment) {
        mName = name;
        mComment = (comment == null) ? "" : comment;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setSuccessor(int successor) {
        mSuccessor = successor;
    }

    public int getSuccessor() {
        return mSuccessor;
    }

    public void setComment(String comment) {
        mComment = (comment == null) ? "" : comment;
    }

    public String getComment() {
        return mComment;
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    public String toString() {
        return "Callback:" + getName();
    }

    @Override
    public Element toElement() {
        return toElement(ELEMENT_CALLBACK);
    }

    public Element toElement(String elementName) {
        Element callback = DocumentHelper.createElement(elementName);
        // getClass() records the runtime class, so a subclass instance is written with its own
        // class name.
        callback.addAttribute("Class", this.getClass().getName());
        
        Element successor = callback.addElement(ELEMENT_SUCCESSOR);
        // Example: name "Review" gives Type="name" with Name "Review". Name null or "  " with
        // successor 3 gives Type="index" with Index "3".
        boolean useName = !StringUtils.isBlank(mName);
        successor.addAttribute(ATTR_TYPE, useName ? ATTR_VALUE_NAME : ATTR_VALUE_INDEX);
        Element value = successor.addElement(useName ? ELEMENT_NAME : ELEMENT_INDEX);
        value.setText(useName ? mName : Integer.toString(mSuccessor));
        
        callback.addElement(ELEMENT_COMMENT).setText(StringUtils.defaultString(mComment));
        return callback;
    }

    private String mName = null;
    /**
     * -1 means no index was given, and it is emitted as "-1" when no usable name is set.
     */
    private int mSuccessor = -1;
    private String mComment = "";
    private Throwable mThrowable = null;
    protected static final String ELEMENT_CALLBACK = "Callback";
    protected static final String ELEMENT_SUCCESSOR = "Successor";
    protected static final String ATTR_TYPE = "Type";
    protected static final String ATTR_VALUE_NAME = "name";
    protected static final String ATTR_VALUE_INDEX = "index";
    protected static final String ELEMENT_NAME = "Name";
    protected static final String ELEMENT_INDEX = "Index";
    protected static final String ELEMENT_COMMENT = "Comment";
}
