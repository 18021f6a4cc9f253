/*
 * Builds a one-level listing of a content-store folder for a tree picker. getNodes resolves the
 * folder under the subclass's root path: the root itself, or the sub-folder named by the context's
 * parent value. It then turns each child into a ProviderNode: sub-folders become non-selectable,
 * non-leaf nodes whose id is their path relative to the root, and files with the subclass's
 * extension become selectable leaves labelled and valued by the subclass hooks. Any failure is
 * logged and yields an empty list rather than an exception.
 */
package com.melvaza.livesite.rules.ui.provider.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.rules.ui.provider.HierarchyProvider;
import com.melvaza.livesite.rules.ui.provider.ProviderContext;
import com.melvaza.livesite.rules.ui.provider.ProviderNode;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseFileProvider implements HierarchyProvider  {

  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Folder under which all listing happens; both the top-level lookup and parent-relative lookups
   * are built from it.
   */
  public abstract CSVPath getRootPath (ProviderContext context);

  /**
   * Compared with equals against each file's CSVPath extension, so it must have the same form and
   * case that getExtension returns.
   */
  public abstract String getFileSuffix (ProviderContext context);

  public abstract String getFileValue (ProviderContext context, CSVPath vpath);

  public abstract String getFileLabel (ProviderContext context, CSVPath vpath);

  
  
  public ProviderResult getNodes (ProviderContext context) {
    List<ProviderNode> l = getFileNodes (context);
    ProviderResult pr = new ProviderResultImpl();
    pr.setNodes(l);
    return pr;
  }

  private List<ProviderNode> getFileNodes (ProviderContext context) {
    try {
      String parent = context.getParentValue();
      CSClient client = context.getClient();
      CSDir pDir = null;
      CSVPath rootPath = getRootPath(context);
      // A null or empty parent lists the root itself; otherwise the parent is appended to the root
      // path.
      if (parent == null || parent.length() == 0) {
      // get root of area
        pDir = (CSDir)client.getRoot().lookupByVPath(rootPath);
      } else {
      // get parent
        if (hasParentSegment(parent)) {
          // Rejecting any ".." segment keeps the looked-up folder under the root; the exception
          // lands in the catch below, so the caller gets an empty list.
          throw new IllegalArgumentException("invalid parent " + parent);
        }
        pDir = (CSDir)client.getRoot().lookupByVPath(rootPath.concat(parent));        
      }

      CSNode[] children = pDir.getChildren();
      List<ProviderNode> l = new ArrayList<ProviderNode>(children.length);
      for( int i = 0; i < children.length; i++ ) {
        ProviderNode pn = new ProviderNodeImpl();
        CSNode n = children[i]; 
              
        // kind 2: directory, kind 1: file
        if( n.getKind() == 2 ) {
          pn.setText(n.getVPath().getName());
          pn.setSelectable(false);
          pn.setIconCls("folder");
          // The id is the path relative to root, the same shape a later parent value must have:
          // root "/a/r" and child "/a/r/x/y" give "x/y".
          pn.setId(getSubPath(rootPath, n.getVPath()));
        } else if( n.getKind() == 1 &&
                   n.getVPath().getExtension().equals(getFileSuffix(context))) {
          pn.setText(getFileLabel(context, n.getVPath()));
          pn.setSelectable(true);
          pn.setLeaf(true);
          pn.setId(getFileValue(context, n.getVPath()));
          
        } else {
          // Children of any other kind, and files with another extension, are dropped.
          continue;
        }
        l.add(pn);
      }
      return l;

    } catch (Exception e) {
      mLogger.error("Failed to get nodes", e);
    }
    // Collections.emptyList is immutable, so callers must not add to the returned list.
    List<ProviderNode> l = Collections.emptyList();
    return l;
  }

  private static boolean hasParentSegment(String path) {
    for (String segment : path.split("[/\\\\]")) {
      if (segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

  private String getSubPath(CSVPath root, CSVPath path) {
    
    String rootStr = root.toString(); 
    String pathStr = path.toString();
    // Skips the root string plus one separator character, so path must start with root followed by
    // a separator: root "/a/b" (length 4) and "/a/b/c/d" give substring(5), "c/d".
    return pathStr.substring(rootStr.length()+1);
  }
  
}
