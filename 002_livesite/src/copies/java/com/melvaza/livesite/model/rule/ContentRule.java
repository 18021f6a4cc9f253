/*
 * Adds a branch value to a rule and writes it into the rule's XML as a trailing Branch element.
 * The type stays Rule's content default, so marshalling also emits the Then and Else actions.
 */
package com.melvaza.livesite.model.rule;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class ContentRule extends Rule {

   private static final long serialVersionUID = 1L;

   private String mBranch;

   public ContentRule() {

   }

   public ContentRule(String id, String name, String description, List siteIds, String branch) {
      super();
      setId(id);
      setName(name);
      setDescription(description);
      mBranch = branch;
   }

   public ContentRule(String id, String name, String description, String branch) {
      super();
      setId(id);
      setName(name);
      setDescription(description);
      mBranch = branch;
   }

   public ContentRule(String id) {
      setId(id);
   }

   public String getBranch() {
      return mBranch;
   }

   public void setBranch(String branch) {
      mBranch = branch;
   }

   public String toString() {
      return new ToStringBuilder(this).appendSuper(super.toString()).append("mBranch", mBranch).toString();
   }

   /************** Marshalling **************/
   public Element toElement() {
      // Rule.toElement() calls toElement(ELEMENT) on this object, so this call reaches the
      // override below and the Branch element is still added.
      return super.toElement();
   }

   public Element toElement(String elementName) {
      Element ircr = super.toElement(elementName);
      // A null branch is written as an empty Branch element rather than being left out.
      ircr.addElement("Branch").addText(StringUtils.defaultString(mBranch));
      return ircr;
   }
}
