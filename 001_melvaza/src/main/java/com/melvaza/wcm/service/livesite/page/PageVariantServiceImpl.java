/*
 * Manages the variants of a LiveSite page and the segments each variant holds: listing, reading,
 * adding, updating, renaming and deleting them. Each public operation loads the page by project,
 * site and page id through getPage, then finds the variant by id. It converts between request or
 * data objects and the model PageVariant with one shared Jackson mapper. Changes are checked with
 * validateSegment and the name and segment-overlap rules before putPagVariant, then segment
 * associations are refreshed for the page vpath before updatePage saves it. Every returned
 * PageVariantData first goes through validatePageVariant, which marks each segment valid or
 * invalid instead of throwing.
 */
package com.melvaza.wcm.service.livesite.page;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.livesite.model.page.PageVariant.VariantSegment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.PageVariantAssociationsHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.permission.util.StoreServiceHelper;
import com.melvaza.support.service.util.VPathEncodeUtil;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;
import com.melvaza.wcm.service.livesite.page.PageVariantData.VariantSegmentData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageVariantServiceImpl implements PageVariantService {

	private final static Log LOGGER = LogFactory.getLog(PageVariantServiceImpl.class);
	
	/**
	 * Shared by every conversion in both directions. The static block turns off
	 * FAIL_ON_UNKNOWN_PROPERTIES before first use, so fields that exist on only one side of a
	 * PageVariantRequest, PageVariant or PageVariantData conversion are dropped instead of
	 * failing.
	 */
	protected static ObjectMapper dataMapper = new ObjectMapper();
	/**
	 * Cached singleton used by validateSegment to build site map and segment file paths;
	 * validatePageVariant calls VPathHelper.getInstance() itself.
	 */
	private static VPathHelper vpathHelper;
	static {
		dataMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		vpathHelper = VPathHelper.getInstance();
	}
	
	/**
	 * Uses the version-aware getPage, so a non-blank version reads a past revision of the page and
	 * a blank one reads the current page. Every variant is converted and flagged. An exception
	 * from any one of them, such as a missing site map, aborts the whole list. A page with no
	 * variants gives an empty list.
	 */
	@Override
	public List<PageVariantData> getPageVariants(CSClient csClient, String projectId, String siteId, 
			String pageId,String version) throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPageVariants: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId);
		}
		Page page = getPage(csClient, projectId, siteId, pageId, version);
		List<PageVariantData> result = new ArrayList<PageVariantData>();
		Collection<PageVariant> pageVariants = page.getPageVariants();
		for (PageVariant pageVariant : pageVariants) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Mapping to PageVariantData instance of PageVariant=" + pageVariant);
			}
			PageVariantData variantData = convertVariantToData(pageVariant);
			validatePageVariant(csClient, projectId, siteId, variantData);
			result.add(variantData);
		}
		return result;
	}

	@Override
	public PageVariantData getPageVariant(CSClient csClient, String projectId,
			String siteId, String pageId, String variantId) throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPageVariant: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId + " variantId=" + variantId);
		}
		// The version-less getPage is used here, so this always reads the current page.
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = getPageVariant(page, variantId);
		PageVariantData variantData = convertVariantToData(pageVariant);
		// need to set valid: true/false flag for all segments
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPageVariant: returns " + variantData);
		}
		return variantData;
	}

	@Override
	public PageVariantData addPageVariant(CSClient csClient, String projectId, String siteId,
			String pageId, PageVariantRequest pageVariantData)
			throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addPageVariant: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId + " pageVariant=" + pageVariantData);
		}
		// Validation, the in-memory change, the association refresh and the save happen in that
		// order; a failure at any step stops the steps after it, so updatePage is not reached.
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = convertDataToVariant(pageVariantData);
		// Any id sent in the request is overwritten, so callers cannot choose the id of a new
		// variant.
		String newVariantId = UniqueIDGenerator.newStringID36();
		pageVariant.setId(newVariantId);
		// does variant doc validate an exception will be thrown in case of an invalid/ambiguous segment or duplicate name
		validateSegment(csClient, projectId, siteId, pageVariant);
		// Rejects a variant with no segments, a name equal to an existing variant's name ignoring
		// case, or a segment id already held by any existing variant.
		validateNewPageVariant(page, pageVariant);
		// The page is changed in memory only; it is written by updatePage below, after the
		// associations are refreshed.
		page.putPagVariant(pageVariant);
		try {
			PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
		} catch (CSException ce) {
			LOGGER.error("refreshSegmentAssociations error: ", ce);
			throw new PageVariantAssociationsRefreshException();
		}
		updatePage(csClient, page, projectId, siteId);
		PageVariantData createdVariantData = convertVariantToData(pageVariant);
		// Sets the per-segment valid flags and cloud type on the returned data; the segments
		// already passed validateSegment above.
		validatePageVariant(csClient, projectId, siteId, createdVariantData);
		return createdVariantData;
	}

	@Override
	public OperationStatus deletePageVariant(CSClient csClient , String projectId,
			String siteId, String pageId, String variantId) throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("deletePageVariant: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId + " variantId=" + variantId);
		}
		// Looking up an unknown page or site throws before anything is removed.
		Page page = getPage(csClient, projectId, siteId, pageId);
		// A null return means no variant had that id, which is reported as not found rather than
		// ignored.
		PageVariant pageVariantRemoved = page.deletePageVariant(variantId);
		if (pageVariantRemoved == null) {
			LOGGER.error("deletePageVariant: variantId not found - " + variantId);
			throw new PageVariantNotFoundException(); 
		}
		try {
			PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
		} catch (CSException ce) {
			LOGGER.error("deletePageVariant error: ", ce);
			throw new PageVariantAssociationsRefreshException();
		}
		updatePage(csClient, page, projectId, siteId);
		// Every failure path throws, so the only status this method returns is success.
		return OperationStatus.OPERATION_SUCCESS;
	}

	@Override
	public PageVariantData updatePageVariant(CSClient csClient, String projectId,
			String siteId, String pageId, PageVariantRequest pageVariantData)
					throws PageVariantPageNotFoundException, PageVariantNotFoundException,
					PageVariantDuplicateException, PageVariantAmbiguousSegmentException,
					PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updatePageVariant: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId + " pageVariantData=" + pageVariantData);
		}
		// The variant is matched by the id carried inside the request, not by a separate
		// parameter.
		Page page = getPage(csClient, projectId, siteId, pageId);
		getPageVariant(page, pageVariantData.getId()); // for not found exception only
		// The whole variant is rebuilt from the request, so its name and full segment set come
		// from the request, not from the stored variant.
		PageVariant updatePageVariant = convertDataToVariant(pageVariantData);
		// does variant doc validate an exception will be thrown in case of an invalid/ambiguous segment or duplicate name
		validateSegment(csClient, projectId, siteId, updatePageVariant);
		// Same rules as for a new variant, except the variant with the same id is skipped, so it
		// may keep its own name and segments.
		validateUpdatePageVariant(page, updatePageVariant);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updatePageVariant: updating PageVariant =" + updatePageVariant);
		}
		page.putPagVariant(updatePageVariant);
		try {
			PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
		} catch (CSException ce) {
			LOGGER.error("updatePageVariant error: ", ce);
			throw new PageVariantAssociationsRefreshException();
		}
		updatePage(csClient, page, projectId, siteId);
		PageVariantData variantData = convertVariantToData(updatePageVariant);
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updatePageVariant: returns " + variantData);
		}
		return variantData;
	}

	/**
	 * Batch update that saves the page once and reports each variant separately. The result map is
	 * keyed by variant id and holds either an error message or the updated PageVariantData. For
	 * example, with requests A and B where B's name clashes with another variant, the result is B
	 * mapped to its exception message and A mapped to its data.
	 */
	@Override
	public Map<String, Object> updatePageVariants(CSClient csClient, String projectId,
			String siteId, String pageId,
			Collection<PageVariantRequest> pageVariants) throws PageVariantServiceException {
		// The collection must really be an ArrayList; any other Collection type makes this cast
		// throw ClassCastException before any work is done.
		List<PageVariantRequest> variants =(ArrayList<PageVariantRequest>) pageVariants;
		Map<String, Object> updateResponse = new HashMap<String, Object>();
		Page page = getPage(csClient, projectId, siteId, pageId);
		for (PageVariantRequest pageVariantData : variants) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updatePageVariants: projectId=" + projectId + " siteId=" + siteId + " pageId=" + pageId + " pageVariantData=" + pageVariantData);
			}
			// A failure for one variant is recorded under its id and the loop goes on with the
			// next request, so one bad request does not block the others.
			try {
				getPageVariant(page, pageVariantData.getId()); // for not found exception only
				PageVariant updatePageVariant = convertDataToVariant(pageVariantData);
				// does variant doc validate an exception will be thrown in case of an invalid/ambiguous segment or duplicate name
				validateSegment(csClient, projectId, siteId, updatePageVariant);
				validateUpdatePageVariant(page, updatePageVariant);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("updatePageVariants: updating PageVariant =" + updatePageVariant);
				}
				page.putPagVariant(updatePageVariant);
				// Associations are refreshed once per variant. A CSException here comes after
				// putPagVariant, so that variant's change stays on the page that is saved below,
				// even though an error message is recorded for it.
				PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
			} catch (PageVariantServiceException pve) {
				updateResponse.put(pageVariantData.getId(), pve.getMessage()); 
			} catch (CSException ce) {
				LOGGER.error("updatePageVariants errors: ", ce);
				updateResponse.put(pageVariantData.getId(), ce.getMessage()); 
			}
		}
		// Saves the page once for the whole batch, even when every request failed.
		updatePage(csClient, page, projectId, siteId);
		// now validate each variant and add it to the response unless it already failed
		for (PageVariantRequest pageVariantData : variants) {
			// The returned data is rebuilt from each request, not read back from the page, and is
			// validated again. A service exception from validatePageVariant here aborts the call
			// after the page has already been saved.
			PageVariant updatePageVariant = convertDataToVariant(pageVariantData);
			PageVariantData variantData = convertVariantToData(updatePageVariant);
			validatePageVariant(csClient, projectId, siteId, variantData);
			// An error recorded in the first loop takes precedence, so a failed variant maps to
			// its message, not to data.
			if (!updateResponse.containsKey(variantData.getId())) {
				updateResponse.put(variantData.getId(), variantData);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updatePageVariants: returns " + updateResponse);
		}
		return updateResponse;
	}

	@Override
	public PageVariantData renamePageVariant(CSClient csClient, String projectId,
			String siteId, String pageId, String variantId, String variantName)
			throws PageVariantPageNotFoundException, PageVariantNotFoundException,
			PageVariantDuplicateException,
			PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("renamePageVariant: projectId=" + projectId + " siteId=" + siteId + " pageId="
					+ pageId + " variantId=" + variantId + " variantName=" + variantName);
		}
		Page page = getPage(csClient, projectId, siteId, pageId);
		// Throws not found before the name check if the variant id is unknown.
		PageVariant pageVariant = getPageVariant(page, variantId);
		// check if variantname already in use
		for (PageVariant otherVariant : page.getPageVariants()) {
			// The variant itself is skipped, so renaming to the same name in different case is
			// allowed.
			if (!otherVariant.getId().equals(variantId)) {
				if (otherVariant.getName().equalsIgnoreCase(variantName)) {
					LOGGER.error("rename error: variant rename to already exists - "
							+ variantName);
					throw new PageVariantDuplicateException();
				}
			}
		}
		// set the new name, save the page and return the variant data
		pageVariant.setName(variantName);
		page.putPagVariant(pageVariant);
		updatePage(csClient, page, projectId, siteId);
		PageVariantData variantData = convertVariantToData(pageVariant);
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("renamePageVariant: returns " + variantData);
		}
		return variantData;
	}

	@Override
	public Collection<VariantSegmentData> getPageVariantSegments(CSClient csClient,
			String projectId, String siteId, String pageId,
			String variantId) throws PageVariantPageNotFoundException,
			PageVariantNotFoundException, PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPageVariantSegments: projectId=" + projectId + " siteId=" + siteId + " pageId="
					+ pageId + " variantId=" + variantId);
		}
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = getPageVariant(page, variantId);
		// The segments come from the converted data so that each carries the valid flag that
		// validatePageVariant sets.
		PageVariantData pageVariantData = convertVariantToData(pageVariant);
		validatePageVariant(csClient, projectId, siteId, pageVariantData);
		Collection<VariantSegmentData> variantSegments = pageVariantData.getSegments();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPageVariantSegments for variant id " + variantId + " returns " + variantSegments);
		}
		return variantSegments;
	}

	@Override
	public PageVariantData addPageVariantSegment(CSClient csClient, String projectId,
			String siteId, String pageId, String variantId,
			VariantSegment newSegment) throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addPageVariantSegment: projectId=" + projectId + " siteId=" + siteId + " pageId="
					+ pageId + " variantId=" + variantId + " newSegment=" + newSegment);
		}
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = getPageVariant(page, variantId);
		// Returns false when an equal segment is already on the variant; the page is then not
		// saved and the unchanged variant is returned.
		if (doAddPageVariantSegment(pageVariant, newSegment, page)) {
			// validate the segments before saving the page
			validateSegment(csClient, projectId, siteId, pageVariant);
			page.putPagVariant(pageVariant);
			try {
				PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
			} catch (CSException ce) {
				LOGGER.error("addPageVariantSegment error: ", ce);
				throw new PageVariantAssociationsRefreshException();
			}
			updatePage(csClient, page, projectId, siteId);
		}
		PageVariantData variantData = convertVariantToData(pageVariant);
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addPageVariantSegment: returns " + variantData);
		}
		return variantData;
	}

	/**
	 * Adds one segment to the variant in memory. It returns false when an equal segment is already
	 * on the variant and throws when any other variant of the page holds an equal segment.
	 * Equality is VariantSegment.equals, not the segment id.
	 */
	protected boolean doAddPageVariantSegment(PageVariant pageVariant, VariantSegment newSegment,
			Page page) throws PageVariantAmbiguousSegmentException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("doAddPageVariantSegment: adding newSegment " + newSegment + " to pageVariant " + pageVariant.getId());
		}
		boolean segmentAdded = false;
		// The set returned by getSegments is changed in place and then set back on the variant.
		Set<VariantSegment> segments = pageVariant.getSegments();
		// A segment already on this variant is not an error; the call becomes a no-op and reports
		// false.
		if (segmentInPageVariant(newSegment, pageVariant)) {
				LOGGER.info("doAddPageVariantSegment: Segment already present, operation ignored - " + newSegment);
				return segmentAdded;
		}
		for (PageVariant otherPageVariant : page.getPageVariants()) {
			// The target variant is skipped so that only other variants can make the segment
			// ambiguous.
			if (!otherPageVariant.getId().equals(pageVariant.getId())) {
				if (segmentInPageVariant(newSegment, otherPageVariant)) {
					LOGGER.error("doAddPageVariantSegment: Validation failed - segment already in used in other Page Variant - " + otherPageVariant.getId());
					throw new PageVariantAmbiguousSegmentException();
				}
			}
		}
		// So far so good
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("doAddPageVariantSegment: validation passes, updating new segment to Page Variant");
		}
		segments.add(newSegment);
		pageVariant.setSegments(segments);
		segmentAdded = true;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("doAddPageVariantSegment: segmentAdded=" + segmentAdded);
		}
		return segmentAdded;
	}

	/**
	 * Linear scan that stops at the first segment equal to the given one. It is also used for
	 * other variants of the page, where a match means an ambiguous segment.
	 */
	protected boolean segmentInPageVariant(VariantSegment segment, PageVariant pageVariant) {
		boolean segmentExists = false;
		Set<VariantSegment> segments = pageVariant.getSegments();
		for (VariantSegment otherSegment : segments) {
			// Own segment will take care of equals
			if (otherSegment.equals(segment)) {
				LOGGER.info("segmentInPageVariant: Segment " + segment + " already present in page variant - "
						+ pageVariant.getId());
				segmentExists = true;
				break;
			}
		}
		return segmentExists;
	}

	@Override
	public PageVariantData deletePageVariantSegment(CSClient csClient, String projectId,
			String siteId, String pageId, String variantId, String segmentId)
			throws PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("deletePageVariantSegment: projectId=" + projectId + " siteId=" + siteId + " pageId="
					+ pageId + " variantId=" + variantId + " segmentId=" + segmentId);
		}
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = getPageVariant(page, variantId);
		// A segment id that is not on the variant returns false, and the call then returns the
		// current data without saving.
		boolean segmentRemoved = doDeletePageVariantSegment(pageVariant, segmentId);
		if (segmentRemoved) {
			page.putPagVariant(pageVariant);
			try {
				PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
			} catch (CSException ce) {
				LOGGER.error("deletePageVariantSegment error: ", ce);
				throw new PageVariantAssociationsRefreshException();
			}
			updatePage(csClient, page, projectId, siteId);
		} else {
			// nothing to do!
			LOGGER.info("deletePageVariantSegment: ignored non existent segment id " + segmentId);
		}
		PageVariantData variantData = convertVariantToData(pageVariant);
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("deletePageVariantSegment: returns " + variantData);
		}
		return variantData;
	}

	/**
	 * Removes the first segment whose id matches and reports whether one was removed. The set is
	 * changed in place and set back on the variant.
	 */
	protected boolean doDeletePageVariantSegment(PageVariant pageVariant, String segmentId) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("doDeletePageVariantSegment: removing segmentId " + segmentId + " from pageVariant " + pageVariant.getId());
		}
		Set<VariantSegment> segments = pageVariant.getSegments();
		boolean segmentRemoved = false;
		for (VariantSegment segment : segments) {
			if (segment.getId().equals(segmentId)) {
				// Removing during the for-each is followed at once by break, so the iterator is
				// never advanced after the change and no ConcurrentModificationException is
				// raised.
				segments.remove(segment);
				pageVariant.setSegments(segments);
				segmentRemoved = true;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("doDeletePageVariantSegment: found and removed segment id " + segmentId);
				}
				break;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("doDeletePageVariantSegment: segmentRemoved=" + segmentRemoved);
		}
		return segmentRemoved;
	}

	@Override
	public PageVariantData replacePageVariantSegment(CSClient csClient, String projectId,
			String siteId, String pageId, String variantId,
			String originalSegmentId, VariantSegment replacementSegment)
					throws PageVariantAmbiguousSegmentException,
					PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("replacePageVariantSegment: projectId=" + projectId + " siteId=" + siteId + " pageId="
					+ pageId + " variantId=" + variantId + " segmentId=" + originalSegmentId + " replacementSegment="
					+ replacementSegment);
		}
		Page page = getPage(csClient, projectId, siteId, pageId);
		PageVariant pageVariant = getPageVariant(page, variantId);
		// Deleting before adding lets a replacement equal to the original be added back instead of
		// being ignored as already present. For example, replacing S1 with S3 on a variant holding
		// S1 and S2 gives removed=true and added=true, and the page is saved with S2 and S3.
		boolean segmentRemoved = doDeletePageVariantSegment(pageVariant, originalSegmentId);
		// Throws when another variant holds the replacement; the removal above is then only in
		// memory and is not saved.
		boolean segmentReplaced = doAddPageVariantSegment(pageVariant, replacementSegment, page);
		// an exception will be thrown in case of an invalid segment
		validateSegment(csClient, projectId, siteId, pageVariant);
		// Saves when either step changed the variant. Both are false only when the original id was
		// absent and the replacement was already present.
		if (segmentRemoved || segmentReplaced) {
			// passed validation - so update
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("replacePageVariantSegment: segment replaced, update page");
			}
			page.putPagVariant(pageVariant);
			try {
				PageVariantAssociationsHelper.refreshSegmentAssociations(csClient, new CSVPath(page.getVPath()), page);
			} catch (CSException ce) {
				LOGGER.error("replacePageVariantSegment error: ", ce);
				throw new PageVariantAssociationsRefreshException();
			}
			updatePage(csClient, page, projectId, siteId);
		} else {
			LOGGER.info("replacePageVariantSegment: skipped operation as originalSegmentId " + originalSegmentId + "does not exist and replacementSegment already in Page Varint");
		}
		PageVariantData variantData = convertVariantToData(pageVariant);
		validatePageVariant(csClient, projectId, siteId, variantData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("replacePageVariantSegment: returns " + variantData);
		}
		return variantData;
	}

	/**
	 * Jackson's convertValue reports mapping failures as IllegalArgumentException, which is
	 * wrapped so callers see only the service exception type.
	 */
	protected PageVariantData convertVariantToData(PageVariant pageVariant) throws PageVariantServiceException {
		PageVariantData variantData;
		try {
			variantData = dataMapper.convertValue(pageVariant, PageVariantData.class);
		} catch (java.lang.IllegalArgumentException e) {
			LOGGER.error("Error converting PageVariant in result to  PageVariantData for return", e);
			throw new PageVariantServiceException(e);
		}
		return variantData;
	}

	/**
	 * Same conversion the other way, from request to model, with the same wrapping of mapping
	 * failures.
	 */
	protected PageVariant convertDataToVariant(PageVariantRequest pageVariantData) throws PageVariantServiceException {
		PageVariant pageVariant;
		try {
			pageVariant = dataMapper.convertValue(pageVariantData, PageVariant.class);
		} catch (java.lang.IllegalArgumentException e) {
			LOGGER.error("Error converting PageVariantData to PageVariant", e);
			throw new PageVariantServiceException(e);
		}
		return pageVariant;
	}

	/**
	 * Marks each segment of the data as valid or invalid and sets hasInvalidSegment, instead of
	 * throwing on a bad segment. It throws only when the site map is missing or the store or
	 * business layer fails. A segment is valid only if it is in the site map by id, its name
	 * matches the site map name, it is enabled there, and its segment file exists as a simple
	 * file.
	 */
	protected void validatePageVariant(CSClient csClient, String projectId, String siteId, 
			PageVariantData variantData) throws PageVariantServiceException {
		boolean hasInvalidSegment = false;
		Collection<VariantSegmentData> segments = variantData.getSegments();
		// With no segments the variant is flagged invalid without reading the site map at all.
		if (segments.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Invalid PageVariantData due to no Segments");
			}
			hasInvalidSegment = true;
			variantData.setHasInvalidSegment(hasInvalidSegment);
		} else {
			LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
			try {
				BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();
				String siteVPath = StoreServiceHelper.getSiteVPath(csClient, projectId, siteId).toString();
				String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteVPath);
				if (!bizSiteMap.siteMapExists(siteMapVPath)) {
					LOGGER.error("validatePageVariant: site map not found for " + siteVPath);
					throw new PageVariantServiceException();
				}
				// Keyed by segment id; each variant segment is looked up by its id.
				Map<String, SiteSegment> siteSegments = bizSiteMap.getSiteSegments(siteMapVPath);			
				for (VariantSegmentData segment : segments) {
					SiteSegment siteMapSegment = siteSegments.get(segment.getId());
					if (siteMapSegment == null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("validatePageVariant:  segment not in site map - " + segment.getId());
						}
						segment.setSegmentValid(false);
						hasInvalidSegment = true;
						continue;
					}
					// The name must match exactly, case included; any failed check marks only this
					// segment and moves on to the next.
					if (!siteMapSegment.getSegment().getName().equals(segment.getName())) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("validateSegment:  segment name does not match sitemap segment name - " + segment.getId());
						}
						segment.setSegmentValid(false);
						hasInvalidSegment = true;
						continue;						
					}
					if (!siteMapSegment.isEnabled()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("validatePageVariant:  segment not enabled in site map - " + segment.getId());
						}
						segment.setSegmentValid(false);
						hasInvalidSegment = true;
						continue;
					}
					// The site map's segment name doubles as the file name under the segments
					// directory.
					String segmentFilePath = siteMapSegment.getSegment().getName();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validatePageVariant:  looking for Segment file  " + segmentFilePath); 
					}
					if (segmentFilePath.equalsIgnoreCase(segment.getName())) {
						CSVPath areaVpath = StoreServiceHelper.getWorkAreaVPath(csClient, projectId);
						// The file path here is the SEGMENT rules directory of the work area
						// joined with the segment name, while validateSegment builds its path with
						// getSegmentPathWithExtension.
						String segmentsDir = RulesFileType.SEGMENT.getPath(areaVpath.toString());
						CSVPath segmentsDirVpath = new CSVPath(segmentsDir);
						CSVPath segmentFileVpath = segmentsDirVpath.concat(segmentFilePath);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("validatePageVariant:  looking for Segment file at   " + segmentFileVpath); 
						}
						CSFile segmentFile = csClient.getFile(segmentFileVpath);
						// kind 1 is a simple file
						if ((segmentFile != null) && (segmentFile.getKind() == 1) ) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("validatePageVariant:  segment is valid - " + segment.getId());
							}
							segment.setSegmentValid(true);
							// Cloud type is set only for segments that pass every check.
							segment.setCloudType(SegmentTypeUtil.isCloudSegment((CSSimpleFile) segmentFile));
							continue;
						} else {
							LOGGER.error("validatePageVariant: Segment file not found - " + segmentFilePath);
							segment.setSegmentValid(false);
							hasInvalidSegment = true;
						}
					} else {
						LOGGER.error("validatePageVariant: segment name in variant [" + segment.getName() 
								+ "] does not match Site Map [" + segmentFilePath + "]");
						segment.setSegmentValid(false);
						hasInvalidSegment = true;
					}
				}
				// The flag is written only after the loop, so an exception part way through leaves
				// it unset on the data.
				variantData.setHasInvalidSegment(hasInvalidSegment);
			} catch (CSException e) {
				LOGGER.error("validatePageVariant: error ", e);
				throw new PageVariantServiceException(e);
			} catch (BusinessException e) {
				LOGGER.error("validatePageVariant: error ", e);
				throw new PageVariantServiceException(e);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("validatePageVariant:  validation result hasInvalidSegment="
						+ variantData.isHasInvalidSegment());
			}
		}
	}

	/**
	 * Resolves the page and site vpaths from their ids and loads the current page. An unknown page
	 * gives PageVariantPageNotFoundException, while an unknown site gives a general service
	 * exception with the SiteNotFound key.
	 */
	protected Page getPage(CSClient csClient, String projectId, String siteId, String pageId)
			throws PageVariantPageNotFoundException, PageVariantServiceException {
		if (LOGGER.isDebugEnabled()) {
			// Decodes the id only to log it; the encoded id is what is passed to getPageVPath.
			LOGGER.debug("getPage: using base64Encoded form of pageId=" + VPathEncodeUtil.decode(pageId));
		}
		LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
		CSVPath pageVPath = StoreServiceHelper.getPageVPath(csClient, projectId, pageId);
		if (pageVPath == null) {
			LOGGER.error("Page with pageId not found: " + pageId);                    
			throw new PageVariantPageNotFoundException();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getPage: pageVPath=" + pageVPath);
		}		
		CSVPath siteVPath = StoreServiceHelper.getSiteVPath(csClient, projectId, siteId);
		if (siteVPath == null) {
			LOGGER.error("Site with siteId not found: " + siteId);                    
			throw new PageVariantServiceException("PageVariantService.SiteNotFound");
		}
		Page page = lsContext.getBusinessPage().getPage(pageVPath.toString(), siteVPath.toString(), true);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(" got Page = " + page.getVPath());
		}
		return page;
	}
	
	/**
	 * Like the version-less getPage, but a non-blank version loads an older revision from the page
	 * file's revision history. Any store, read or version error is reported as a general service
	 * exception with the PageNotFound key, not as PageVariantPageNotFoundException.
	 */
	protected Page getPage(CSClient csClient, String projectId, String siteId, String pageId,String version)
	throws PageVariantServiceException {
	if (LOGGER.isDebugEnabled()) {
		LOGGER.debug("getPage: using base64Encoded form of pageId=" + VPathEncodeUtil.decode(pageId));
	}
	LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
	CSVPath pageVPath = StoreServiceHelper.getPageVPath(csClient, projectId, pageId);
	if (pageVPath == null) {
		LOGGER.error("Page with pageId not found: " + pageId);                    
		throw new PageVariantPageNotFoundException();
	}
	if (LOGGER.isDebugEnabled()) {
		LOGGER.debug("getPage: pageVPath=" + pageVPath);
	}		
	CSVPath siteVPath = StoreServiceHelper.getSiteVPath(csClient, projectId, siteId);
	if (siteVPath == null) {
		LOGGER.error("Site with siteId not found: " + siteId);                    
		throw new PageVariantServiceException("PageVariantService.SiteNotFound");
	}
	Page page=null;
	try{
		// A null, empty or blank version takes the same path as the version-less getPage.
		if (StringUtils.isNotBlank(version)) {
			CSSimpleFile pageFile = (CSSimpleFile)(csClient.getFile(pageVPath));
			// Integer.MAX_VALUE asks for the whole revision history, so every revision can be
			// reached by the index below.
			CSFile pageFiles[] = pageFile.getFileRevisionHistory(Integer.MAX_VALUE);
			// Picks a revision by counting back from the end of the history array. With 5
			// revisions, version "1" reads index 4 and version "5" reads index 0. The version must
			// parse as an int between 1 and the number of revisions. Otherwise parseInt or the
			// array index throws, and that is reported as page not found below.
			page = lsContext.getBusinessPage().getPage((CSSimpleFile)pageFiles[pageFiles.length - Integer.parseInt(version)],-1L, siteVPath.toString());
		} else {
			page = lsContext.getBusinessPage().getPage(pageVPath.toString(), siteVPath.toString(), true);
		}
	}catch (CSException | IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
		LOGGER.error("Error while fetching page "+pageVPath+" : Version :"+ version+e.getMessage());        
		throw new PageVariantServiceException("PageVariantService.PageNotFound");
	}
	if (LOGGER.isDebugEnabled()) {
		LOGGER.debug(" got Page = " + page.getVPath());
	}
	return page;
}

	/**
	 * Turns a null lookup result into PageVariantNotFoundException, so callers never get a null
	 * variant.
	 */
	protected PageVariant getPageVariant(Page page, String variantId) throws PageVariantNotFoundException {
		PageVariant pageVariant = page.getPageVariant(variantId);
		if (pageVariant == null) {
			LOGGER.error("error - Page Variant with  variantId not found : " + variantId);
			throw new PageVariantNotFoundException();
		}
		return pageVariant;
	}
	
	/**
	 * Checks a new variant against every variant already on the page, with nothing skipped. For
	 * example, with an existing variant "Promo" holding S1, a new "promo" fails as a duplicate,
	 * and a new "Sale" holding S1 and S4 fails as ambiguous.
	 */
	protected void validateNewPageVariant(Page page, PageVariant newPageVariant)
			throws PageVariantDuplicateException, PageVariantAmbiguousSegmentException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("validateNewPageVariant: validate a new PageVariant before adding to page");
		}
		Collection<PageVariant> pageVariants = page.getPageVariants();
		// Extract new segment ids
		Collection<String> newSegmentIds = new HashSet<String>();
		for (VariantSegment newSegment : newPageVariant.getSegments()) {
			newSegmentIds.add(newSegment.getId());
		}
		// A variant with no segments is reported with the ambiguous-segment exception, not a
		// separate empty-variant error.
		if (newSegmentIds.isEmpty()) {
			LOGGER.error("new page variant does not contain any segments - operation aborted");
			throw new PageVariantAmbiguousSegmentException(); 
		}
		for (PageVariant pageVariant : pageVariants) {
			// Names are compared ignoring case, and the name check runs before the segment check
			// for each existing variant.
			if (pageVariant.getName().equalsIgnoreCase(newPageVariant.getName())) {
				LOGGER.error("duplicate Page Variant name: " + newPageVariant.getName());
				throw new PageVariantDuplicateException();
			}
			for (VariantSegment variantSegment : pageVariant.getSegments()) {
				if (newSegmentIds.contains(variantSegment.getId())) { 
					LOGGER.error("ambiguous Page Variant segment: " + variantSegment.getId() + " already in Page Variant " + pageVariant.getName());
					throw new PageVariantAmbiguousSegmentException();
				}
			}
		}

	}

	/**
	 * Same rules as validateNewPageVariant, but the variant whose id matches the update is
	 * skipped, so it never clashes with its own stored name or segments.
	 */
	protected void validateUpdatePageVariant(Page page, PageVariant updatePageVariant)
			throws PageVariantDuplicateException, PageVariantAmbiguousSegmentException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("validateUpdatePageVariant: validate a update PageVariant before adding to page");
		}
		Collection<PageVariant> pageVariants = page.getPageVariants();
		// Extract update segment ids
		Collection<String> updateSegmentIds = new HashSet<String>();
		for (VariantSegment updateSegment : updatePageVariant.getSegments()) {
			updateSegmentIds.add(updateSegment.getId());
		}
		if (updateSegmentIds.isEmpty()) {
			LOGGER.error("update page variant does not contain any segments - operation aborted");
			throw new PageVariantAmbiguousSegmentException(); 
		}		
		for (PageVariant pageVariant : pageVariants) {
			// check rules except for updating variant
			if (pageVariant.getId().equals(updatePageVariant.getId())) {
				continue;
			}
			if (pageVariant.getName().equalsIgnoreCase(updatePageVariant.getName())) {
				LOGGER.error("duplicate update Page Variant name: " + updatePageVariant.getName());
				throw new PageVariantDuplicateException();
			}
			for (VariantSegment variantSegment : pageVariant.getSegments()) {
				if (updateSegmentIds.contains(variantSegment.getId())) { 
					LOGGER.error("ambiguous Page Variant segment: " + variantSegment.getId() + " already in Page Variant " + pageVariant.getName());
					throw new PageVariantAmbiguousSegmentException();
				}
			}
		}

	}
	
	/**
	 * Strict counterpart of validatePageVariant: it throws PageVariantInvalidSegmentException at
	 * the first segment that is not in the site map, has a different name, is disabled or has no
	 * segment file. An empty segment set passes, though the site map must still exist.
	 */
	protected void validateSegment(CSClient csClient, String projectId, String siteId, 
			PageVariant variant) throws PageVariantServiceException {
		Set<VariantSegment> segments = variant.getSegments();
		LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
		try {
			BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();
			String siteVPath = StoreServiceHelper.getSiteVPath(csClient, projectId, siteId).toString();
			String siteMapVPath = vpathHelper.getSiteMapVPath(siteVPath);
			if (!bizSiteMap.siteMapExists(siteMapVPath)) {
				LOGGER.error("validatePageVariant: site map not found for " + siteVPath);
				throw new PageVariantServiceException();
			}
			Map<String, SiteSegment> siteSegments = bizSiteMap.getSiteSegments(siteMapVPath);			
			for (VariantSegment segment : segments) {
				SiteSegment siteMapSegment = siteSegments.get(segment.getId());
				if (siteMapSegment == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validateSegment:  segment not in site map - " + segment.getId());
					}
					throw new PageVariantInvalidSegmentException();
				}
				if (!siteMapSegment.getSegment().getName().equals(segment.getName())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validateSegment:  segment name does not match sitemap segment name - " + segment.getId());
					}
					throw new PageVariantInvalidSegmentException();						
				}
				if (!siteMapSegment.isEnabled()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validateSegment:  segment not enabled in site map - " + segment.getId());
					}
					throw new PageVariantInvalidSegmentException();
				}
				String segmentFilePath = siteMapSegment.getSegment().getName();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("validateSegment:  looking for Segment file  " + segmentFilePath); 
				}
				if (segmentFilePath.equalsIgnoreCase(segment.getName())) {
					CSVPath areaVpath = StoreServiceHelper.getWorkAreaVPath(csClient, projectId);
					// The segment file path comes from the work area and the variant's segment
					// name through getSegmentPathWithExtension.
					CSVPath segmentFileVpath = new CSVPath(vpathHelper.getSegmentPathWithExtension(areaVpath.toString(), segment.getName()));					
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validateSegment:  looking for Segment file at   " + segmentFileVpath); 
					}
					CSFile segmentFile = csClient.getFile(segmentFileVpath);
					// kind 1 is a simple file
					if ((segmentFile != null) && (segmentFile.getKind() == 1) ) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("validateSegment:  segment is valid - " + segment.getId());
						}
						continue;
					} else {
						LOGGER.error("validateSegment: Segment file not found - " + segmentFilePath);
						throw new PageVariantInvalidSegmentException(); 
					}
				} else {
					LOGGER.error("validateSegment: segment name in variant [" + segment.getName() 
							+ "] does not match Site Map [" + segmentFilePath + "]");
					throw new PageVariantInvalidSegmentException(); 
				}
			}
		} catch (CSException e) {
			LOGGER.error("validatePageVariant: error ", e);
			throw new PageVariantServiceException(e);
		} catch (BusinessException e) {
			LOGGER.error("validatePageVariant: error ", e);
			throw new PageVariantServiceException(e);
		}
	}

	/**
	 * Saves the page against the Site loaded from the site vpath. It declares no checked
	 * exceptions, so callers do no error handling around the save.
	 */
	protected void updatePage(CSClient csClient, Page page, String projectId, String siteId) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updating page to " + page.getVPath());
		}
		LiveSiteContextService lsContext = LiveSiteContextServiceFactory.getInstance(csClient);
		CSVPath siteVPath = StoreServiceHelper.getSiteVPath(csClient, projectId, siteId);
		Site site = lsContext.getBusinessSite().getSite(siteVPath.toString());
		lsContext.getBusinessPage().updatePage(page, site, false);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updated page at " + page.getVPath());
		}
	}

}
