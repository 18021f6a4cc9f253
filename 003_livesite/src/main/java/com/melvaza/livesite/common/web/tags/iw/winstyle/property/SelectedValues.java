package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.web.tags.BaseBeanTag;

import javax.servlet.jsp.JspException;

/**
 * This class is used to specify an array of selected values (ie. the selected
 * options in a multiple select property).  Users of this class must specify
 * a property (ie. getSelectedOptions()) that returns a string[].
 */
public class SelectedValues extends BaseBeanTag
{
   private static final long serialVersionUID = 1L;

   // the name of the bean
   private String mName = "";
   public String getName()
   {
      return mName;
   }
   public void setName(String name)
   {
      mName = name;
   }

   // the bean's property the user wants to change
   private String mProperty = "";
   public String getProperty()
   {
      return mProperty;
   }
   public void setProperty(String property)
   {
      mProperty = property;
   }

   /**
    * Start of tag processing
    *
    * @return SKIP_BODY
    */
   @Override
   public int doStartTag() throws JspException
   {
      // Reads the named bean's property as a String array and hands it to the nearest
      // TypeSelectMultiple ancestor, which need not be the direct parent. Everything happens at
      // start, so the body is skipped.
      String[] selectedValues = getBeanPropertyStringArray(getBean(mName), mProperty);
      ((TypeSelectMultiple)findAncestorWithClass(this, TypeSelectMultiple.class)).setSelectedValues(selectedValues);

      return SKIP_BODY;
   }
}
