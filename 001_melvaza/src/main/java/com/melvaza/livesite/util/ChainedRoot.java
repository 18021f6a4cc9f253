/*
 * Resolves relative paths against a singly linked chain of content-store roots, each holding its
 * root path and a link to the next root. Lookups start at the head and fall through to later roots
 * when a root has no node, or only a kind-3 node, for the path. Listing merges the children found
 * in every root, and the path helpers convert between root-relative and full vpaths. Link the
 * chain with setNext before calling the chained methods.
 */
package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChainedRoot {

   final protected String mRootPath;
   final protected String mName;
   /**
    * Next root to try; null ends the chain. setNext returns this, so calls can be chained while
    * building it.
    */
   protected ChainedRoot mNext = null;
   final protected Log mLogger = LogFactory.getLog(getClass());
   
   public ChainedRoot(String name, String rootPath) {
      
      mRootPath = rootPath;
      mName = name;
   }
   
   public ChainedRoot setNext(ChainedRoot next) {
      
      mNext = next;
      return this;
   }

   protected void debug(Object ...logMessages) {
      
      if (mLogger.isDebugEnabled())
         mLogger.debug(StringUtils.join(logMessages));
   }
   
   /**
    * Looks only in this root and does not check the node's kind, so it returns whatever the store
    * gives for the path under mRootPath.
    */
   public CSNode load(String relativePath, CSClient client) throws CSException {
      
      String fullPath = fullPath(relativePath);
      debug("load: ", relativePath," + ", mRootPath, " = ", fullPath);  
      CSNode node = client.getRoot().lookupByVPath(new CSVPath(fullPath));
      debug("load: ", relativePath, " -> ", node);
      
      return node;
   }
   
   /**
    * @param relativePath
    * @param client
    * @return null if the node doesnt exist in any of the roots
    * @throws CSException
    */
   public CSNode loadChained(String relativePath, CSClient client) throws CSException {
      
      return loadChained(relativePath, client, 1);
   }

   /**
    * n is how many matching roots to step past. Take a chain A→B→C where A and B both hold the
    * path: with n=1, A's node wins; with n=2, A passes n=1 to B, which returns its own node. Once
    * the tail root is reached, its own result is returned whatever n is left.
    */
   public CSNode loadChained(String relativePath, CSClient client, int n) throws CSException {
      
      CSNode node = load(relativePath, client);
      // nodes of kind 3 are treated as not found
      if (node!=null && node.getKind()==3) {
         
         node=null;
      }
      
      if (mNext!=null) {
         
         if (node == null) {
            
            node = mNext.loadChained(relativePath, client, n);
         }
         else if (n>1){
            
            node = mNext.loadChained(relativePath, client, n-1);
         }
      }
      
      return node;
   }
   
   /**
    * Each path is resolved through the whole chain. A path found in no root adds null to the set,
    * and equal nodes collapse into one entry.
    */
   public Set<CSNode> loadChained(Collection<String> relativePaths, CSClient client) throws CSException {
      
      Set<CSNode> nodes = new HashSet<CSNode>(relativePaths.size());
      for(String relativePath : relativePaths) {
         
         CSNode node = loadChained(relativePath, client);
         nodes.add(node);
      }
      
      return nodes;
   }
   
   /**
    * Recurses to the tail first, then adds this root's matches to the same set, so a path present
    * in several roots appears only once.
    */
   public Set<String> listChildren(String relativePath, NodeFilter filter, CSClient client) throws CSException {
      
      Set<String> relativePaths = null;
      if (mNext!=null) {
         
         relativePaths = mNext.listChildren(relativePath, filter, client);
      }
      else {
         
         relativePaths = new HashSet<String>();
      }
      
      CSNode root = client.getRoot().lookupByVPath(new CSVPath(mRootPath));
      // A root that is missing from the store contributes nothing, but the results from later
      // roots are still returned.
      if (root==null)
         return relativePaths;

      String rootPath = root.getVPath().toString();
      String fullPath = fullPath(relativePath);
      
      //get all children for the full path, and list all that were found.
      CSNode node = client.getRoot().lookupByVPath(new CSVPath(fullPath));
      if (node!=null) {
         
         CSNode[] nodes = filter.findMatchingNodes(node);
         for(int i=0; i<nodes.length; i++) {
            
            String childVpath  = nodes[i].getVPath().toString();
            String childRelativePath = relativePath(childVpath, rootPath);
            relativePaths.add(childRelativePath);
         }
      }
      
      return relativePaths;
   }
   
   
   public boolean contains(String relativePath, CSClient client) throws CSException {
      
      CSNode node = load(relativePath, client);
      return node!=null && node.getKind()!=3;
   }

   /**
    * Returns the first root, going from head to tail, whose contains check passes, or null when
    * none does.
    */
   public ChainedRoot locate(String relativePath, CSClient client) throws CSException {
      
      if (contains(relativePath, client)) {
         
         return this;
      }
      else if (mNext!=null) {
         
         return mNext.locate(relativePath, client);
      }
      
      return null;
   }
   
   public boolean isInside(String fullPath) {
      
      // This is a plain string prefix test, so root "/a/b" also matches "/a/bc".
      return fullPath.startsWith(mRootPath);
   }

   public static String relativePath(String fullPath, String rootPath) {
      
      // Drops the root and the separator after it: "/a/b/c" with root "/a" gives "b/c". fullPath
      // must be longer than rootPath.
      return fullPath.substring(rootPath.length()+1);
   }
   
   public String relativePathChained(String fullPath) {
      
      if (isInside(fullPath)) {
         
         return relativePath(fullPath, mRootPath);
      }
      else if (mNext!=null){
         
         return mNext.relativePathChained(fullPath);
      }
      return null;
   }

   public String fullPath(String relativePath) {
      
      return getRootPath()  + "/" + relativePath;
   }
   
   public String getRootPath() {

      return mRootPath;
   }

   public String getName() {
      return mName;
   }

   public ChainedRoot getNext() {
      
      return mNext;
   }
}
