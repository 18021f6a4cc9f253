package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a base class for implementing a tree-walker.  Subclasses are
 * responsible for implementing the {@link #matches(CSNode)} method.
 * <p/>
 * Overriding {@link #shouldRecurse(CSNode)} or {@link #getChildren(CSNode)}
 * can provide customization to the filtering.  If the filter needs to be
 * configured or parameterized, use a custom subclass.
 */
@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized"})
public abstract class NodeFilter
{
   /**
    * Matches all elements.
    */
   public static class NoopFilter extends NodeFilter
   {
      /**
       * With matchFirst this returns just the first input node.
       */
      public boolean matches(CSNode node) throws CSException
      {
         return true;
      }
   }

   /**
    * Filter that matches all nodes.
    */
   public static final NodeFilter NOOP_FILTER = new NoopFilter();

   public NodeFilter()
   {
   }

   /**
    * Returns <code>true</code> if the node matches; <code>false</code>
    * otherwise.
    *
    * @param node CSNode
    * @return boolean
    * @throws CSException on node failure
    */
   public abstract boolean matches(CSNode node) throws CSException;

   /**
    * Filters the array of {@link CSNode node} objects using
    * {@link #matches(CSNode) matches}.
    *
    * @param nodes array of CSNode
    * @param recurse true to recurse sub-branches.
    * @return the filtered {@link CSNode} elements.
    * @throws CSException on a recurse failure
    */
   public CSNode[] filter(CSNode[] nodes, boolean recurse)
                           throws CSException
   {
      // Collects every match rather than stopping at the first.
      return filter(nodes, recurse, false);                     
   }

   /**
    * Filters the array of {@link CSNode node} objects using
    * {@link #matches(CSNode) matches}.
    *
    * @param nodes array of CSNode nodes to be filtered
    * @param recurse True to recurse sub-branches.
    * @param matchFirst Set to <code>true</code> to return at the first match;
    * @return the filtered {@link CSNode} elements.
    * @throws CSException on filter exception
    * @see #filter(CSNode[],boolean)
    */
   public CSNode[] filter(CSNode[] nodes, boolean recurse,
                          boolean matchFirst) throws CSException
   {
      // The capacity is only a sizing hint; with recursion the result can hold more nodes than the
      // input, or none.
      List results = new ArrayList(nodes.length);        // minimum should be the node size
      filter(nodes, recurse, matchFirst, results);
      // Returns an empty array when nothing matches or the input is empty.
      return (CSNode[])results.toArray(new CSNode[results.size()]);
   }

   /**
    * Returns all the nodes that match under the node.
    * 
    * @param node CSNode node to search
    * @return array of matching CSNode containers
    * @throws CSException on CS failure
    */
   public CSNode[] findMatchingNodes(CSNode node) throws CSException
   {
      // The root node itself is tested as well as everything under it.
      return filter(new CSNode[] { node }, true, false);
   }


   /**
    * Implements the filter recursive descent with result based termination.
    *
    * @param nodes array of CSNode nodes to filter
    * @param recurse set to <code>true</code> to recurse sub-branches
    * @param matchFirst set to <code>true</code> to return at the first match;
    *        otherwise, <code>false</code> to return all matches
    * @param accumulator accumulates the results, in the order of the
    *        iteration of the <code>nodes</code> array.
    * @return <code>true</code> if all of the elements should still be
    *          searched.  <code>false</code> if no further processing is needed.
    * @throws CSException on filter failure
    */
   protected boolean filter(
         final CSNode[] nodes, final boolean recurse,
         final boolean matchFirst, final List accumulator)
         throws CSException
   {
      boolean searching = true;            // set to false if first match
      // The loop ends once searching turns false, so with matchFirst the accumulator gains at most
      // one node.
      for (int i = 0; searching && i < nodes.length; ++i)
      {
         CSNode node = nodes[i];
         // Each node is tested before its children, giving a depth-first, pre-order result where a
         // parent precedes its descendants.
         if (matches(node))
         {
            accumulator.add(node);
            if (matchFirst)
            {
               searching = false;
            }
         }

         // decide recursion
         if (searching &&
             recurse && node.isReadable() && shouldRecurse(node))
         {
            // determine the children objects
            CSNode[] children = getChildren(node);
            // The child call's result feeds back into this loop, so a first match deep in the tree
            // also stops every enclosing level.
            searching = filter(children, recurse, matchFirst, accumulator);
         }
      }

      // True means no first-match stop happened, and callers up the recursion keep searching.
      return searching;
   }

   /**
    * Predicate method that vetoes the searching under this node.  The default
    * behavior searches under all nodes.  A sub class can override this
    * method to look only at significant sub-nodes.
    *
    * @return <code>true</code> to enable recursive searching.  <code>true</code>
    *   will check the child nodes based on the rules of this class and the
    *   refining method {@link #getChildren(CSNode)} and
    *   {@link #shouldRecurse(CSNode)}.
    */
   protected boolean shouldRecurse(CSNode node)
   {
      return true;
   }

   /**
    * Returns the children of a node.  Most subclasses can rely on this
    * implementation.
    *
    * @param node parent node
    * @return array of child CSNode containers
    * @throws CSException on CS failure
    */
   protected CSNode[] getChildren(CSNode node) throws CSException
   {
      // Only reached for nodes that passed isReadable and shouldRecurse in the recursive filter.
      return node.getChildren();
   }

    /**
     * Wraps another filter, delegating matching and child lookup to it.
     */
    public static class FilterWrapper extends NodeFilter {
        
        protected final NodeFilter mFilter;
        
        public FilterWrapper(NodeFilter filter) {
            mFilter = filter;
            // The assert only runs with assertions enabled; otherwise a null filter surfaces as a
            // NullPointerException on first use.
            assert mFilter != null : "mFilter must not be null";
        }
        
        public boolean matches(CSNode node) throws CSException {
            return mFilter.matches(node);
        }

        /**
         * Only matches and getChildren are delegated; shouldRecurse keeps this class's default
         * unless a subclass overrides it.
         */
        protected CSNode[] getChildren(CSNode node) throws CSException {
            return mFilter.getChildren(node);
        }
    }
}
