/*
 * Models one named area of a fixed-layout canvas that holds containers; each area is tied to its
 * canvas and given an automatic HTML id when it is built. toElement writes an Area element on top
 * of the superclass output, with spacing, width, component CSS class and a Name child, and parse
 * reads the same shape back. During parse the explicit id is offered to the canvas through
 * saveHtmlId, and if the canvas refuses it the id is blanked so that getHtmlId falls back to the
 * automatic one.
 */
package com.melvaza.livesite.model.fixedlayout;

import com.melvaza.livesite.model.ContainerIfc;
import com.melvaza.livesite.model.NamedModel;

import java.util.Iterator;

import org.dom4j.Element;

public class FixedLayoutArea extends BaseRowRegion implements NamedModel
{    
  /**
     * generated serial version UID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Must be non-null before parse, which calls saveHtmlId on it.
     */
    protected FixedLayoutCanvas mCanvas = null;
  protected String mName = "";
  protected String mComponentCssClass = "";
  
    protected static final String ELEMENT_AREA  = "Area";
    protected static final String ATTR_WIDTH    = "width";
    protected static final String ATTR_SPACING  = "component-spacing";
    public static final String ATTR_COMPONENT_CSS_CLASS = "component-css-class";

  public FixedLayoutArea(FixedLayoutCanvas canvas, String autoHtmlId)
  {
      mCanvas = canvas;
      mAutoHtmlId = autoHtmlId;
  }
  
  public String getName()
  {
    return mName;
  }
  public void setName(String name)
  {
    mName = name;
  }
  
  public String getComponentCssClass()
  {
      return mComponentCssClass;
  }

  public void setComponentCssClass(String componentCssClass)
  {
      mComponentCssClass = componentCssClass;
  }

  public void add(ContainerIfc container)
  {
    // Appends in call order with no duplicate check; toString(true) lists the children in this
    // order.
    mElements.add(container);
  }

    public Element toElement()
    {
        return toElement(ELEMENT_AREA);
    }

    public Element toElement(String elementName)
    {
        Element area = super.toElement(elementName);
        
        // Zero spacing becomes a null value, which dom4j skips, so only non-zero spacing is
        // written.
        area.addAttribute(ATTR_SPACING, !mSpacing.isZero() ? mSpacing.toString() : null);
        // Width is written in every case, as 'liquid' or as a size such as '400px'.
        area.addAttribute(ATTR_WIDTH, String.valueOf(mWidth));
        // After parsing a file without this attribute the field is null, and no attribute is
        // written here.
        area.addAttribute(ATTR_COMPONENT_CSS_CLASS, mComponentCssClass);
        area.addElement("Name").setText(mName);
        
        return area;
    }

    public void parse(Element area)
    {
        super.parse(area);
        // Runs after super.parse has filled mHtmlId; a refused id is cleared, and getHtmlId then
        // returns the automatic id.
        if (!mCanvas.saveHtmlId(mHtmlId))
        {
            mHtmlId = "";
        }
        
        // Missing attributes default to "0" and give zero sizes; a malformed value makes the
        // CssSize constructor throw IllegalArgumentException.
        setSpacing(new CssSize(area.attributeValue(ATTR_SPACING, "0")));
        setWidth(new CssWidth(area.attributeValue(ATTR_WIDTH, "0")));
        // Requires a Name child; without one, element() returns null and this line throws
        // NullPointerException.
        setName(area.element("Name").getText());
        setComponentCssClass(area.attributeValue(ATTR_COMPONENT_CSS_CLASS));
    }


    public String toString()
  {
    return toString(false);
  }
  
  public String toString(boolean printChildren){
    StringBuffer buff = new StringBuffer();
    Iterator iter = null;
    buff.append("mName ["+mName+"]\n");
    buff.append(super.toString());
    buff.append("mWidth ["+mWidth+"]\n");
    if(printChildren && mElements.size()>0){
      buff.append("\nContainers in this area:\n");
      iter = mElements.iterator();
      while(iter.hasNext()){
        ContainerIfc container = (ContainerIfc)iter.next();
        buff.append("Container ID ["+container.getID()+"]\n");
      }
      buff.append("\n");
    }       
    return buff.toString();
  }
}
