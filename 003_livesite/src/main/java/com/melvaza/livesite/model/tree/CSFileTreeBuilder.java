package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.util.IterableIterator;
import com.melvaza.livesite.util.CSFileQuery;
import com.melvaza.livesite.util.NodeFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <code>CSFileTreeBuilder</code> builds a tree model of the files and directories
 * below a directory.
 *
 */
public class CSFileTreeBuilder {	
	
    /** The file query used to select children */
    protected CSFileQuery mFileQuery;

    /** The predicate used to filter the child nodes */
    protected NodeFilter mNodeFilter;

    /** The node converter used to convert CSFile to CSFileTreeNode */
    protected CSFileTreeNodeBuilder mNodeBuilder;
    
    /** The max level to descend in the dir hierarchy */
    protected int mMaxDepth = 1;
    
    /** Signals to descend all levels below the maxDepth */
    public static final int ALL_DESCENDANTS = -1;

    /**
     * Extended attribute read from simple files in segment queries to tell the segment sources
     * apart.
     */
    private static final String EA_CLOUDSEGMENT = "TeamSite/Metadata/CloudSegment";
    
    public static final String TARGETING_ITEM_SEGMENT = "segment";
    
    public static final String SEGMENT_TYPE_TEAMSITE = "TeamSite";
    
    public static final String SEGMENT_TYPE_OPTIMOST = "Optimost";


    //==============================
    // CONSTRUCTORS
    //==============================
    
    /**
     * Default constructor using the default file query and noop filters
     */
    public CSFileTreeBuilder() {
        // Default query, pass-through filter and plain node builder. The depth stays 1, so only
        // direct children are listed.
        this( CSFileQuery.DEFAULT, NodeFilter.NOOP_FILTER, new CSFileTreeNodeBuilder() );
    }
    
    /**
     * Constructor settings the respective configuration fields
     * @param fileQuery
     * @param nodeFilter
     * @param nodeBuilder
     */
    public CSFileTreeBuilder(CSFileQuery fileQuery, NodeFilter nodeFilter, CSFileTreeNodeBuilder nodeBuilder) {
    	setFileQuery(fileQuery);
    	setNodeFilter(nodeFilter);
    	setNodeBuilder(nodeBuilder);
    }
    
    /**
     * Copy constructor
     */
    public CSFileTreeBuilder( CSFileTreeBuilder prototype ) {
        // Shares the prototype's query, filter and node builder instances. mMaxDepth is not copied
        // and starts again at 1.
        this( prototype.mFileQuery, prototype.mNodeFilter, prototype.mNodeBuilder );
    }

    
    //==============================
    // METHODS
    //==============================

    /**
     * Builds a tree model based on this instance's file query,
     * node filter, node builder and max depth settings.
     *
     * @param dir   the parent directory
     *
     * @return a tree model
     */
    public List<CSFileTreeNode> getChildren(CSDir dir) {
        // With the default depth of 1, only the immediate children of dir are returned.
        return getChildren(dir, mMaxDepth);
    }
    
    /**
     * Recursive method to get the children of a directory
     * @param dir the directory to get the children
     * @param depth recursive depth
     */
    protected List<CSFileTreeNode> getChildren(CSDir dir, int depth)  {
        try {
        	
        	List<CSFileTreeNode> treeNodes = new ArrayList<CSFileTreeNode>();
        	
            @SuppressWarnings("unchecked")
			IterableIterator childIt = new IterableIterator(mFileQuery.getFiles(dir));
            
            for ( Iterator iterator = childIt.iterator(); iterator.hasNext(); ) { 
            	CSFile childFile = (CSFile)iterator.next();
            	
                // The filter runs before conversion, so rejected files are neither converted nor
                // descended into.
                if (mNodeFilter.matches(childFile)) {
                    CSFileTreeNode treeNode = new CSFileTreeNode();
                    // Conversion, and any descent below, happen before the segment check, so a
                    // node may be built in full and then dropped.
                    mNodeBuilder.convert(childFile, treeNode);
                    
                	// Depth counts the levels still to list. 1 lists only these children; 3 adds
                	// two more levels. ALL_DESCENDANTS, or any lower value, never stops because
                	// depth-1 stays at or below -1. A depth of 0 behaves like 1.
                	if ( (depth > 1 || depth <= ALL_DESCENDANTS) && 
                			(childFile instanceof CSDir) ) {
                		// Recursion runs through the node builder, which calls back into
                		// getChildren on this builder with the reduced depth.
                		mNodeBuilder.convertChildren((CSDir)childFile, treeNode, this, depth-1);
                    }
                	
                	// for segment queries, only keep segments matching the requested segment type
                	
                	if ((mFileQuery.getNameRegex() != null) && (mFileQuery.getNameRegex().contains(TARGETING_ITEM_SEGMENT))) {
                		
                		// Applies only when the name regex contains "segment". TeamSite keeps
                		// files with no CloudSegment value, and Optimost keeps only those with the
                		// value "Optimost". Any other segment type drops every simple file.
                		if (childFile instanceof CSSimpleFile) {
                			CSExtendedAttribute cloudSegmentMetadata = ((CSSimpleFile)childFile).getExtendedAttribute(EA_CLOUDSEGMENT);
                				
                			String cloudSegmentValue = cloudSegmentMetadata.getValue();

                			if (mFileQuery.getSegmentType().equals(SEGMENT_TYPE_TEAMSITE) && cloudSegmentValue == null) {
                				treeNodes.add(treeNode);
                			} else if (mFileQuery.getSegmentType().equals(SEGMENT_TYPE_OPTIMOST) && (cloudSegmentValue != null) && cloudSegmentValue.equals(SEGMENT_TYPE_OPTIMOST)) {
                				treeNodes.add(treeNode);
                			}
	         	        	               	        
                		} else if (childFile instanceof CSDir) {
                			// In segment queries directories are always kept, whatever their
                			// contents.
                			treeNodes.add(treeNode);
                		}
                	} else {
                		treeNodes.add(treeNode);
                	}
                }
            }
            
            return (treeNodes);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Checked ones are wrapped once, with the
            // directory vpath in the message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to get children for "+dir.getVPath(), e);
        }       
    }


    
    //==============================
    // ACCESSORS/MUTATORS
    //==============================
    
    /**
     * Modifier method for FileQuery used to retrieve the list of children for the parent node
     * @param fileQuery query for retrieving the file/directories for a parent node
     */
    public void setFileQuery(CSFileQuery fileQuery) {
    	this.mFileQuery = fileQuery;
    }
    
    /**
     * Modifier method for NodeFilter.
     * If a file query is given, more complex file-based filtering may be applied.  However
     * NodeFilter can be applied to filter AFTER retrieving the list files & directories. 
     * @param nodeFilter node filter
     */
    public void setNodeFilter(NodeFilter nodeFilter) {
    	this.mNodeFilter = nodeFilter;
    }
    
    /**
     * Modifier method for NodeBuilder
     * @param nodeBuilder file tree node builder for transforming a csFile into a treeNode
     */
    public void setNodeBuilder(CSFileTreeNodeBuilder nodeBuilder) {
    	this.mNodeBuilder = nodeBuilder;
    }
    
    /**
     * Dynamic assignment to maxDepth setting for the files/dirs retrieval
     * @param maxDepth 
     */
    public void setMaxDepth(int maxDepth) {
    	// Values above 1 descend further, and -1 or below means no limit. It takes effect on the
    	// next getChildren(dir) call.
    	this.mMaxDepth = maxDepth;
    }
}
