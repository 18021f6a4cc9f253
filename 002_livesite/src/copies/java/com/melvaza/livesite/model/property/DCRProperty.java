/*
 * Wraps a property element whose DCR child holds a content-file path as its text, with the
 * category and type kept as attributes on that child. The accessors and setValues read and write
 * that cached child. fetchDCRXML rewrites a whole document instead: it swaps each DCR path for the
 * parsed file it names, preferring a locale-specific variant. getDependantURIs and
 * updateReferences track the path only when it starts with templatedata/.
 * getCategorySearchPatterns and updateDCRCategoryType handle the allowed category/type choices.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class DCRProperty extends Property {

    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_DCR = "DCR";
    private static final String ELEMENT_DCR_CATEGORY = "DCR-Category";
    private static final String ELEMENT_DCR_TYPE = "DCR-Type";
    private static final String ATTRIBUTE_DCR_NAME = "Name";
    private static final String ATTRIBUTE_DCR_TYPE = "Type";
    private static final String ATTRIBUTE_CATEGORY = "Category";
    private static final String ATTRIBUTE_DISABLE_CHOOSER = "DisableChooser";

    protected static final Log LOGGER = LogFactory.getLog(DCRProperty.class);

    /**
     * The first DCR child of mElement, looked up once by each constructor and shared by every
     * accessor, so the property element must have a DCR child.
     */
    private Element mDCRElement = null;

    /**
     * Used with matches(), so the whole value must start with "templatedata/"; since "." does not
     * match line breaks, a value spanning lines never matches.
     */
    protected static final Pattern DCR_DEPENDANT_URI_PATTERN = Pattern
            .compile("templatedata/.*");

    public DCRProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
        mDCRElement = (Element) mElement.selectSingleNode(ELEMENT_DCR);
    }

    public DCRProperty(Replicant r) {
        super(r);
        mDCRElement = (Element) mElement.selectSingleNode(ELEMENT_DCR);
    }

    public String getDCRCategory() {
        // A missing attribute reads as the empty string, which setValues and updateDCRCategoryType
        // then treat like any other category.
        return mDCRElement.attributeValue(ATTRIBUTE_CATEGORY, "");
    }

    public void setDCRCategory(String category) {
        mDCRElement.addAttribute(ATTRIBUTE_CATEGORY, category);
    }

    public String getDCRType() {
        return mDCRElement.attributeValue(ATTRIBUTE_DCR_TYPE, "");
    }

    public void setDCRType(String type) {
        mDCRElement.addAttribute(ATTRIBUTE_DCR_TYPE, type);
    }

    public boolean getDisableChooser() {
        // A missing attribute defaults to Constants.FALSE, so only an attribute equal to
        // Constants.TRUE yields true.
        return mDCRElement.attributeValue(ATTRIBUTE_DISABLE_CHOOSER, Constants.FALSE).equals(Constants.TRUE);
    }

    public void setDisableChooser(boolean disableChooser) {
        mDCRElement.addAttribute(ATTRIBUTE_DISABLE_CHOOSER, String
                .valueOf(disableChooser));
    }

    @Override
    public String getValue() {
        return mDCRElement.getText();
    }

    public boolean setValues(RuntimePropertiesForm form, String propertyID) {
        return (setValues(form.getDCRCategory(propertyID), form
                .getDCRType(propertyID), form.getProperty(propertyID)));
    }

    /**
     * A null or empty category or type leaves the stored attribute as it is, while the text is
     * always overwritten; the result is always true, even when nothing changed.
     */
    public boolean setValues(String category, String type, String value) {
        if (category != null && !category.equals("")
                && !mDCRElement.attributeValue(ATTRIBUTE_CATEGORY, "").equals(
                        category)) {
            mDCRElement.addAttribute(ATTRIBUTE_CATEGORY, category);
        }

        if (type != null && !type.equals("")
                && !mDCRElement.attributeValue(ATTRIBUTE_DCR_TYPE, "").equals(
                        type)) {
            mDCRElement.addAttribute(ATTRIBUTE_DCR_TYPE, type);
        }

        mDCRElement.setText(value);

        return true;
    }

    /**
     * This method fetches and adds DCR item XML given the DCR item path as part
     * of an XML document (DOM)
     * 
     * @param context
     *            the request context
     * @param dom
     *            the document holding the DCR paths
     */
    public static void fetchDCRXML(RequestContext context, Document dom){
        // Matches the DCR child of every Datum typed DCR anywhere in the document, whatever its
        // depth.
        for (Iterator it = dom.selectNodes(
                "//Datum[@Type='DCR']/DCR").iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            String id = element.getText();
            if (null != id && !id.equals("")) {
                // Content is cleared before the path is checked, so a rejected path leaves an
                // empty DCR element rather than the raw path.
                element.clearContent();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Site path " + context.getSite().getPath());
                    LOGGER.debug("DCR path " + id);
                }

                // Paths with a ".." segment are skipped, so no file outside the file root is read.
                if (!staysUnderRoot(id)) {
                    LOGGER.warn("DCR path outside of file root: " + id);
                    continue;
                }

                // build the DCR file path under the file root
                String path = context.getFileDal().getRoot();
                Locale locale = context.getLocale();

                // start with default path
                String overridePath = path + context.getFileDal().getSeparator() + id;

                String overrideLocalePath = null;

                boolean overrideExists = false;

                // look for fully qualified locale match
                if (locale.getCountry()!=null && locale.getCountry().length() == 2) {
                	String lc = locale.getLanguage()+"_"+locale.getCountry();
                	overrideLocalePath = overridePath.replaceFirst(".xml$", "_" + lc + ".xml");
                	overrideExists = context.getFileDal().exists(overrideLocalePath);
                }

                // check for language match
                if ((overrideLocalePath == null) || (overrideExists == false)) {

	                String lc = locale.getLanguage();
	            	overrideLocalePath = overridePath.replaceFirst(".xml$", "_" + lc + ".xml");
	            	overrideExists = context.getFileDal().exists(overrideLocalePath);
                }

                // check for default
                if ((overrideLocalePath == null) || (overrideExists == false)) {
                	overrideLocalePath = overridePath;
                }
                
                // The parsed file's root element becomes the only child of the DCR element,
                // replacing the path text.
                element.add(Dom4jUtils.newDocument(context.getFileDal().read(overrideLocalePath)).getRootElement());
            }
        }
    }

    /**
     * Splits on both slash kinds and trims each segment, so "a/ .. /b" and "a\..\b" are rejected
     * while "a/..b" is kept, since that segment is "..b".
     */
    private static boolean staysUnderRoot(String id) {
        for (String segment : id.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        final String value = getValue();

        // When the whole value matches, the set holds one DCR URI for the full value; otherwise
        // the shared empty set is returned.
        final Matcher m = DCR_DEPENDANT_URI_PATTERN.matcher(value);
        if (m.matches()) {
            final String uri = m.group();
            final Set<DependentURI> uris = new HashSet<DependentURI>();
            uris.add(DependentURI.createDCRURI(uri));
            return uris;
        }

        return Collections.EMPTY_SET;
    }

    @Override
    public boolean updateReferences(EndUserSite site,
            Map<String, String> paths) {
        final String value = getValue();
        final Matcher m = DCR_DEPENDANT_URI_PATTERN.matcher(value);
        if (m.matches()) {
            final String uri = m.group();
            // The map is keyed by the exact current value; on a hit the text is replaced while
            // category and type are kept, and true is returned.
            final String newPath = paths.get(uri);
            if (newPath != null) {
                return setValues(getDCRCategory(), getDCRType(), newPath);
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("skipping asset " + uri);
            }
        }
        return false;
    }

    public static void processDatum(Hashtable h, Element e) {
        final String name = BaseProperty.getName(e);

        final String value;
        // When e has any child elements, one of them must be a DCR element, because the first DCR
        // child is taken by index without a check.
        if (e.elements().size() > 0) {
            // Value = text of the first DCR child element
            value = ((Element) e.elements(ELEMENT_DCR).get(0)).getText();
        } else {
            // Fall Back - Value = Empty
            value = "";
        }

        // The name comes from BaseProperty.getName; a Datum without children contributes an empty
        // value.
        h.append(name, value);
    }

    /**
     * Return a map of category names to sets of type names, read from the
     * DCR-Category and DCR-Type elements of this property.
     * 
     * <pre>
     * Map key: category name
     * Map value: set of type names (may be empty)
     * </pre>
     */
    public Map getCategorySearchPatterns() {

        Map categoryPatterns = new HashMap();

        // Only direct DCR-Category children are read. A repeated category name replaces the
        // earlier entry, so only its last type set survives.
        final List catNodeList = mElement.selectNodes(ELEMENT_DCR_CATEGORY);
        for (Iterator it = catNodeList.iterator(); it.hasNext();) {

            final Element catNode = (Element) it.next();
            final String catName = catNode.attributeValue(ATTRIBUTE_DCR_NAME);
            if (null == catName) {
                // A Name attribute is required on each category and each type; one missing Name
                // stops the whole read.
                throw new RuntimeException(
                        "Missing required attribute Name: "
                                + catNode.asXML());
            }

            final Set typePatterns = new HashSet();
            categoryPatterns.put(catName, typePatterns);

            final List typeNodeList = catNode.selectNodes(ELEMENT_DCR_TYPE);
            for (Iterator itT = typeNodeList.iterator(); itT.hasNext();) {

                final Element typeNode = (Element) itT.next();
                final String typeName = typeNode
                        .attributeValue(ATTRIBUTE_DCR_NAME);
                if (null == typeName) {
                    // The message shows the enclosing category's XML, so the offending type
                    // appears in its context.
                    throw new RuntimeException(
                            "Missing required attribute Name: "
                                    + catNode.asXML());
                }

                typePatterns.add(typeName);
            }
        }

        return categoryPatterns;
    }

    @Override
    public void validate(List l) {
        super.validate(l);
    }

    /**
     * An empty list leaves category and type untouched. Otherwise each option value is compared
     * with "category/type"; for current "news/article" and options ["press/release", "blog/post"],
     * nothing matches, so the category becomes "press" and the type "release".
     */
    public void updateDCRCategoryType(List formTypes) {
        // if the form has at least one type
        if (!formTypes.isEmpty()) {
            String currentType = getDCRCategory() + "/" + getDCRType();
            boolean typeMatch = false;
            for (Iterator it = formTypes.iterator(); it.hasNext();) {
                LabelValueBean bean = (LabelValueBean) it.next();
                String beanType = bean.getValue();
                if (currentType.equals(beanType))
                    typeMatch = true;
            }
            if (!typeMatch) {
                String defaultType = ((LabelValueBean) formTypes.get(0)).getValue();
                // The first option's value must contain a "/", because both index 0 and index 1 of
                // the split are used.
                String[] categoryType = defaultType.split("/");
                setDCRCategory(categoryType[0]);
                setDCRType(categoryType[1]);
                // Sets the inherited auto-update flag only when the pair was replaced.
                mIsAutoUpdated = true;
            }
        }
    }
}
