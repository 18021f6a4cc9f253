/*
 * Gathers the LinkStatus results for one page, identified by a name and a vpath. Links are
 * appended in the order they are checked. Beans sort by page name, and toString prints one
 * bracketed line per link.
 */
package com.melvaza.livesite.business.linkvalidation;

import com.melvaza.livesite.model.LinkStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Struct to be used to store the results
 * of a page to validate its anchor tags.
 */

public class PageLinkValidationBean implements Comparable 
{
   private String mName;
   private String mVpath;
   private List<LinkStatus> mList = new ArrayList<LinkStatus>();
   
   public void setName(String name)
   {
      mName = name;
   }
   
   public String getName()
   {
      return mName;
   }
   
   public void setVpath(String vpath)
   {
      mVpath = vpath;
   }
   
   public String getVpath()
   {
      return mVpath;
   }
   
   public void addLink(LinkStatus link)
   {
      mList.add(link);
   }
   
   /**
    * Returns the live list as a raw List, so changes made by the caller change this bean's
    * results.
    */
   public List getList()
   {
      return mList;
   }
   
   public int getLength()
   {
      return mList.size();
   }

   public int compareTo(Object o) 
   {
      PageLinkValidationBean that = (PageLinkValidationBean) o;
      // Compares names case-sensitively; a bean whose name is still null throws
      // NullPointerException, and a non-bean argument throws ClassCastException.
      return this.getName().compareTo(that.getName());
   }

   public String toString()
   {
   	StringBuffer buff = new StringBuffer();
   	buff.append("[" + this.getClass().getName() + "]\n");
   	buff.append("mName[" +mName+"]\n");
   	buff.append("mVpath[" +mVpath+"]\n");
   	buff.append("length["+mList.size()+"]\n");
   	// Each link is printed through its own toString on a separate line, after the name, vpath and
   	// count.
   	for (int cnt=0 ; cnt < mList.size(); cnt++)
   	{
   		buff.append("[" + mList.get(cnt)+"]\n");
   	}
   	return buff.toString();
   }
}
