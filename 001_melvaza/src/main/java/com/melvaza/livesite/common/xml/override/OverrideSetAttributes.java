package com.melvaza.livesite.common.xml.override;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a typical 'override' operation,
 * in this case it adds (or overwrites) all the Attributes of an existing Element with the
 * matching qualified names of the new Element contained in {@link #mNewContent}.
 *
 */
public class OverrideSetAttributes extends OverrideElement
{
    /**
     * @param xpath location where to apply this Override
     * @param newContent Element to use as the source of new Attribute values
     */
    public OverrideSetAttributes(final String xpath, final List<Node> newContent)
    {
        super(xpath, findElement(newContent));
    }

    @Override
    protected void performElementOverride(final Element elementToOverride)
    {
        final Element e = (Element) mNewContent.get(0);
        // Only the template's attributes are added or overwritten, by qualified name. Target
        // attributes the template lacks are kept, and children are untouched.
        for (final Attribute attribute : e.attributes())
        {
            elementToOverride.addAttribute(attribute.getQName(), attribute.getValue());
        }
    }

    /** XML attribute value indicating how to process the contained Nodes */
    public static final String OPERATION_SET_ATTRIBUTES = "set-attributes";
}
