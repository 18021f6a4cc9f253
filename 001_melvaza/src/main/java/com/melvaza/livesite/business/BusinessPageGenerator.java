/*
 * Turns LiveSite page files into static output by rendering each page through the preview servlet.
 * getPageGenerations walks the given vpaths recursively and builds one PageGeneration per page
 * file, with its output path worked out. It rejects the whole batch if any page is flagged for
 * collisions or has a destination that cannot be written. generatePages and generatePageContent
 * then send each writable generation to a seeded preview URL and decode the JSON reply into a
 * rendered PageGeneration. generatePages writes that content into the workarea and registers its
 * file dependencies, while generatePageContent returns only the content. generateCreative follows
 * the same render path for one page, using an Optimost context.
 */
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.business.generate.CreativeGenerationArguments;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.io.StreamUtil;
import com.melvaza.livesite.iw.servlet.preview.PreviewClient;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonBeanHelper;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessPageGenerator extends BaseBusiness
{
    public BusinessPageGenerator(LiveSiteContextService liveSiteContext)
    {
        super(liveSiteContext);
    }

    /**
     * Builds the generations for every vpath, depth-first, and then checks the whole list before
     * returning it sorted. Both checks run over all generations first, so the exception carries
     * every offending source file rather than only the first one. Collisions are reported before
     * unwritable pages. Any CSException is wrapped as a BusinessException.
     */
    public List getPageGenerations(String[] vpaths,
                                   String newSuffix,
                                   String destDir,
                                   String areaVPath,
                                   String postProcessor)
    {
        try
        {
            List<PageGeneration> pageGenerations = new ArrayList<PageGeneration>();

            // This is cast to CSArea here and cast again to CSWorkarea in the recursive helper, so
            // areaVPath must name a workarea.
            CSArea area = (CSArea) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(areaVPath));

            for (String vpath : vpaths)
            {
                CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(vpath));
                getPageGenerations(node,
                                   newSuffix,
                                   destDir,
                                   area,
                                   postProcessor,
                                   pageGenerations);
            }

            // These sets hold the source files of the failing generations, fetched again from the
            // client by each generation's source vpath.
            Set  pageCollisions = new HashSet<CSFile>();
            Set  unwriteablePages = new HashSet<CSFile>();

            for (PageGeneration generation : pageGenerations)
            {
                if (generation.getPageCollisions())
                {
                    pageCollisions.add(mLiveSiteContext.getCSClient().getFile(new CSVPath(generation.getSourceVpath())));
                }
                if (!generation.isDestinationWritable())
                {
                    unwriteablePages.add(mLiveSiteContext.getCSClient().getFile(new CSVPath(generation.getSourceVpath())));
                }
            }

            if (pageCollisions.size() > 0)
            {
                // When a batch has both collisions and unwritable pages, only the collision error
                // is raised.
                throw new PageGenerationException(BusinessErrors.PAGE_COLLISIONS, pageCollisions);
            }

            if (unwriteablePages.size() > 0)
            {
                throw new PageGenerationException(BusinessErrors.UNABLE_TO_WRITE, unwriteablePages);
            }

            // Sorting uses PageGeneration's natural ordering, so the result does not keep the
            // order of the input vpaths.
            Collections.sort(pageGenerations);

            return pageGenerations;
        }
        catch(CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Unable to get page generation info", e);
        }
    }

    /**
     * Recurses into directories and appends one PageGeneration to the shared list for each simple
     * file that VPathHelper recognizes as a page. Other node types and non-page files are skipped
     * without notice. Children are visited in the order getChildren returns them.
     */
    protected void getPageGenerations(CSNode node,
                                      String newSuffix,
                                      String destDir,
                                      CSArea workarea,
                                      String postProcessor,
                                      List pageGenerations) throws CSException
    {
        if ( mLogger.isDebugEnabled() )
        {
            mLogger.debug("getPageGenerations: processing page: " + node.getVPath().toString());
        }

        if (node instanceof CSDir)
        {
            CSNode[] children = ((CSDir)node).getChildren();
            for (int i=0; i<children.length; i++)
            {
                CSNode child = children[i];
                getPageGenerations(child,
                                   newSuffix,
                                   destDir,
                                   workarea,
                                   postProcessor,
                                   pageGenerations);

            }
        }
        else if ( node instanceof CSSimpleFile )
        {
            if ( VPathHelper.getInstance().isPage(node.getVPath().toString()) )
            {
                CSSimpleFile page = (CSSimpleFile)node;
                String relativePath = page.getVPath().getAreaRelativePath().toString();
                String siteName =
                    VPathHelper.getInstance().getSiteName(relativePath);

                // destDir may contain a ${siteName} token, which is replaced with the site name
                // taken from the page's area-relative path; for example "gen/${siteName}" for site
                // "acme" becomes "gen/acme".
                String actualDestinationDirectory = destDir.replaceAll("\\$\\{siteName\\}", siteName);

                // Drops the leading "sites/<name>/" segment, puts the destination directory in its
                // place, and swaps the last extension for newSuffix. Example:
                // "sites/acme/home.page" with destination "gen/acme" and suffix ".html" gives
                // "gen/acme/home.html". The dot is replaced along with the extension, so newSuffix
                // must carry its own dot, and a file with no extension gets no suffix.
                String newPath = relativePath.replaceAll("^sites/.*?/","" + actualDestinationDirectory + "/").replaceFirst("\\.[^\\.]+$",newSuffix);
                if ( mLogger.isDebugEnabled() )
                {
                    mLogger.debug("getPageGenerations: area-relative output path: " + newPath);
                }

                PageGeneration generation = new PageGeneration();
                generation.setSourceVpath(page.getVPath().toString());
                generation.setDestinationDirectory(actualDestinationDirectory);
                generation.setDestinationRelativePath(newPath);
                generation.setSuffix(newSuffix);
                generation.setName(VPathHelper.getInstance().getPageName(page.getVPath().toString()));
                generation.setPageRelativePath(relativePath);
                generation.setPostProcessor(postProcessor);
                // Existence is checked by the full vpath built from the workarea, while
                // writability is checked by the area-relative path; both refer to the same output
                // file.
                generation.setDestinationExists(NodeHelper.fileExists(workarea.getVPath().toString() + "/" + newPath, mLiveSiteContext.getCSClient()));
                generation.setDestinationWritable(NodeHelper.canWriteFile((CSWorkarea)workarea, new CSAreaRelativePath(newPath)));

                // Pages whose IsEstudio attribute is "true" never have the collision flag set, so
                // they cannot fail the collision check. For all other pages the PageCollisions
                // attribute decides, compared case-insensitively.
                if (!"true".equalsIgnoreCase(NodeHelper.getStringEA(page,"TeamSite/LiveSite/IsEstudio")))
                {
                    generation.setPageCollisions("true".equalsIgnoreCase(NodeHelper.getStringEA(page,"TeamSite/LiveSite/PageCollisions")));
                }

                pageGenerations.add(generation);
            }
        }
    }


    /**
     * Renders first and then writes each result into the workarea taken from the site's vpath,
     * returning one file per rendered generation in render order. Any failure, including one
     * during rendering, becomes a BusinessException, and files saved before the failure remain
     * written.
     */
    public List<CSFile> generatePages(List<PageGeneration> pageGenerations,
                                      Site site,
                                      Map<String,String[]> parameters)
    {
        List<CSFile> files = new ArrayList<CSFile>();
        try
        {
            CSWorkarea area = mLiveSiteContext.getCSClient().getWorkarea(new CSVPath(site.getVPath()).getArea(),true);
            // Render the pages through the preview client.
            List<PageGeneration> pgs = generatePageGenerations(pageGenerations, site, parameters);
            for (PageGeneration pg : pgs)
            {
                files.add(savePage(pg, area, site));
            }
            return files;

        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Unable to pre-render page",e);
        }
    }

    /**
     * Uses the same rendering as generatePages but writes nothing and returns only the content
     * strings. Generations whose destination is not writable are missing from the result, so its
     * positions need not match the input list.
     */
    public List<String> generatePageContent(List<PageGeneration> pageGenerations,
                                      Site site,
                                      Map<String,String[]> parameters)
    {
        List<String> fileContents = new ArrayList<String>();
        // Render the pages through the preview client.
        List<PageGeneration> pgs = generatePageGenerations(pageGenerations, site, parameters);
        for (PageGeneration pg:pgs)
        {
            fileContents.add(pg.getContent());
        }
        return fileContents;
    }

    /**
     * Sets a composite operation for the whole batch and clears it in the finally block, even when
     * rendering fails. For each writable generation, SeedDal seeds a request and returns a URL,
     * which a PreviewClient using the current session string fetches. The decoded bean from the
     * reply is collected in place of the input generation. Generations whose destination is not
     * writable are skipped without notice.
     */
    private List<PageGeneration> generatePageGenerations(List<PageGeneration> pageGenerations,
                                      Site site,
                                      Map<String,String[]> parameters)
    {
        try
        {
            List<PageGeneration> pgs = new ArrayList<PageGeneration>();
            mLiveSiteContext.setCompositeOperation("iw.livesite.generate.html");
            ContextSet contextSet = mLiveSiteContext.getContextSet();
            String sessionId = mLiveSiteContext.getCSClient().getContext().getSessionString();
            SeedDal seeddal = SeedDal.getInstance();
            for (PageGeneration pageGeneration:pageGenerations)
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Generating page " + pageGeneration);
                }
                if (pageGeneration.isDestinationWritable())
                {
                    String url = seeddal.seedGenerateHtml(contextSet,
                                                  site,
                                                  pageGeneration,
                                                  parameters);

                    // Each page gets its own client, which the inner finally block closes whether
                    // or not rendering succeeds.
                    PreviewClient pc  = new PreviewClient(sessionId, new URL(url));

                    try
                    {
                        pc.execute();

                        String json = StreamUtil.read(pc.getContentStream());
                        JsonResponse jr = getResponse(json);

                        // The bean is read before the status check so that the error message can
                        // include the returned generation. A status of "error" aborts the whole
                        // batch.
                        PageGeneration pg = (PageGeneration) jr.getResponseBean();
                        if (jr.getStatus().equals("error"))
                        {
                            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to render page\n" + pg);
                        }
                        pgs.add(pg);
                    }
                    finally
                    {
                        pc.close();
                    }
                }
            }
            return pgs;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Unable to pre-render page",e);
        }
        finally
        {
            mLiveSiteContext.clearCompositeOperation();
        }
    }

    /**
     * Registers a bean helper for the "data" field so that this part of the JSON is decoded as a
     * PageGeneration, which is the type callers cast getResponseBean to.
     */
    protected JsonResponse getResponse(String json)
    {
        JsonResponse jr = new JsonResponse();

        JsonConfig config = new JsonConfig();
        config.helper("data",new JsonBeanHelper(PageGeneration.class));

        JsonUtils.fromJson(json,jr,config);
        return jr;
    }

    /**
     * Creates the output file at the generation's destination path and writes the rendered
     * content. It then reads and converts the source page XML to collect the URIs the page depends
     * on for this site. Only FILE-type URIs are kept, and they are registered against the new
     * output file. CSExceptions are wrapped as BusinessException.
     */
    protected CSSimpleFile savePage(PageGeneration pageGeneration,
                                    CSWorkarea area,
                                    Site site) throws BusinessException
    {
        try
        {
            CSClient client = mLiveSiteContext.getCSClient();
            CSSimpleFile file = NodeHelper.createFile(area,new CSAreaRelativePath(pageGeneration.getDestinationRelativePath()));

            NodeHelper.writeFileData(file, pageGeneration.getContent());

            // Populate depURISet
            CSSimpleFile pageFile = (CSSimpleFile)client.getFile(new CSVPath(pageGeneration.getSourceVpath()));

            String xml = NodeHelper.readFileData(pageFile, -1L);
            Page p = PageConverter.convertXMLToPage(xml);

            Set<DependentURI> pageDepURISet = p.getDependantURIs(site);

            // Delete from depURISet those non FILE objects
            Iterator setIterator = pageDepURISet.iterator();

            // Entries are removed through the iterator so the set can be pruned while it is being
            // traversed without a ConcurrentModificationException.
            while (setIterator.hasNext())
            {
                DependentURI du = (DependentURI) setIterator.next();

                if (!du.isType(DependentURI.TYPE.FILE))
                {
                    setIterator.remove();
                }
            }

            // Save the depURISet
            mLiveSiteContext.getBusinessDependencyService().registerDependency(pageDepURISet, file);
            return file;
        }
        catch (CSException e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to save file.", e);
        }
    }
    /**
     * Builds a single PageGeneration straight from the page vpath and args instead of walking
     * directories. It marks the destination as existing and writable without checking either, and
     * seeds the request through the Optimost variant with the default segment. Only the rendered
     * HTML is returned and nothing is written. Every Throwable, including Errors, is rethrown as a
     * BusinessException.
     */
    public String generateCreative(OptimostContext optimostContext, Site site, String pageVpath, CreativeGenerationArguments args, Map parameters)
    {
        PreviewClient pc = null;
        String creativeHtml = null;
        PageGeneration pg = null;
        try
        {
            ContextSet contextSet = mLiveSiteContext.getContextSet();
            String relativePath = new CSVPath(pageVpath).getAreaRelativePath().toString();

            PageGeneration generation = new PageGeneration();
            generation.setSourceVpath(pageVpath);
            generation.setDestinationDirectory(args.getOutputDir());
            generation.setSuffix(args.getSuffix());
            generation.setName(VPathHelper.getInstance().getPageName(pageVpath));
            generation.setPageRelativePath(relativePath);
            // The post-rendering processor is recorded by its class name, so args must supply a
            // non-null processor.
            generation.setPostProcessor(args.getPostRenderingProcessor().getClass().getName());
            generation.setDestinationExists(true);
            generation.setDestinationWritable(true);

            String url = SeedDal.getInstance().seedGenerateOptimostHtml(contextSet,
                                          site,
                                          generation,
                                          parameters,
                                          Segment.DEFAULT,
                                          optimostContext);
            mLogger.debug("generateCreative url: " + url);
            String sessionId = mLiveSiteContext.getCSClient().getContext().getSessionString();

            pc  = new PreviewClient(sessionId, new URL(url));
            pc.execute();
            String json = StreamUtil.read(pc.getContentStream());
            JsonResponse jr = getResponse(json);

            pg = (PageGeneration) jr.getResponseBean();
            if (jr.getStatus().equals("error"))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to render page for optimost creative\n" + pg);
            }
            creativeHtml = pg.getContent();
        }
        catch(Throwable t)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,"Failed to render page for optimost creative",t);
        }
        finally
        {
            // pc is still null if seeding or URL construction failed before the client was
            // created, which is why it is checked here.
            if (pc != null) pc.close();
        }
        return creativeHtml;
    }
}
