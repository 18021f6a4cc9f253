package com.melvaza.livesite.common.xml.override;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.Text;

/**
 * Base implementation of an override which requires a single pre-existing {@link Element}.
 *
 */
public abstract class OverrideElement extends OverrideOperation
{

    /** New data to apply at location based on {@link #mXpath} */
    protected final List<Node> mNewContent;

    /**
     * @param xpath location where to apply this Override
     * @param newContent must have a single {@link Element} if passing to another
     * {@link OverrideElement} (core derived classes {@link OverrideReplace}
     * and {@link OverrideSetAttributes}); can be anything if passing directly
     * into this {@link OverrideElement}'s {@link #performElementOverride(Element) performOverride}.
     */
    public OverrideElement(final String xpath, final List<Node> newContent)
    {
        super(xpath, newContent);
        // Stored as passed. Subclasses that need one Element pass the result of findElement
        // instead of the raw content.
        mNewContent = newContent;
    }

    /**
     * Extracts the single {@link Element} from {@code newContent}.
     * @throws IllegalArgumentException if there is no Element, more than one, or any text,
     * CDATA, entity or attribute content.
     */
    protected static List<Node> findElement(final List<Node> newContent)
    {
    	boolean error = false;
    	Element element = null;
        // Node types not tested below, such as comments or processing instructions, are ignored.
        for (final Node node : newContent)
        {
        	if (node instanceof Element)
        	{
        		if (element == null)
        		{
        			element = (Element)node;
        		}
        		else
        		{
        			//multiple items is fine, as long as only a single
        			//Element is included.
        			error = true;
        		}
        	}
        	else if (node instanceof CDATA || node instanceof Text)
        	{
        		// Any text, including whitespace between elements, rejects the content.
        		error = true;
        	}
        	else if (node instanceof Entity || node instanceof Attribute)
        	{
        		error = true;
        	}
        }

        // Also throws when there is no Element at all, for example with empty content.
        if (error || (element == null))
        {
        	throw new IllegalArgumentException("Can only replace with a single Element; found content: " + newContent);
        }

        // A new one-element list, independent of the caller's content list.
        return new ArrayList<Node>(Arrays.asList(element));
    }
    /**
     * Overridden to provide checks specific to {@link Element}
     * @param nodeToOverride
     * @see OverrideOperation#performOverride(Node)
     */
    @Override
    protected void performOverride(final Node nodeToOverride)
    {
        // A match that is not an Element, such as an attribute or text, stops the operation with
        // an exception. Matches already processed stay changed.
        if (nodeToOverride instanceof Element)
        {
            performElementOverride((Element) nodeToOverride);
        }
        else
        {
            throw new IllegalArgumentException("Overriding xpath \"" + mXpath + "\" is not an Element: " + nodeToOverride.asXML());
        }
    }

    /**
     * Simple method with which derived classes may override by supplying
     * their generic logic for handling {@link Element}s.
     * @param elementToOverride {@link Element} to perform the override on.
     */
    protected abstract void performElementOverride(final Element elementToOverride);


}
