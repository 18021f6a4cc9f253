package com.melvaza.livesite.common.xml.override;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a typical 'override' operation,
 * in this case it replaces an existing Element with a new one
 * (copied from {@link #mNewContent}).
 *
 */
public class OverrideReplace extends OverrideElement
{
    /**
     * @param xpath location where to apply this Override
     * @param newContent Element to replace an existing one at location (copies) based on {@code xpath}
     */
    public OverrideReplace(final String xpath, final List<Node> newContent)
    {
        // Construction fails, not apply, when newContent is not exactly one Element free of text,
        // CDATA, entity or attribute content.
        super(xpath, findElement(newContent));
    }

    @Override
    protected void performElementOverride(final Element elementToOverride)
    {
        // Index 0 is the single Element kept by findElement, and every match receives it through
        // Dom4jUtils.copyElement.
        Dom4jUtils.copyElement((Element)mNewContent.get(0), elementToOverride);
    }

    /** XML attribute value indicating how to process the contained Nodes */
    public static final String OPERATION_REPLACE = "replace";
}
