/*
 * Fills a site map from a directory tree. build starts at the site directory with a root id made
 * from the site map id and map name, and createNodes walks the tree depth first. Each subdirectory
 * becomes a folder node, and the walk recurses under that node's new id. Each file the path helper
 * recognises as a page becomes a page-link node, and other files are skipped. Siblings are
 * inserted inside their parent in vpath order.
 */
package com.melvaza.livesite.business.sitemap;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.model.nodetree.NodeTreeOperation;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapOperation;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SiteMapBuilder 
{
    protected final SiteMapXml mSiteMap;
    
    public SiteMapBuilder(SiteMapXml siteMap)
    {
        mSiteMap = siteMap;
    }
    
    public SiteMapXml getSiteMap()
    {
        return mSiteMap;
    }
    
    public void build(CSDir siteDir, String siteMapName) throws CSException
    {
        // The parent id joins the site map id and the map name with colons; for example, id "sm1"
        // and name "default" give "sm1:default:".
        createNodes(siteDir, mSiteMap.getSiteMapId()+':'+siteMapName+':');
    }
    
    protected void createNodes(CSDir dir, String parentId) throws CSException
    {
        // Children are sorted by vpath so that siblings are added in a repeatable order.
        List children = new ArrayList(Arrays.asList(dir.getChildren()));
        Collections.sort(children, new Comparator(){
			public int compare(Object a1, Object a2) {
				CSNode d1 = (CSNode)a1;
				CSNode d2 = (CSNode)a2;
				return d1.getVPath().compareTo(d2.getVPath());
			}});
        
        for(Iterator i = children.iterator(); i.hasNext();) 
        {
            CSNode filesysObj = (CSNode) i.next();
            
            if(filesysObj instanceof CSDir)
            {
                SiteMapNode   node = createDirNode((CSDir)filesysObj);
                SiteMapOperation.Create op = new SiteMapOperation.Create(node, parentId, NodeTreeOperation.POSITION_INSIDE);
                mSiteMap.createNewNode(op);
                // getNewNodeId is read only after createNewNode has run, and that new id becomes
                // the parent for the subdirectory's contents.
                createNodes((CSDir)filesysObj, op.getNewNodeId());
            }
            else if(    filesysObj instanceof CSSimpleFile
                     && VPathHelper.getInstance().isPage(filesysObj.getVPath().toString())
                   )
            {
                SiteMapNode node = createPageNode((CSSimpleFile)filesysObj);
                mSiteMap.createNewNode(new SiteMapOperation.Create(node, parentId, NodeTreeOperation.POSITION_INSIDE));
            }
        }
    }
    
    /**
     * A directory node carries only the directory name and visibility flags, with no link type or
     * URL.
     */
    protected SiteMapNode createDirNode(CSDir dir) throws CSException
    {
        SiteMapNode node = new SiteMapNode();
        node.setName(dir.getName());
        node.setAllowChildren(true);
        node.setVisibleInSiteMap(true);
        node.setVisibleInBreadCrumbs(true);

        return node;
    }

    /**
     * The name and URL are both derived from the page's vpath by the path helper, and the page
     * node may also hold children.
     */
    protected SiteMapNode createPageNode(CSSimpleFile page) throws CSException
    {
        SiteMapNode node = new SiteMapNode();
        node.setName(VPathHelper.getInstance().getName(page.getVPath().toString()));
        node.setLinkType("page");
        node.setUrl(VPathHelper.getInstance().getPageName(page.getVPath().toString()));
        node.setAllowChildren(true);
        node.setVisibleInSiteMap(true);
        node.setVisibleInBreadCrumbs(true);
        return node;
    }
}
