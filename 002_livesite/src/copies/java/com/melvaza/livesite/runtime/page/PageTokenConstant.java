/*
 * Holds a fixed run of literal text that sits between variable page tokens. Both render and emit
 * print the text unchanged, and init and preRender do nothing. toElement records only the class,
 * the parent component id and the text length. toString wraps the emitted text in the class name
 * and braces.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageTokenConstant implements PageToken
{
	private static final long serialVersionUID = 828683807161398007L;

	/**
	 * The empty default means a token made by the protected no-arg constructor renders nothing.
	 */
	private String mData = "";
	protected String mParentComponentId;

	protected PageTokenConstant(){}

	public PageTokenConstant( String componentId, String data )
	{
		mParentComponentId = componentId;
		mData = data;
	}

	public String getParentComponentId()
	{
		return mParentComponentId;
	}

	public void init(BaseRequestContext context)
	{}

	public void preRender(BaseRequestContext context)
	{}

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
	{
		writer.print(mData);
	}

	public void emit(PrintWriter writer) throws Exception
	{
		writer.print(mData);
	}

	public Element toElement()
	{
		return toElement(PageToken.ELEMENT);
	}

	public Element toElement(String elementName)
	{
		Element pageToken = DocumentHelper.createElement(elementName);
		pageToken.addAttribute("Class", getClass().getName());
		// A null parent component id is written as "0".
		pageToken.addAttribute("parentComponentId", StringUtils.defaultString(mParentComponentId, "0"));
		// Only the text length goes into the element, not the text itself; for "abc" the child
		// element holds "3".
		pageToken.addElement("Data.length").addText(String.valueOf(mData.length()));
		return pageToken;
	}

	public String toString()
	{
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out, true);

		String str = getClass().getName() + "\r\n{\r\n";
		writer.print(str);
		try
		{
			emit(writer);
		} catch (Exception e)
		{
			writer.print(e);
		}
		writer.print("\r\n}\r\n");
		return out.toString();
	}
}
