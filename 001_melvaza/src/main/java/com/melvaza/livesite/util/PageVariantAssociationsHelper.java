package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSVpathAssociatable;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.wcm.service.livesite.page.PageVariantInvalidPageException;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for updating segment associations from pages, can be used when
 * updating page variants to make sure the segment associations follow.
 *
 */
public final class PageVariantAssociationsHelper { 
	public static final String SEGMENT_ASSOCIATION_TYPE = "Segment.PageVariant";

	protected static Log logger = LogFactory.getLog(PageVariantAssociationsHelper.class);

    public static final VPathHelper VPATH_HELPER = new VPathHelper();
	/**
	 * No instances.
	 */
	private PageVariantAssociationsHelper() { 
		super();
	}

	/**
	 * This function goes though the Variants of the page and recreates the
	 * associations between the segment of each variant and the page.
	 * <p>
	 * It is up to the caller to make sure that the page has the most up to
	 * date variants definitions at the time this is called
	 * 
	 * @param pSdk the client
	 * @param pPageVPath the vpath to the page
	 * @param pPage the page object, must match the provided vpath.
	 * @throws CSException
	 * @throws PageVariantInvalidPageException if the vpath is not a simple file
	 */
	public static void refreshSegmentAssociations(CSClient pSdk, CSVPath pPageVPath, Page pPage)
		throws CSException, PageVariantInvalidPageException {

		String wkSpc = VPATH_HELPER.getAreaVPath(pPageVPath.toString());
		CSFile page = pSdk.getFile(pPageVPath);
		//delete previous associations of type Segment.PageVariant
		if (page != null) {
			page.deleteParentAssociations(SEGMENT_ASSOCIATION_TYPE);
		}
		if (page != null && page instanceof CSSimpleFile){
			Collection<PageVariant> variants = pPage.getPageVariants();
			for (PageVariant pageVariant : variants) {
				Set<PageVariant.VariantSegment> pageVariantSegments = pageVariant.getSegments();
				for (PageVariant.VariantSegment variantSegmentPath : pageVariantSegments) {
					String segmentVPath = VPATH_HELPER.getSegmentPathWithExtension(wkSpc, variantSegmentPath.getName());
					CSFile segment = (CSFile) pSdk.getFile(new CSVPath(segmentVPath));
					if (segment != null && segment instanceof CSSimpleFile){
						// create the new association
						segment.createChildAssociations(new CSAssociatable[]{page}, SEGMENT_ASSOCIATION_TYPE, false);
					}else{
						//create association anyways
						CSVpathAssociatable assc = pSdk.getVpathAssociatable(new CSVPath(segmentVPath));
						assc.createChildAssociations(new CSAssociatable[]{page}, SEGMENT_ASSOCIATION_TYPE, false);
					}
				}
			}
		}else{
			logger.error("Invalid page file");
			throw new PageVariantInvalidPageException();
		}
	}

}
