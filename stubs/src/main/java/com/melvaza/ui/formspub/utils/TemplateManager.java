/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.impl.Repository;
import com.melvaza.cssdk.transform.CSPTCompiler;
import com.melvaza.ui.teamsite.admin.api.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The templating configuration: &lt;iw.home&gt;/local/config/templating.cfg, a properties file with,
 * per "category/type": dcrType, pt (the presentation template), ptExtension, ptFullPage,
 * ptCompiler, dctLocations (comma-separated branches) and ptLocation.&lt;n&gt;.branch / .previewDir /
 * .patterns.
 */
public class TemplateManager
{
    private final CSClient mClient;

    public TemplateManager(CSClient client)
    {
        mClient = client;
    }

    protected File file()
    {
        return new File(Location.getIWHome(), "local/config/templating.cfg");
    }

    public TemplateCategoryDataType getCategoryDctDetails(String category, String type)
    {
        Properties p = Repository.load(file());
        String k = category + "/" + type + ".";
        if (p.getProperty(k + "dctLocations") == null && p.getProperty(k + "pt") == null)
        {
            return null;
        }
        TemplateCategoryDataType t = new TemplateCategoryDataType();
        t.setCategoryName(category);
        t.setTypeName(type);
        t.setDcrType(p.getProperty(k + "dcrType"));
        t.setPTName(p.getProperty(k + "pt"));
        t.setPtExtension(p.getProperty(k + "ptExtension"));
        t.setPtFullPage(Boolean.parseBoolean(p.getProperty(k + "ptFullPage")));
        t.setPtCompiler(p.getProperty(k + "ptCompiler"));
        t.setDctLocations(new ArrayList<String>(Repository.list(p.getProperty(k + "dctLocations"))));
        List<TemplateDataTypeLocationBranch> locations = new ArrayList<TemplateDataTypeLocationBranch>();
        for (int i = 0; p.getProperty(k + "ptLocation." + i + ".branch") != null; i++)
        {
            TemplateDataTypeLocationBranch l = new TemplateDataTypeLocationBranch(p.getProperty(k + "ptLocation." + i + ".branch"));
            l.setPreviewDir(p.getProperty(k + "ptLocation." + i + ".previewDir"));
            for (String pattern : p.getProperty(k + "ptLocation." + i + ".patterns", "").split("\n"))
            {
                if (pattern.length() > 0)
                {
                    l.addDirectoryPattern(pattern);
                }
            }
            locations.add(l);
        }
        t.setPtLocations(locations);
        return t;
    }

    /**
     * Writes the data type, replacing its earlier entry.
     */
    public synchronized boolean createorUpdateCategoryDCT(TemplateCategoryDataType t) throws InvalidTmplCfgException
    {
        Properties p = Repository.load(file());
        String k = t.getCategoryName() + "/" + t.getTypeName() + ".";
        for (String name : p.stringPropertyNames())
        {
            if (name.startsWith(k))
            {
                p.remove(name);
            }
        }
        set(p, k + "dcrType", t.getDcrType());
        set(p, k + "pt", t.getPTName());
        set(p, k + "ptExtension", t.getPtExtension());
        set(p, k + "ptFullPage", String.valueOf(t.isPtFullPage()));
        set(p, k + "ptCompiler", t.getPtCompiler());
        set(p, k + "dctLocations", String.join(",", t.getDctLocations()));
        for (int i = 0; i < t.getPtLocations().size(); i++)
        {
            TemplateDataTypeLocationBranch l = t.getPtLocations().get(i);
            set(p, k + "ptLocation." + i + ".branch", l.getBranch());
            set(p, k + "ptLocation." + i + ".previewDir", l.getPreviewDir());
            set(p, k + "ptLocation." + i + ".patterns", String.join("\n", l.getDirectoryPatterns()));
        }
        try
        {
            Repository.store(file(), p);
        }
        catch (RuntimeException e)
        {
            throw new InvalidTmplCfgException("cannot write " + file(), e);
        }
        return true;
    }

    private static void set(Properties p, String key, String value)
    {
        if (value != null)
        {
            p.setProperty(key, value);
        }
    }

    /**
     * True when the template is the data type's presentation template.
     */
    public boolean isPTValid(String category, String type, String templateName)
    {
        TemplateCategoryDataType t = getCategoryDctDetails(category, type);
        return t != null && templateName != null && templateName.equals(t.getPTName());
    }

    public String getExtension(String category, String type, String templateName)
    {
        TemplateCategoryDataType t = getCategoryDctDetails(category, type);
        return (t == null) ? null : t.getPtExtension();
    }

    /**
     * The preview folder of the template's location for the area's branch ("/" when none).
     */
    public String getPreviewDir(String category, String type, String templateName, CSVPath area)
    {
        TemplateCategoryDataType t = getCategoryDctDetails(category, type);
        if (t != null)
        {
            String branch = area.getBranch().getPathNoServer().toString();
            for (TemplateDataTypeLocationBranch l : t.getPtLocations())
            {
                if (branch.equals(new CSVPath(l.getBranch()).getPathNoServer().toString()) && l.getPreviewDir() != null)
                {
                    return l.getPreviewDir();
                }
            }
        }
        return "/";
    }

    /**
     * The renderer for the template, working for this client.
     */
    public CSPTCompiler getPtcompiler(String category, String type, String templateName)
    {
        CSPTCompiler compiler = new CSPTCompiler();
        compiler.setCSClient(mClient);
        return compiler;
    }
}
