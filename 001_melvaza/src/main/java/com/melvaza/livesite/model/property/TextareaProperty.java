/*
 * Holds a page property whose value is free-form markup text. The property's value is scanned for
 * $URL_PREFIX asset references in src attributes and CSS url(...) calls, and for $PAGE_LINK[...]
 * and $PAGE_PERMALINK[...] page tokens, and turned into the file and page URIs the property
 * depends on. updateReferences rewrites mapped asset paths in the value. The value is taken from
 * getValue() at each step, so a rewrite by one pass is seen by the next.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Element;
import org.dom4j.Node;

public class TextareaProperty extends Property
{
   private static final long serialVersionUID = 1L;
   
   private static final String TOKEN_PAGE_PERMALINK = "$PAGE_PERMALINK";
   
   /**
    * For src="$URL_PREFIX/images/a.png" group 1 is images/a.png; the quote that opens the
    * attribute may be single or double.
    */
   protected static final Pattern URL_PREFIX_SRC_PATTERN = 
      Pattern.compile("src=(?:\"|')\\$URL_PREFIX\\/([^\"']+)");
   /**
    * Quotes around the url(...) argument are optional; for url('$URL_PREFIX/img/b.png') group 1 is
    * img/b.png, because the class stops at a quote or an opening parenthesis.
    */
   protected static final Pattern URL_PREFIX_BG_PATTERN = 
      Pattern.compile("url\\((?:\"|')?\\s*\\$URL_PREFIX\\/([^('\"]+)\\s*(?:\"|')?\\)");
   
   public TextareaProperty(PropertyParentIfc parent, Element element)
   {
      super(parent, element);
   }

   public TextareaProperty(Replicant datum)
   {
      super(datum);
   }
   
   @Override
   public void validate(List errors)
   {
      Node childNode = mElement.selectSingleNode("./*");
      if (null != childNode && childNode.getNodeType() == Node.ELEMENT_NODE)
      {
         errors.add(new PropertyError(
            new String[] {getID()}, "ComponentProperties.Error.Validation.textarea"));
      }
   }

   @Override
   public Set<DependentURI> getDependantURIs(EndUserSite site)
   {
      String value = getValue();
      Set<DependentURI> uris = new HashSet<DependentURI>();
      String uri;
      Matcher m;
      // The cheap contains check guards both regex scans; the scans themselves are only reached
      // when the literal token occurs.
      if (value.contains("$URL_PREFIX"))
      {
         int matchPoint = 0;
         // Each find resumes at the end of the previous match, and matchPoint keeps that end after
         // the loop.
         for (m = URL_PREFIX_SRC_PATTERN.matcher(value); 
            m.find(matchPoint); matchPoint = m.end())
         {
            uri = m.group(1);
            if (uri.endsWith(".page"))
            {
               mLogger.warn("invalid use of page reference " + uri);
            }
            // The key added is the captured path after stripUrlPrefix, not the raw text of the
            // match.
            uri = stripUrlPrefix(uri);
            uris.add(DependentURI.createFileURI(uri));
         }

         // matchPoint is still zero only when no match was found, so this logs when $URL_PREFIX
         // appears but no src attribute around it fits the pattern.
         if (matchPoint == 0)
         {
            mLogger.error("Missed url prefix SRC match\n" + value);
         }
         // Reset so the background scan starts from the start of the value and its own zero check
         // is meaningful.
         matchPoint = 0;
         for (m = URL_PREFIX_BG_PATTERN.matcher(value); 
            m.find(matchPoint); matchPoint = m.end())
         {
            uri = m.group(1);
            if (uri.endsWith(".page"))
            {
               mLogger.warn("invalid use of page reference " + uri);
            }
            uri = stripUrlPrefix(uri);
            uris.add(DependentURI.createFileURI(uri));
         }

         if (matchPoint == 0)
         {
            mLogger.error("Missed url prefix background-image match\n" + value);
         }
      }

      // The check is upper-cased to match the case-insensitive (?si) pattern, which also lets the
      // bracketed page name span lines.
      if (value.toUpperCase(Locale.ROOT).contains("$PAGE_LINK"))
      {
         Pattern pageLink = Pattern.compile("(?si)\\$PAGE_LINK\\[(.*?)\\]");
         int matchPoint = 0;
         for (m = pageLink.matcher(value); m.find(matchPoint); matchPoint = m.end())
         {
            // The bracketed text is resolved with PageLinkProperty's getPagePath, while permalinks
            // below use this class's own getPagePath.
            uris.add(DependentURI.createPageURI(
                  PageLinkProperty.getPagePath(site, m.group(1))));
         }
         if (matchPoint == 0)
         {
            mLogger.error("Missed page link match\n" + value);
         }
      }

      if (value.contains(TOKEN_PAGE_PERMALINK))
      {
         // The token's leading $ is escaped by the "\\" prefix so it is a literal in the regex.
         Pattern pagePermalink = Pattern.compile("(?si)\\" + TOKEN_PAGE_PERMALINK + "\\[(.*?)\\]");
         int matchPoint = 0;
         for (m = pagePermalink.matcher(value); m.find(matchPoint); matchPoint = m.end())
         {
            uris.add(DependentURI.createPageURI(getPagePath(site, m.group(1))));
         }
         if (matchPoint == 0)
         {
            mLogger.error("Missed page permalink match\n" + value);
         }
      }
      
      return uris;
   }

   public String getPagePath(EndUserSite site, String page)
   {
      if (page.startsWith(TOKEN_PAGE_PERMALINK)) {
         new Exception("bad page permalink").printStackTrace();
      }
      // For site demo and page home the result is sites/demo/home.page; a page text starting with
      // the permalink token still produces a path after the stack trace.
      return "sites/" + site.getName() + "/" + page + ".page";
   }

   @Override
   public boolean updateReferences(EndUserSite site, Map<String, String> paths)
   {
      String value = getValue();
      boolean isModified = false;
      
      if (value.contains("$URL_PREFIX"))
      {
         // The src pass runs and may call setValue before the background pass reads getValue(), so
         // the second pass sees the first pass's rewrites; both passes always run.
         boolean isSrcModified = updateReferences(site, paths, URL_PREFIX_SRC_PATTERN);
         boolean isUrlModified = updateReferences(site, paths, URL_PREFIX_BG_PATTERN);
         isModified = isSrcModified || isUrlModified;
      }
      
      return isModified;
   }
      
   /**
    * Rebuilds the value match by match: text between matches is copied, and each matched reference
    * whose captured path is a key in paths is replaced by appendUrlPrefix applied to the new path
    * and the whole match.
    */
   private boolean updateReferences(EndUserSite site, Map<String, String> paths, 
            Pattern matchPattern)
   {
      String value = getValue();
      boolean isModified = false;
      
      StringBuffer buff = new StringBuffer();
      int matchPoint = 0;
      for (Matcher m = matchPattern.matcher(value); m.find(matchPoint);
         matchPoint = m.end())
      {
         buff.append(value.substring(matchPoint, m.start()));
         String uri = m.group(1);
         String wholeMatch = m.group();
         // Keys are looked up with the raw captured path, before any stripUrlPrefix.
         String newPath = paths.get(uri);
         
         if (newPath != null)
         {
            buff.append(appendUrlPrefix(newPath, wholeMatch));
            isModified = true;
         }
         else
         {
            // keep the unmapped reference as it was
            buff.append(wholeMatch);
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("skipping asset " + uri);
            }
         }
      }
      // The trailing text after the last match is added and the value replaced only when at least
      // one reference was mapped; otherwise the value is left untouched.
      if (isModified)
      {
         buff.append(value.substring(matchPoint, value.length()));
         setValue(buff.toString());
      }
      
      return isModified;
   }
   
   protected String resolveEntities(String htmlFragment) 
   {
      // Turns HTML 4 entities back into characters, for example &amp; into &.
      return StringEscapeUtils.unescapeHtml4(htmlFragment); 
   }
}
