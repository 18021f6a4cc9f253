/* Stand-in for the maker's globalization service, written from the project's callers; it works on the content server stand-in's files and their G11N extended attributes. */
package com.melvaza.wcm.service.g11n;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.teamsite.g11n.G11NUtilities;
import com.melvaza.ui.teamsite.filesys.blc.BranchConfigException;
import com.melvaza.ui.teamsite.g11n.blc.BranchConfigProviderFactory;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Masters and their localized renditions, marked with the UI framework's G11N attributes
 * (see {@link G11NUtilities}); a rendition also keeps the vpath of its master in {@link #EA_MASTER}. Without a given place a rendition goes to
 * &lt;folder of the master&gt;/&lt;locale&gt;/&lt;name&gt;.
 */
public class GlobalizationService {

    /** Extended attribute of a rendition holding its master's vpath. */
    public static final String EA_MASTER = "G11N/Master";

    protected final CSClient mClient;

    protected GlobalizationService(CSClient client) {
        mClient = client;
    }

    public static TranslationStatus getTranslationStatusOfFile(CSSimpleFile file) throws CSException {
        CSExtendedAttribute ea = file.getExtendedAttribute(G11NUtilities.EA_TRANSLATION_STATUS);
        return (ea == null) ? null : TranslationStatus.fromString(ea.getValue());
    }

    public void setTranslationStatus(CSSimpleFile file, TranslationStatus status) throws CSException {
        file.setExtendedAttributes(new CSExtendedAttribute[] {
            new CSExtendedAttribute(G11NUtilities.EA_TRANSLATION_STATUS, status == null ? "" : status.name()) });
    }

    public Locale getLocaleOfFile(CSSimpleFile file) throws CSException {
        CSExtendedAttribute ea = file.getExtendedAttribute(G11NUtilities.EA_LOCALE);
        return (ea == null) ? null : G11NUtilities.getLocaleFromString(ea.getValue());
    }

    public Locale getLocaleFromFileEA(CSVPath vpath) throws CSException {
        CSFile file = mClient.getFile(vpath);
        return (file instanceof CSSimpleFile) ? getLocaleOfFile((CSSimpleFile) file) : null;
    }

    /** Marks the file as the master, in the master locale of its branch. */
    public CSSimpleFile createMasterFile(CSVPath vpath) throws CSException {
        try {
            return createMasterFile(vpath, BranchConfigProviderFactory.getProvider().getMasterLocale(mClient, mClient.getBranch(vpath.getBranch(), false)));
        } catch (BranchConfigException e) {
            throw new CSException(e);
        }
    }

    /** Marks the file as the master in the locale: localizable, with an empty translation status. */
    public CSSimpleFile createMasterFile(CSVPath vpath, Locale locale) throws CSException {
        CSFile file = mClient.getFile(vpath);
        if (!(file instanceof CSSimpleFile)) {
            throw new CSException(2, "no such file: " + vpath);
        }
        ((CSSimpleFile) file).setExtendedAttributes(new CSExtendedAttribute[] {
            new CSExtendedAttribute(G11NUtilities.EA_LOCALE, locale == null ? "" : locale.toString()),
            new CSExtendedAttribute(G11NUtilities.EA_LOCALIZABLE, "true"),
            new CSExtendedAttribute(G11NUtilities.EA_TRANSLATION_STATUS, "") });
        return (CSSimpleFile) file;
    }

    public void setUpMasterFile(CSVPath vpath) throws CSException {
        createMasterFile(vpath);
    }

    public void setUpMasterFile(CSVPath vpath, Locale locale) throws CSException {
        createMasterFile(vpath, locale);
    }

    /** Copies the master to the rendition's vpath and marks the copy as a rendition of it in the locale. */
    public CSSimpleFile createLocalizedFile(CSVPath master, Locale locale, CSVPath rendition) throws CSException {
        mClient.getFile(master).copy(rendition, false);
        CSSimpleFile file = (CSSimpleFile) mClient.getFile(rendition);
        file.setExtendedAttributes(G11NUtilities.getEAsForNewlyRenditionedFiles(locale));
        file.setExtendedAttributes(new CSExtendedAttribute[] {new CSExtendedAttribute(EA_MASTER, master.toString())});
        return file;
    }

    public CSSimpleFile createLocalizedFile(CSSimpleFile master, Locale locale, CSVPath rendition) throws CSException {
        return createLocalizedFile(master.getVPath(), locale, rendition);
    }

    public CSSimpleFile createLocalizedFile(CSVPath master, Locale locale) throws CSException {
        return createLocalizedFile(master, locale, renditionPath(master, locale));
    }

    public CSSimpleFile createLocalizedDCR(CSVPath master, Locale locale) throws CSException {
        return createLocalizedFile(master, locale);
    }

    /** Where the rendition of a master in a locale goes (the kind, e.g. formspub, does not change it). */
    public CSVPath getLocalizedRenditionVPath(CSSimpleFile master, Locale locale, String kind) {
        return renditionPath(master.getVPath(), locale);
    }

    public boolean localizedFileExists(CSSimpleFile master, Locale locale, String kind) throws CSException {
        return mClient.getFile(renditionPath(master.getVPath(), locale)) != null;
    }

    /** The master of a rendition, or null. */
    public CSSimpleFile getParentFile(CSSimpleFile file) throws CSException {
        CSExtendedAttribute ea = file.getExtendedAttribute(EA_MASTER);
        if (ea == null || ea.getValue() == null || ea.getValue().isEmpty()) {
            return null;
        }
        CSFile master = mClient.getFile(new CSVPath(ea.getValue()));
        return (master instanceof CSSimpleFile) ? (CSSimpleFile) master : null;
    }

    /** Unlinks a rendition from its master (the link type is "rendition"). */
    public void removeLink(CSSimpleFile parent, String linkType, CSSimpleFile file) throws CSException {
        file.deleteExtendedAttributes(new String[] {EA_MASTER});
    }

    /** The renditions of a master in a workarea. */
    public List<CSSimpleFile> getRenditionFiles(CSSimpleFile master, CSWorkarea workarea) throws CSException {
        List<CSSimpleFile> renditions = new ArrayList<CSSimpleFile>();
        collect(mClient.getFile(workarea.getVPath()), master.getVPath().getAreaRelativePath().toString(), renditions);
        return renditions;
    }

    private void collect(CSNode node, String masterRelative, List<CSSimpleFile> renditions) throws CSException {
        if (node == null) {
            return;
        }
        if (node instanceof CSSimpleFile) {
            CSExtendedAttribute ea = ((CSSimpleFile) node).getExtendedAttribute(EA_MASTER);
            if (ea != null && ea.getValue() != null && new CSVPath(ea.getValue()).getAreaRelativePath().toString().equals(masterRelative)) {
                renditions.add((CSSimpleFile) node);
            }
            return;
        }
        CSNode[] children = node.getChildren();
        if (children != null) {
            for (CSNode child : children) {
                collect(child, masterRelative, renditions);
            }
        }
    }

    private static CSVPath renditionPath(CSVPath master, Locale locale) {
        String path = master.toString();
        int slash = path.lastIndexOf('/');
        return new CSVPath(path.substring(0, slash) + "/" + locale + path.substring(slash));
    }
}
