/*
 * Records a session's clicked URLs as Click entries in a linked list, oldest first, beside a set
 * of keys split from each URL that tells new URLs from repeats. A new key appends a click. A
 * repeat goes through updateRefererHistory, which may replace the matching entry with one carrying
 * the union of both query strings, and then through refreshCurrentReferrerInHistory, which moves
 * the exact URL to the end as the current referer. Entries are trimmed from the front to the
 * configured maximum. Readers get an unmodifiable live view or copies of the first or last n
 * clicks, and toElement writes the URLs as XML.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.Click;
import com.melvaza.livesite.runtime.UserClickStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.iterators.ReverseListIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implementation of the <code>UserClickStream</code> interface
 *
 */
public class BaseUserClickStream implements UserClickStream
{
   private static final long serialVersionUID = 1L;

   /**
    * Default root element name used by toElement().
    */
   public static final String ELEMENT = "RefererHistory";

   protected final Log mLogger = LogFactory.getLog(getClass());

   /**
    * The last entry is what getCurrentReferer returns; the add, read-n and XML methods touch it
    * under this object's lock.
    */
   protected LinkedList<Click> mRefererHistory = new LinkedList<Click>();

   //Keeping an unmodifiable view of the actual history
   protected List<Click> mUmodifiableRefererHistory = Collections.unmodifiableList( mRefererHistory );

   //Maintaining a Set of referer history for quick lookup/retrieval 
   protected Set<String> refererHistorySet = new HashSet<String>();
   /**
    * -1 means no limit, 0 makes addReferer and addInternalUrl record nothing, and a positive n
    * keeps only the newest n clicks.
    */
   protected int mClickStreamMaxSize = -1;

   /**
    * Set to the URL of each newly added referer; repeats and internal URLs leave it unchanged.
    */
   protected String mExternalReferer = "";

   /**
    * @see UserClickStream#getExternalReferer()
    */
   @Override
   public String getExternalReferer()
   {
      // setExternalReferer accepts null, so null is mapped to an empty string here.
      return (mExternalReferer == null) ? "" : mExternalReferer;
   }

   /**
    * @see UserClickStream#getExternalReferer()
    */
   public void setExternalReferer(String externalReferer)
   {
      mExternalReferer = externalReferer;
   }

   /**
    * @see UserClickStream#getCurrentReferer()
    */
   @Override
   public String getCurrentReferer()
   {
      Click tail = (mRefererHistory.isEmpty()) ? null : mRefererHistory.getLast();
      // An empty history yields "" rather than null.
      return (tail == null) ? "" : tail.getUrl();
   }

   /**
    * @see UserClickStream#getRefererHistory()
    */
   @Override
   public List<Click> getRefererHistory()
   {
      // A live read-only view: it reflects later adds and trims and is read without taking the
      // lock.
      return mUmodifiableRefererHistory;
   }

   /**
    * @see UserClickStream#getLastRefererHistory(String)
    */
   @Override
   public synchronized List<Click> getLastRefererHistory(String n)
   {
      // A non-numeric n throws NumberFormatException; a negative n fails the size check and then
      // makes the ArrayList constructor throw IllegalArgumentException.
      int iN = Integer.parseInt(n);
      if (mRefererHistory.size() <= iN)
      {
         // When n covers the whole history, the live view is returned instead of a copy.
         return mUmodifiableRefererHistory;
      }
      else
      {
         List<Click> l = new ArrayList<Click>(iN);
         int cnt = 0;
         // This walks newest first, inserting each at the front, so the copy is oldest-first:
         // history A,B,C with n "2" gives [B,C].
         ReverseListIterator it = new ReverseListIterator(mRefererHistory);
         while (cnt < iN && it.hasNext())
         {
            cnt++;
            l.add(0, (Click) it.next());
         }

         return Collections.unmodifiableList(l);
      }
   }

   /**
    * @see UserClickStream#getFirstRefererHistory(String)
    */
   @Override
   public synchronized List<Click> getFirstRefererHistory(String n)
   {
      // Same rules as getLastRefererHistory, but taken from the oldest end: history A,B,C with "2"
      // gives [A,B].
      int iN = Integer.parseInt(n);

      if (mRefererHistory.size() <= iN)
      {
         return mUmodifiableRefererHistory;
      }
      else
      {
         List<Click> l = new ArrayList<Click>(iN);
         int cnt = 0;
         Iterator<Click> it = mRefererHistory.iterator();

         while (cnt < iN && it.hasNext())
         {
            l.add(cnt++, it.next());
         }

         return Collections.unmodifiableList(l);
      }
   }

   /**
    * @see UserClickStream#toElement()
    */
   @Override
   public Element toElement()
   {
      return toElement(ELEMENT);
   }

   /**
    * @see UserClickStream#toElement(String)
    */
   @Override
   public Element toElement(String elementName)
   {
      Element refererHistory = DocumentHelper.createElement(elementName);
      refererHistory.addAttribute("Class", getClass().getName());

      // Iterates under the same lock the add methods use, so no click is added or removed during
      // the loop.
      synchronized (this)
      {
         for (Click click : mRefererHistory)
         {
            refererHistory.addElement("RefererUrl").addCDATA(click.getUrl());
         }
      }

      return refererHistory;
   }

   /**
    * @see UserClickStream#addReferer
    */
   public void addReferer(String url)
   {
      // Null or blank URLs are ignored, and so is every call while the max size is 0.
      if ((mClickStreamMaxSize != 0) && (StringUtils.isNotBlank(url)))
      {
         synchronized (this)
         {
            url = url.trim();
            // The lookup key is index 0 of the sorted '?' pieces of the trimmed URL.
            List<String> urlParams = splitParamsToList(url, '?');
            if (!refererHistorySet.contains(urlParams.get(0)))
            {
               if (mLogger.isDebugEnabled())
               {
                  mLogger.debug("addReferer: adding URL to referrer history: " + url);
               }
               // make the new referrer the external one
               setExternalReferer(url);
               // A new referer becomes the tail entry, typed as an external referer.
               mRefererHistory.add(new BaseClick(url, Click.URL_TYPE_EXTERNAL_REFERER));
               refererHistorySet.add(urlParams.get(0));
               // Trimming removes list entries only; their keys stay in refererHistorySet, so a
               // trimmed URL that comes back takes the repeat branch.
               chopToMaxSize();
            }
            else
            {
               // The repeat branch leaves mExternalReferer as it was and does no trimming.
               updateRefererHistory(urlParams, Click.URL_TYPE_EXTERNAL_REFERER);
               refreshCurrentReferrerInHistory(url, Click.URL_TYPE_EXTERNAL_REFERER);
            }
         }
      }
   }

   protected void chopToMaxSize()
   {
      // With -1 the loop never runs; otherwise the oldest clicks are dropped until the list fits,
      // e.g. max 2 with A,B,C leaves B,C.
      while ((mClickStreamMaxSize > -1) && (mRefererHistory.size() > mClickStreamMaxSize))
      {
         mRefererHistory.removeFirst();
      }
   }

   // TODO: Inject the max size
   public void setClickStreamMaxSize(int clickStreamMaxSize)
   {
      mClickStreamMaxSize = clickStreamMaxSize;
   }

   /**
    * @see UserClickStream#addInternalUrl
    */
   public void addInternalUrl(String url)
   {
      if (mClickStreamMaxSize != 0)
      {
         // A null url throws NullPointerException here, and blank URLs are recorded, unlike in
         // addReferer.
         BaseClick click = new BaseClick(url.trim(), Click.URL_TYPE_INTERNAL);

         synchronized (this)
         {
            // The key is built from the untrimmed url, while the stored click holds the trimmed
            // one.
            List<String> urlParams = splitParamsToList(url, '?');
            if (mLogger.isDebugEnabled())
            {
               mLogger.debug("addInternalUrl: adding Internal URL to referrer history: " + url.trim());
            }
            if (!refererHistorySet.contains(urlParams.get(0)))
            {
               refererHistorySet.add(urlParams.get(0));
               mRefererHistory.add(click);
            }
            else
            {
               updateRefererHistory(urlParams, Click.URL_TYPE_INTERNAL);
               refreshCurrentReferrerInHistory(url, Click.URL_TYPE_INTERNAL);

            }
            // Unlike in addReferer, trimming runs after both the new and the repeat branch.
            chopToMaxSize();
         }
      }
   }

   /* to update the referer history if it is already present previously*/
   private void refreshCurrentReferrerInHistory(String url, int referrerType)
   {
      // Looks for the first click whose URL equals url exactly, query string included.
      Click currentRef = null;
      for(Click referrerUrl : mRefererHistory)
      {
         if(referrerUrl.getUrl().equals(url))
         {
            currentRef = referrerUrl;
            break;
         }
      }
      // If nothing matched, currentRef is null and nothing is removed; either way a fresh click of
      // the given type is appended as the newest entry.
      mRefererHistory.remove(currentRef);
      mRefererHistory.addLast(new BaseClick(url, referrerType));
   }

   private List<String> splitParamsToList(String url, Character delimiter)
   {
      List<String> urlParams = new ArrayList<String>();
      // Without the delimiter the whole string is the single piece, e.g. "p" gives ["p"].
      if (url.indexOf(delimiter) >= 0)
      {
         // The delimiter is escaped because split takes a regex, where '?' is a quantifier; split
         // drops trailing empty pieces, so "p?" yields just ["p"].
         urlParams.addAll(Arrays.asList(url.split("\\" + delimiter)));
         // Sorting puts the lexicographically smallest piece first, e.g. "page?a=1" gives
         // ["a=1","page"] and "b=2&a=1" split on '&' gives ["a=1","b=2"].
         Collections.sort(urlParams);
      }
      else
         urlParams.add(url);
      return urlParams;
   }

   private boolean isParamListValid(List<String> urlParams)
   {
      // True when the string split into at least two pieces around the delimiter.
      return (urlParams.size() > 1 && urlParams.get(1) != null);
   }

   /* merges the query parameters of a repeated URL into its existing history entry */
   private void updateRefererHistory(List<String> urlParams, int urlType)
   {
      // Only URLs that were split into two or more pieces are merged; the others reach only
      // refreshCurrentReferrerInHistory.
      if (isParamListValid(urlParams))
  	  {
  		 List<String> paramVals = new ArrayList<String>();
  		 List<String> refVals = new ArrayList<String>();
  		 Set<String> allVals= new HashSet<String>();
  		 String refUrl = "";
  		 boolean isRefPresent = false;
  		 // The parameter pieces are sorted, so "a=1&b=2" and "b=2&a=1" compare equal below.
  		 paramVals = splitParamsToList(urlParams.get(1),'&');
  		 
  		 /* loop to find the existing referer url in our set*/
  		 for (Iterator itr = refererHistorySet.iterator(); itr.hasNext();)
  		 {
  			 if (itr.next() == urlParams.get(0))
  			 {
  				 refUrl = (String) itr.next();
  			 }
  		 }
  		 
  		 /* loop to find the existing parameterized referer url in our linked list -mRefererhistory*/
  		 Click matchedClick = null;
  		 // Scans the whole history; the last click whose URL contains the key is the one kept and
  		 // then removed.
  		 for(Iterator refHistItr= mRefererHistory.iterator(); refHistItr.hasNext(); )
  		 {
  			 Click refClick = (Click) refHistItr.next();
  			 String refUrlTemp = refClick.getUrl();
  			 if (refUrlTemp.contains(urlParams.get(0))) 
			 {
  				isRefPresent = true;
				refUrl = refUrlTemp;
				matchedClick = refClick;
			 }
  		 }
  		 if (isRefPresent)
  		 {
  			 mRefererHistory.remove(matchedClick);
  		 }
  		 // A refUrl without a query string splits into one piece, so no merged entry is added,
  		 // although a matched click was still removed above.
  		 List<String> refParams = splitParamsToList(refUrl, '?');
  		 if (isParamListValid(refParams))
  		 {
  			 refVals = splitParamsToList(refParams.get(1),'&');
  			 
  			 /* compare the parameter values of current and existing referer url*/
  			 if (!refVals.equals(paramVals))
  			 {
  				 BaseClick updClick;
  				 StringBuilder updatedRefUrl= new StringBuilder();
  				 allVals.addAll(paramVals);
  				 allVals.addAll(refVals);
  			 
  				 updatedRefUrl.append(refParams.get(0));
  				 updatedRefUrl.append("?");

  				 // allVals is a HashSet, so the merged parameter order is unspecified and pieces
  				 // shared by both URLs appear once.
  				 for(String ref : allVals)
  				 {
  					 updatedRefUrl.append(ref).append("&");
  				 }
  				 // Drops the trailing '&' the loop leaves; allVals is never empty here because
  				 // paramVals came from a non-empty query piece.
  				 updatedRefUrl.deleteCharAt(updatedRefUrl.length() - 1);
  			 
  				 updClick = new BaseClick(updatedRefUrl.toString(), urlType);
  				 // The merged click is appended at the tail with the caller's type.
  				 mRefererHistory.add(updClick);
  			 }
  		 }
  	 }  
	}

}
