/*
 * Holds a page link that is either an internal $PAGE_LINK[page] token or any other string, which
 * is treated as an external address. The token is turned into a site-relative page file path for
 * dependency tracking.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PageLinkProperty extends Property
{
   private static final long serialVersionUID = 1L;

   public static final String TOKEN_PAGE_LINK = "$PAGE_LINK";
   /**
    * Case-insensitive and dot-all; group 1 lazily captures the text inside the first brackets, so
    * "$PAGE_LINK[about/team]" yields "about/team".
    */
   public static final String PAGE_LINK_REGEX = "(?si)\\" + TOKEN_PAGE_LINK + "\\[(.*?)\\]";

   public PageLinkProperty(PropertyParentIfc parent, Element element)
   {
      super(parent, element);
   }

   public PageLinkProperty(Replicant replicant)
   {
      super(replicant);
   }
   
   public boolean getIsInternal()
   {
      // A plain startsWith, so unlike the regex this test is case-sensitive.
      return getValue().startsWith(TOKEN_PAGE_LINK);
   }
   
   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      String value = getValue();
      Set<DependentURI> uris = new HashSet<DependentURI>();
      
      // An empty value adds nothing; otherwise exactly one URI is returned.
      if (!StringUtils.isEmpty(value))
      {
         if (getIsInternal())
         {
            uris.add(DependentURI.createPageURI(getPagePath(site, value.replaceFirst(PAGE_LINK_REGEX, "$1"))));
         }
         else
         {
            uris.add(DependentURI.createExternalURI(value));
         }
         return uris;
      }
      return Collections.EMPTY_SET;      
   }
   
   public boolean setValue(String value)
   {
      String nodeValue = getValue();
      if (!nodeValue.equals(value))
      {
         mElement.clearContent();
         // Replaces all existing content with a single CDATA node holding the new text.
         mElement.addCDATA(value);
         return true;
      }
      return false;
   }

   public void validate(List errors)
   {
      
   }
   
   public String getPathFromValue(EndUserSite site)
   {
      return getPagePath(site, getValue().replaceFirst(PAGE_LINK_REGEX, "$1"));
   }
   
   public static String getPagePath(EndUserSite site, String page)
   {
      if (page.startsWith(PageLinkProperty.TOKEN_PAGE_LINK))
      {
         new Exception("bad pagelink").printStackTrace();
      }
      // For site "main" and page "about/team" this gives "sites/main/about/team.page". A page that
      // still starts with the token prints a stack trace, but a path is returned anyway.
      return "sites/" + site.getName() + "/" + page + ".page";
   }
   
}
