package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Handles the conversion of all Live Content Page related objects. All of the conversion methods on
 * this class will take a {@link Page} or other model based Live Content object and convert it to XML,
 * or vice versa.
 *
 */
public final class PageConverter extends RuntimePageConverter {
	/**
	 * Relative XPath, evaluated against the page root element.
	 */
	public static final String XPATH_PAGE_VARIANT = "Page_Variants/Variant";

	/**
	 * Constructor
	 */
	private PageConverter() {
	}

	/**
	 * Converts a pre-rendered page XML document to a {@link PreRenderedPage} object.
	 *
	 * @param rc
	 *            Current request context.
	 * @param xml
	 *            Contents of the page XML document.
	 * @param vPath
	 *            VPath to the page XML document.
	 * @return {@link PreRenderedPage} Object corresponding to the XML.
	 */
	public static PreRenderedPage convertXMLToPreRenderedPage(PrerenderingContext rc, String xml, String vPath) {
		// Both collections are filled by convertXMLToPage as output parameters and then handed to
		// the page constructor.
		List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
		Hashtable componentHash = new Hashtable();

		// parse to Document
		Element root = Dom4jUtils.newDocument(xml).getRootElement();

		// Pre-rendering takes variantId from the request as given, with no Segments matching,
		// unlike the preview path.
		final String variantId = rc.getRequest().getParameter("variantId");

		// Migration runs before conversion so the converters see the migrated page structure.
		root = AdaptiveMigrationFactory.migrate(root);

		// add defaults on parse -- use variant if available
		PageProperties pageProperties = RuntimePageConverter.convertXMLToPage(containerVector, componentHash, root,
				false, variantId);

		// Create the new objects
		return new PreRenderedPage(rc, pageProperties, containerVector, componentHash, vPath, getModuleFromXML(root),
				getFormsFromXML(root));
	}

	/**
	 * Does the conversion of XML representing a page to a page object.
	 *
	 * @param rc
	 *            the current request context
	 * @param xml
	 *            contents of the page XML document
	 * @param vPath
	 *            the vPath to the page XML document.
	 * @return the PreviewPage object corresponding to the XML.
	 */
	public static PreviewPage convertXMLToPreviewPage(PreviewRequestContext rc, String xml, String vPath) {
		List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
		Hashtable componentHash = new Hashtable();
		// parse to Document
		Element root = Dom4jUtils.newDocument(xml).getRootElement();

		//find the page variant to be applied in edit/preview
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("convertXMLToPreviewPage: determine variantId from PreviewRequestContext");
		}
		// The variant is resolved against the root before migration runs.
		final String variantId = getVariantIdFromRequest(rc, root);

		root = AdaptiveMigrationFactory.migrate(root);

		PageProperties pageProperties = RuntimePageConverter.convertXMLToPage(containerVector, componentHash, root,
				true, variantId);

		return new PreviewPage(rc, pageProperties, containerVector, componentHash, vPath, false,
				getModuleFromXML(root), getFormsFromXML(root));
	}

	/**
	 * Find the variantId to apply. First check if the request contains Parameter("Segments") and try to apply
	 * a matching page variant, otherwise just use the the Parameter("variantId") if it is there.
	 *
	 * @param rc
	 *            the current request context
	 * @param root
	 *            the page root element
	 * @return final String variantId
	 */
	protected static String getVariantIdFromRequest(PreviewRequestContext rc, Element root) {
		// Stays empty when Segments is present but no variant matches. When Segments is absent,
		// the result is the request's variantId, which may be null.
		String variantId = "";

		final String segmentNames = rc.getRequest().getParameter("Segments");
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("getVariantIdFromRequest: in request segmentNames=" + segmentNames);
		}

		if (StringUtils.isNotEmpty(segmentNames)) {
			// Only the first comma-separated segment is matched: "gold,silver" looks up "gold".
			final String segmentName = segmentNames.split(",")[0];
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("look up in page variants segmentName=" + segmentName);
			}

			List<Node> xmlPageVariants = root.selectNodes(XPATH_PAGE_VARIANT);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("parse Page_Variants/Variant number of page variants found : " + xmlPageVariants.size());
			}

			boolean segmentMatch = false;
			// find the first matching page variant ID check all the segments associate with the page variant
out:	for (Node pageVariantElement : xmlPageVariants) {
				final PageVariant pageVariant = new PageVariant();
				pageVariant.parse((Element) pageVariantElement);
				for (PageVariant.VariantSegment variantSegment : pageVariant.getSegments()) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("comparing variantSegment.getName()=" + variantSegment.getName());
					}
					if (segmentName.equalsIgnoreCase(variantSegment.getName())) {
						variantId = pageVariant.getId();
						if (mLogger.isDebugEnabled()) {
							mLogger.debug("segment name match found, setting variantId=" + variantId);
						}
						segmentMatch = true;
						break out;
					}
				}
			}
		} else {
			//use from request variantId as-is
			variantId = rc.getRequest().getParameter("variantId");
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("use from reguest variantId=" + variantId);
			}
		}

		if (mLogger.isDebugEnabled()) {
			mLogger.debug("resolved from PreviewRequest variantId=" + variantId);
		}
		return variantId;
	}

	/**
	 * Does the conversion of XML representing an empty page to a "blank" page object.
	 *
	 * @param rc
	 *            the current request context.
	 * @param xml
	 *            contents of the page XML document.
	 * @param vPath
	 *            the vPath to the page XML document.
	 * @return the PreviewPage object corresponding to the XML.
	 */
	public static PreviewPage convertXMLToEmptyPreviewPage(PreviewRequestContext rc, String xml, String vPath) {
		List<RuntimeContainer> containerVector = new ArrayList<RuntimeContainer>();
		Hashtable components = new Hashtable();
		Element root = Dom4jUtils.newDocument(xml).getRootElement();

		final String variantId = rc.getRequest().getParameter("variantId");

		root = AdaptiveMigrationFactory.migrate(root);

		PageProperties pageProperties = RuntimePageConverter.convertXMLToPage(containerVector, components, root, true,
				variantId);

		// This is the only converter path that passes true for this flag, marking the blank page.
		return new PreviewPage(rc, pageProperties, containerVector, components, vPath, true, getModuleFromXML(root),
				getFormsFromXML(root));
	}

	/**
	 * Does the conversion of XML representing a model based page to a page object.
	 *
	 * @param xml
	 *            the XML representing the page.
	 * @return the Page object corresponding to the XML.
	 */
	public static Page convertXMLToPage(String xml) {

		// No request context is involved, so variant selection does not apply here.
		Element root = Dom4jUtils.newDocument(xml).getRootElement();

		root = AdaptiveMigrationFactory.migrate(root);

		Page page = new Page();
		page.parse(root);

		return page;
	}

	/**
	 * Does the conversion of the page to XML.
	 *
	 * @param page
	 *            The page object to convert.
	 * @return XML representing the given page object.
	 */
	public static String convertPageToXML(Page page) {

		// To string...
		final Document pageDoc = DocumentHelper.createDocument(page.toElement());

		// Merges adjacent text nodes before the document is serialized.
		pageDoc.normalize();

		return Dom4jUtils.toString(pageDoc);
	}

}
