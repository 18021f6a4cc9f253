/*
 * Marks eStudio content in a workarea with an EA, then submits template items taken from an
 * archive. main takes an archive path and a workarea vpath and sets up the LiveSite context from
 * the lsconfig.dir property. It stores the context's client in a static field that the tagging
 * helpers read, so main must set it before tagFiles runs. Tagging walks the sites under the
 * workarea's sites folder, and submission builds items from the zip and hands them to Importer.
 */
package com.melvaza.livesite.tools.archive;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public final class EATagging
{


  /**
   * Matches whole file names ending in .template, .page, .site or .sitemap; Pattern.matches needs
   * the full name to match, so a name like a.page.bak is not tagged.
   */
  public static final String TEMPLATE_PAGE_SITE_SITEMAP = ".*\\.(template|page|site|sitemap)";

  private static CSClient client;

  private EATagging() { }

  /**
   * Expects args[0] to name a zip archive and args[1] a workarea vpath; the two checks below stop
   * the run before any context is set up.
   */
  public static void main(String[] args)
    throws IOException, CSException
  {

    //validate args
    ZipFile zip = new ZipFile(args[0]);
    if (!Pattern.matches(".*(.zip|.spar)", zip.getName()))
    {
      throw new RuntimeException();
    }

    String waPath = args[1];
    if (!Pattern.matches(".*/WORKAREA/.*", waPath))
    {
      throw new RuntimeException();
    }

    CSVPath vpath = new CSVPath(waPath);

    String configdir = System.getProperty("lsconfig.dir");

    LiveSiteContext.init(configdir, true);

    LiveSiteContext context = LiveSiteContext.getInstance();

    client = context.getCSClient();

    //get the workarea
    CSWorkarea area = client.getWorkarea(vpath, false);

    //tag the files
    tagFiles(area);

    //submit the files
    submitTaggedFiles(zip, area);
  }

  private static void tagFiles(CSWorkarea area)
    throws CSException
  {
    // get the sites directory
    CSAreaRelativePath sitesFolderPath = new CSAreaRelativePath("sites");
    CSFile sitesFolder = area.getFile(sitesFolderPath);

    if (sitesFolder == null)
    {
      System.out.println("WARNING: No sites were found.  Skipping EA tagging for EStudio content.");
      return;
    }

    //get all the sites
    CSNode[] sites = sitesFolder.getChildren();
    for (CSNode site : sites)
    {
      // if the site is an estudio site, traverse and tag
      if (isEstudioSite(site))
      {
        tagSite(site);
      }
    }
  }

  /**
   * A site counts as eStudio when any direct child of kind 2 is named templates; children the
   * client cannot resolve to a file are skipped.
   */
  private static boolean isEstudioSite(CSNode site)
    throws CSException
  {
    CSNode[] siteChildren = site.getChildren();

    for (CSNode siteChild : siteChildren)
    {
      CSFile file = client.getFile(siteChild.getVPath());
      if (file != null)
      {
        if (file.getKind() == 2 && file.getName().equals("templates"))
        {
          return true;
        }
      }
    }

    return false;
  }

  private static void tagSite(CSNode site)
    throws CSException
  {
    String name = "TeamSite/LiveSite/IsEstudio";
    CSFile file = client.getFile(site.getVPath());

    //if it is a file, check if it is .template/.page/.site/.sitemap
    if (file.getKind() == 1)
    {
      if (Pattern.matches(TEMPLATE_PAGE_SITE_SITEMAP, file.getName()))
      {
        String eaValue = NodeHelper.getStringEA((CSSimpleFile) file, name);

        // An existing non-empty value is kept, so rerunning the tool leaves already tagged files
        // as they are.
        if (eaValue == null || eaValue.isEmpty())
        {
          //tag it
          NodeHelper.setStringEA((CSSimpleFile) file, name, "true");
        }
      }
    }
    else if (file.getKind() == 2)
    {
      // Kind 2 nodes are walked recursively, so every matching file at any depth under the site is
      // tagged; other kinds are ignored.
      CSNode[] children = site.getChildren();
      for (CSNode child : children)
      {
        tagSite(child);
      }
    }
  }

  //inject the tagged files
  private static void submitTaggedFiles(ZipFile zipFile, CSWorkarea workarea)
    throws CSException
  {
    List<ArchiveItem> items = new ArrayList<ArchiveItem>();

    items.addAll(ZipItem.getImportItems(zipFile, workarea, "workarea_root", ".*\\.template", null));

    //mark every item as imported so all of them are submitted
    for (ArchiveItem item : items)
    {
      item.setImportSuccess(true);
    }

    Importer importer = new Importer();
    importer.submit(items);
  }
}
