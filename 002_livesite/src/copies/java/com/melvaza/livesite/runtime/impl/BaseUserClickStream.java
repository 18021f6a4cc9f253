package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.runtime.Click;
import com.melvaza.livesite.runtime.UserClickStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.iterators.ReverseListIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base implementation of <code>UserClickStream</code>.  Keeps track of the user's referring URL and click stream
 * history.
 *
 */
public class BaseUserClickStream implements UserClickStream {
      
   private static final long serialVersionUID = 1L;
   
   /** Element name that contains nested referer history */
   public static final String ELEMENT = "RefererHistory";
   protected final Log mLogger = LogFactory.getLog(getClass());
   
   /** List of <code>Click</code> objects, representing user's referer history, including 
    * internal LiveSite URLs. */
   protected LinkedList<Click> mRefererHistory = new LinkedList<Click>();
   
   /** Unmodifiable <code>List</code> view of the <code>mRefererHistory</code> referer history */
   protected List<Click> mUmodifiableRefererHistory = Collections.unmodifiableList(mRefererHistory);
   
   /** Maximum size for referer history, when using a <code>LinkedList</code>.  Initially set to -1, or the max size
    * of a <code>LinkedList</code>.  If set to -1, length of list is unlimited.  If set to zero, no referers or URLs
    * will be added to click stream. */
   protected int mClickStreamMaxSize = -1;
   
   
   /** Keeps track of the external referer URL. */
   protected String mExternalReferer = "";
   
   
   /**
    * Get the external user referer URL, who referred the user to the LiveSite site.
    */
   public String getExternalReferer() {
      // A null stored by setExternalReferer reads back as an empty string.
      return mExternalReferer == null ? "" : mExternalReferer;
   }

   
   /**
    * Set the external user referer URL.
    * @param pExternalReferer String external referer URL
    */
   public void setExternalReferer(String pExternalReferer) {
      mExternalReferer = pExternalReferer;
   }

   
   /**
    * Gets the current referer for the user.  If the history is empty, the referer
    * will be an empty string.  The referer could be another LiveSite URL or an external URL.
    */
   public String getCurrentReferer() {
      Click tail = mRefererHistory.isEmpty() ? null : mRefererHistory.getLast();
      return tail == null ? "" : tail.getUrl(); 
   }


   /**
    * Get the referer history, including external referers and LiveSite internal referers (LiveSite site to LiveSite site).
    */
   public List<Click> getRefererHistory() {
      // Read-only view that reflects later additions. It is not a snapshot.
      return mUmodifiableRefererHistory;
   }

   
   /**
    * Get the last N-number of referer clicks.  Note, it is possible that the click will be in an external URL.
    * @param pN String representing the number of referers to get.  If the total number of referers is less than
    * this value, the full list is returned.  If the N-value is zero, an empty list will be returned.
    * @return <code>List</code> containing <code>Click</code> objects representing last N-number of clicks.  If 
    * N > number of referers, then full list of referers is returned. 
    */
   public synchronized List<Click> getLastRefererHistory(String pN) {
      // A non-numeric N throws NumberFormatException. A negative N throws IllegalArgumentException
      // from the ArrayList constructor.
      int iN = Integer.parseInt(pN);
      
      // When N covers the whole history, the live view is returned in oldest-first order.
      if (mRefererHistory.size() <= iN) {
         return mUmodifiableRefererHistory;
      }
      
      List<Click> l = new ArrayList<Click>(iN);    
      int cnt = 0;
            
      // Walks from the newest click, inserting each at the front, so the copy is oldest-first.
      // Example: history A,B,C with N=2 gives [B,C].
      for (ReverseListIterator it = new ReverseListIterator(mRefererHistory); (cnt < iN) && it.hasNext(); cnt++) {
         l.add(0, (Click)it.next());
      }
      
      return Collections.unmodifiableList(l);
   }


   /**
    * Get the first N-number of referer clicks.  Note, it is possible that the click will be in an external URL.
    * @param pN String representing the number of referers to get.  If the total number of referers is less than
    * this value, the full list is returned
    * @return List containing Click objects
    */
   public synchronized List<Click> getFirstRefererHistory(String pN) {
      // Same parsing rules as getLastRefererHistory.
      int iN = Integer.parseInt(pN);
      
      if (mRefererHistory.size() <= iN) {
         return mUmodifiableRefererHistory;
      }
      
      List<Click> l = new ArrayList<Click>(iN);    
      int cnt = 0;
      
      // Walks from the oldest click. Example: history A,B,C with N=2 gives [A,B].
      for(Iterator<Click> it = mRefererHistory.iterator(); (cnt < iN) &&  it.hasNext(); cnt++) {
         l.add(cnt, (Click)it.next());
      }
      
      return Collections.unmodifiableList(l);
   }
   
   
   /**
    * Serialize this object to Dom4j XML Element
    */
   public Element toElement()
   {
      return toElement(ELEMENT);
   }
   
   
   /**
    * Serialize this object to Dom4j XML Element
    */
   public Element toElement(String pElement)
   {
      Element refererHistory = DocumentHelper.createElement(pElement);            
      refererHistory.addAttribute( "Class", getClass().getName());
      synchronized (this) {
      for (Iterator <Click> i = mRefererHistory.iterator(); i.hasNext();)
      {
         Click click = (Click)i.next();    
         // Only URLs are written, not the click type, so internal and external clicks look the
         // same in the XML.
         refererHistory.addElement("RefererUrl").addCDATA( click.getUrl() );
      }
      }
      return refererHistory;
   }
   
   
   /**
    * Adds a referer URL to click stream.
    * 
    * Only adds url if value is not blank or current referer URL.  Trims URL before adding.
    */
   public void addReferer(String pReferer) {
      // A max size of zero turns tracking off entirely. It is checked before trimming or locking.
      if (mClickStreamMaxSize == 0) {
         return;
      }
      
      if (StringUtils.isNotBlank(pReferer)) {
      
         synchronized (this) {
            // Trimmed before the duplicate check, so " x " and "x" count as the same URL.
            pReferer = pReferer.trim();
            Click tail = mRefererHistory.isEmpty() ? null : mRefererHistory.getLast();
            
            // Only a repeat of the newest click is skipped. An earlier occurrence is added again.
            if ((tail == null) || (tail.getUrl().equals(pReferer) == false)) {
               if (mLogger.isDebugEnabled()) {
                  mLogger.debug("addReferer: adding URL to referrer history: " + pReferer);               
               }
               
               // Every accepted referer also replaces the external referer and is typed as
               // external.
               setExternalReferer(pReferer);
               mRefererHistory.add(new BaseClick(pReferer, Click.TYPE_EXTERNAL_REFERER));
               
               chopToMaxSize();
            }
         }
      }
   }
   
   
   /**
    * Chops the <code>LinkedList</code> to desired size (<code>mClickStreamMaxSize</code>).  
    */
   protected void chopToMaxSize() {
      // Removes oldest clicks until the history fits the limit.
      // Example: with limit 3, the fourth add drops the first click.
      while ((mClickStreamMaxSize > -1) && (mRefererHistory.size() > mClickStreamMaxSize)) {
         mRefererHistory.removeFirst();
      }
   }
   
   
   /**
    * Sets the maximum size of click stream <code>LinkedList</code>.  If greater than -1, the click stream will
    * automatically be shortened when new clicks are added that exceed max size.
    *  
    * @param pClickStreamMaxSize <code>int</code> with max size 
    */
   public void setClickStreamMaxSize(int pClickStreamMaxSize) {
      // No validation. Any negative value means unlimited, because the check is "> -1".
      mClickStreamMaxSize = pClickStreamMaxSize;
   }
   
   
   /**
    * Adds a click representing one of the internal LiveSite server URLs.
    */
   public void addInternalUrl(String pUrl) {
      if (mClickStreamMaxSize == 0) {
         return;
      }
      
      // A null URL throws NullPointerException here. Unlike addReferer, blank URLs and repeats of
      // the newest click are still added.
      Click click = new BaseClick(pUrl.trim(), Click.TYPE_INTERNAL);
      
      // Locks on this, the same as addReferer, so the add and the chop happen together.
      synchronized (this) {
         mRefererHistory.add(click);   
         chopToMaxSize();
      }
      
   }
   
   
}
