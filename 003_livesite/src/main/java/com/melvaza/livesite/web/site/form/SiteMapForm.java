/*
 * Holds the input for site map node operations: the site map path, a single node id or several for
 * cut and copy, a target node with a position relative to it, an autoloader flag and a SiteMapNode
 * with node details. Fields are protected so subclasses can reach them directly, and every setter
 * stores its value without checks. toString and debug render the state as text, with debug
 * spelling out the position as a constant name.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.nodetree.NodeTreeOperation;
import com.melvaza.livesite.model.sitemap.SiteMapNode;

import java.util.Arrays;

/**
 * Base class for Site Map Create and Edit forms.
 */
public class SiteMapForm extends BaseForm {

   private static final long serialVersionUID = 1L;
   /**
    * mVpath, mNodeId and mTargetNodeId start as null, unlike the array and node fields, so code
    * that reads them should allow for null.
    */
   protected String          mVpath;
   protected String          mNodeId;
   protected boolean         mIsAutoLoader = false;
   /**
    * Starts as an empty array; toString and debug pass it to Arrays.asList, which needs a non-null
    * array, so setNodeIds should not be given null.
    */
   protected String[]        mNodeIds      = new String[ 0 ];
   protected String          mTargetNodeId;
   // 0 = before, 1 = after, 2 = inside the target node
   protected int             mPosition     = NodeTreeOperation.POSITION_INSIDE;
   protected SiteMapNode     mNodeDetails  = new SiteMapNode();

   /**
    * @return nodeId
    */
   public String getNodeId() {
      return mNodeId;
   }

   /**
    * @param nodeId
    */
   public void setNodeId( String nodeId ) {
      mNodeId = nodeId;
   }

   /**
    * @return vpath
    */
   public String getVpath() {
      return mVpath;
   }

   /**
    * @param vpath
    */
   public void setVpath( String vpath ) {
      mVpath = vpath;
   }

   /**
    * @return targetNodeId
    */
   public String getTargetNodeId() {
      return mTargetNodeId;
   }

   /**
    * @param targetNodeId
    */
   public void setTargetNodeId( String targetNodeId ) {
      mTargetNodeId = targetNodeId;
   }
   
   /**
    * @return int (0, 1, 2)
    */
   public int getPosition() {
      return mPosition;
   }

   /**
    * @param relationToTarget
    */
   public void setPosition( int relationToTarget ) {
      // Any int is stored as given; values outside the three NodeTreeOperation positions are only
      // flagged, and only by debug.
      mPosition = relationToTarget;
   }

   /**
    * @return nodeDetails
    */
   public SiteMapNode getNodeDetails() {
      return mNodeDetails;
   }

   /**
    * @param nodeDetails
    */
   public void setNodeDetails( SiteMapNode nodeDetails ) {
      mNodeDetails = nodeDetails;
   }
   
   /**
    * Current ids that will be manipulated (used by cut/copy).
    * 
    * @return mNodeIds
    */
   public String[] getNodeIds() {
     return mNodeIds;
   }

   /**
    * Set the current ids that will be manipulated.
    */
   public void setNodeIds( String[] nodeIds ) {
     mNodeIds = nodeIds;
   }
   
   /**
    * @return the IsAutoLoader
    */
   public boolean getIsAutoLoader() {
      return mIsAutoLoader;
   }




   /**
    * @param IsAutoLoader the IsAutoLoader to set
    */
   public void setIsAutoLoader( boolean IsAutoLoader ) {
      mIsAutoLoader = IsAutoLoader;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString() {
      // One field per line, each ending in \n; mIsAutoLoader is printed only by debug.
      StringBuffer buff = new StringBuffer();
      buff.append( super.toString() );
      buff.append( "mVpath [" + mVpath + "]\n" );
      buff.append( "mNodeId [" + mNodeId + "]\n" );
      buff.append( "mNodeIds [" + Arrays.asList( mNodeIds ) + "]\n" );
      buff.append( "mTargetNodeId [" + mTargetNodeId + "]\n" );
      buff.append( "mPosition [" + mPosition + "]\n" );
      buff.append( "mNodeDetails [" + mNodeDetails + "]\n" );
      return buff.toString();

   }
   
   public String debug() {
     StringBuffer buff = new StringBuffer();
     buff.append( "SiteMapForm:" );
     // Unlike toString, debug ends lines with \r\n and pads each label so the values line up.
     buff.append( "\r\n[" );
     buff.append( "\r\n    vpath:      " ).append( getVpath() );
     buff.append( "\r\n    method:     " ).append( getMethod() );
     buff.append( "\r\n    node:       " ).append( getNodeId() );
     buff.append( "\r\n    target:     " ).append( getTargetNodeId() );
     buff.append( "\r\n    autoloader: " ).append( getIsAutoLoader() );
     buff.append( "\r\n    position:   ");
       // Switch labels must be compile-time constants, so the three NodeTreeOperation positions
       // are constant ints with distinct values. A position of 7 matches none of them and prints
       // "7 (invalid)".
       switch( getPosition() ) {
         case NodeTreeOperation.POSITION_BEFORE : {
           buff.append( "POSITION_BEFORE" );
           break;
         }
         case NodeTreeOperation.POSITION_AFTER : {
           buff.append( "POSITION_AFTER" );
           break;
         }
         case NodeTreeOperation.POSITION_INSIDE : {
           buff.append( "POSITION_INSIDE" );
           break;
         }
         default : {
           buff.append( getPosition() ).append( " (invalid)" );
         }
       }
     // The same non-null array requirement as in toString applies here.
     buff.append( "\r\n    nodes:      " ).append( Arrays.asList( getNodeIds() ) );
     buff.append( "\r\n]" );
     return buff.toString();
   }
}
