/*
 * Form bean that adds a root vpath and a page vpath to the vpath state inherited from
 * BaseVpathForm.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseVpathForm;

import javax.servlet.http.HttpServletRequest;

/**
 * Template hierarchy Form.
 */
public class TemplateHierarchyForm extends BaseVpathForm {

   /** Default UID */
   private static final long serialVersionUID = 1L;

   /** root vpath */
   private String mRootVpath;
   
   /** page vpath */
   private String mPageVpath;
   
   public String getPageVpath() {
      return mPageVpath;
   }
   public void setPageVpath(String vpath) {
      mPageVpath = vpath;
   }

   public String getRootVpath() {
      return mRootVpath;
   }

   public void setRootVpath(String vpath) {
      mRootVpath = vpath;
   }
   
   @Override
   public void reset(HttpServletRequest request) {
      // The base reset runs first; only the root vpath is cleared after it, so the page vpath
      // keeps its value across a reset.
      super.reset(request);
      mRootVpath = null;
   }

   @Override
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append(super.toString());
      // Only the root vpath is appended to the base description.
      buff.append("mRootVpath[" + mRootVpath + "]\n");
      return buff.toString();
   }
   
}
