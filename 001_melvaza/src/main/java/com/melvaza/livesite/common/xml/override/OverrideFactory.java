package com.melvaza.livesite.common.xml.override;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Class responsible for instantiating the correct {@link OverrideOperation}s.
 *
 */
public class OverrideFactory
{

    /**  */
    public static final String DEFAULT_ATTR_XPATH = "Xpath";

    /**  */
    public static final String DEFAULT_ATTR_TYPE = "Operation";

    /**  */
    protected String mTypeAttribute = DEFAULT_ATTR_TYPE;

    /**  */
    protected String mXpathAttribute = DEFAULT_ATTR_XPATH;

    /**  */
    public OverrideFactory()
    {
        return;
    }

    /**
     * Takes a {@link List} of override {@link Element}s and
     * produces a {@link List} of {@link OverrideOperation}s.
     * @param overrideElements
     * @return A {@link List} of {@link OverrideOperation}s.
     * Will never be {@code null}.
     * @throws IllegalArgumentException if an operation is unknown.
     */
    public List<OverrideOperation> parse(final List<Element> overrideElements)
    {
        // Output order matches input order, which matters because applyAll runs the operations in
        // sequence.
        final List<OverrideOperation> overrides = new ArrayList<OverrideOperation>(overrideElements.size());
        for (final Element overrideElement : overrideElements)
        {
            overrides.add(parse(overrideElement));
        }
        return overrides;
    }

    /**
     * Turns a single override {@link Element} into an {@link OverrideOperation}.
     * @param overrideElement {@link Element} to turn into an {@link OverrideOperation}.
     * Cannot be {@code null}.
     * @return The {@link OverrideOperation}. Will never be {@code null}.
     * @throws IllegalArgumentException if the operation is unknown.
     */
    @SuppressWarnings("unchecked")
    public OverrideOperation parse(final Element overrideElement)
    {
        // Missing attributes give null. create rejects a null type, while a null xpath is passed
        // through.
        final String type = overrideElement.attributeValue(getTypeAttribute());
        final String xpath = overrideElement.attributeValue(getXpathAttribute());
        // dom4j returns the element's live content list. Append and prepend keep a reference to
        // it, so later changes to the override element change what they insert; replace and
        // set-attributes take a copy through findElement.
        final List<Node> contents = overrideElement.content();
        final OverrideOperation operation = create(type, xpath, contents);

        return operation;
    }

    public OverrideOperation create(final String type, final String xpath, final List<Node> contents)
    {
        // Type strings are matched exactly and case-sensitively. Anything else, including null,
        // throws IllegalArgumentException.
        if (OverrideAppendChild.OPERATION_APPEND_CHILD.equals(type))
        {
            return new OverrideAppendChild(xpath, contents);
        }
        else if (OverrideReplace.OPERATION_REPLACE.equals(type))
        {
            return new OverrideReplace(xpath, contents);
        }
        else if (OverrideDelete.OPERATION_DELETE.equals(type))
        {
            return new OverrideDelete(xpath, contents);
        }
        else if (OverrideSetAttributes.OPERATION_SET_ATTRIBUTES.equals(type))
        {
            return new OverrideSetAttributes(xpath, contents);
        }
        else if (OverridePrependChild.OPERATION_PREPEND_CHILD.equals(type))
        {
            return new OverridePrependChild(xpath, contents);
        }
        else
        {
            throw new IllegalArgumentException("Unknown Override type: " + type);
        }
    }

    public String getTypeAttribute()
    {
        return mTypeAttribute;
    }

    /**
     * A changed attribute name only affects later parse calls.
     */
    public void setTypeAttribute(final String typeAttribute)
    {
        mTypeAttribute = typeAttribute;
    }

    public String getXpathAttribute()
    {
        return mXpathAttribute;
    }

    public void setXpathAttribute(final String xpathAttribute)
    {
        mXpathAttribute = xpathAttribute;
    }

}
