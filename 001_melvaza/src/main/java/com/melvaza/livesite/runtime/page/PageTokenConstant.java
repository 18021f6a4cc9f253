/*
 * A page token that holds a fixed run of text and writes it unchanged: render and emit both print
 * the stored data, while init and preRender do nothing. toElement records the class name, the
 * parent component id and the data's length, not the text itself.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * basic class for constant token
 *
 */
public class PageTokenConstant implements PageToken {

    private static final long serialVersionUID = 828683807161398007L;


    /**
     * Defaults to the empty string, so an instance from the no-argument constructor prints nothing
     * and reports length 0.
     */
    private String mData = "";
    protected String mParentComponentId;

    protected PageTokenConstant() { }

    public PageTokenConstant(String componentId, String data) {
        mParentComponentId = componentId;
        mData = data;
    }

    /**
     * 
     * @return mData
     */
    public String getmData() {
        return mData;
    }

    /**
     * 
     * @param mData
     */
    public void setmData(String mData) {
        this.mData = mData;
    }

    public String getParentComponentId() {
	return mParentComponentId;
    }

    public void init(BaseRequestContext context) {
    }

    public void preRender(BaseRequestContext context) {
    }

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
        writer.print(mData);
    }

    public void emit(PrintWriter writer) throws Exception {
        writer.print(mData);
    }

    public Element toElement() {
        return toElement("PageToken");
    }

    public Element toElement(String elementName) {
        Element pageToken = DocumentHelper.createElement(elementName);
        pageToken.addAttribute("Class", getClass().getName());
        // A null parent component id is written as "0".
        pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
        // Only the length is written, so the element alone does not carry the token's text.
        pageToken.addElement("Data.length").addText(String.valueOf(mData.length()));
        return pageToken;
    }

    public String toString() {
    	StringWriter out = new StringWriter();
    	PrintWriter writer = new PrintWriter(out, true);
    	// For data "abc" the result is the class name, CRLF, "{", CRLF, "abc", CRLF, "}", CRLF.
    	String str = getClass().getName() + "\r\n{\r\n";
    	writer.print(str);
    	try
    	{
    		emit(writer);
    	}
    	catch (Exception e)
    	{
    		// An exception thrown by an overriding emit is printed into the returned text instead
    		// of being thrown.
    		writer.print(e);
    	}
    	writer.print("\r\n}\r\n");
    	return out.toString();
    }
}
