/*
 * Holds the shared state and XML mapping for fixed-layout containers: a list of child elements, an
 * explicit and an automatic HTML id, a CSS class, spacing and width. getHtmlId returns the
 * explicit id when one is set and otherwise the automatic one, so subclasses only need to fill
 * mAutoHtmlId. toElement and parse add the html-id and css-class attributes to the superclass
 * mapping. The id and class reflect the XML only after parse has run.
 */
package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.livesite.model.AbstractModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class BaseFixedLayoutContainer extends AbstractModel
{ 
    
    /**
     * generated serial version UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Raw list of children that subclasses append to; toString calls size() on it, so it must not
     * be set to null.
     */
    protected List mElements            = new ArrayList();
    protected String mHtmlId            = "";
    protected String mAutoHtmlId        = "";
    protected String mCssClass          = "";
    /**
     * Spacing and width start as zero sizes; this class neither writes nor reads them in XML.
     */
    protected CssSize mSpacing          = new CssSize("0");
    protected CssWidth mWidth           = new CssWidth("0");
    
    protected static final String ATTR_HTML_ID  = "html-id";
    protected static final String ATTR_CSS_CLASS = "css-class";
    
    protected final Log mLogger = LogFactory.getLog(this.getClass());
    
    public List getElements()
    {
        return mElements;
    }
    public void setElements(List elements)
    {
        mElements = elements;
    }
    public String getHtmlId()
    {
        // defaultIfEmpty treats both null and "" as unset, so an id cleared to "" gives back the
        // automatic id.
        return (String)StringUtils.defaultIfEmpty(mHtmlId, mAutoHtmlId);
    }
    public void setHtmlId(String htmlId)
    {
        mHtmlId = htmlId;
    }

    public String getCssClass()
    {
        return mCssClass;
    }

    public void setCssClass(String styleClass)
    {
        mCssClass = styleClass;
    }

    public CssSize getSpacing()
    {
        return mSpacing;
    }
    public void setSpacing(CssSize spacing)
    {
        mSpacing = spacing;
    }
    
    public CssWidth getWidth()
    {
        return mWidth;
    }
    public void setWidth(CssWidth width)
    {
        mWidth = width;
    }
    
    public Element toElement()
    {
        return super.toElement();
    }
    
    public Element toElement(String elementName)
    {
        Element element = super.toElement(elementName);
        // trimToNull turns blank values into null, and dom4j drops an attribute whose value is
        // null, so empty ids and classes are left out of the XML instead of being written as empty
        // strings.
        element.addAttribute(ATTR_HTML_ID, StringUtils.trimToNull(mHtmlId));
        element.addAttribute(ATTR_CSS_CLASS, StringUtils.trimToNull(mCssClass));
        // Passing null removes any Class attribute the element carries at this point.
        element.addAttribute("Class", null);       
        return element;
    }   
    
    public void parse(Element base)
    {
        super.parse(base);
        // stripToEmpty maps a missing attribute to "", which keeps the fields non-null and lets
        // getHtmlId fall back to the automatic id.
        setHtmlId(StringUtils.stripToEmpty(base.attributeValue(ATTR_HTML_ID)));
        setCssClass(StringUtils.stripToEmpty(base.attributeValue(ATTR_CSS_CLASS)));
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(this.getClass().getName()+"\n");
        buff.append("mHtmlId     ["+mHtmlId+"]\n");
        buff.append("mSpacing    ["+mSpacing+"]\n");
        buff.append("mStyleClass ["+mCssClass+"]\n");
        buff.append("# mElements ["+mElements.size()+"]\n");
        return buff.toString();
    }
}
