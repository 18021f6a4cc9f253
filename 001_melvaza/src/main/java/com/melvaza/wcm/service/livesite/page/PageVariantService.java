package com.melvaza.wcm.service.livesite.page;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.model.page.PageVariant;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>This is interface to operate on <em>page variants</em>. The page variants are similar in concept to page families:
 * in a CMS, one page is used to fulfill variety of use cases with the help of segment business rules (location based,
 * responsive web etc.). While page families use their own approach to store configuration the page variants use
 * inclusion/inheritance stack in the form of XML reference file and segment assignment in the extended attribute.</p>
 *
 * <h2>Model</h2>
 * <dl>
 *   <dt>Content Server</dt>
 *   <dd>A repository managed by Livesite which holds data with correlation
 *      to a Website Application Project. This data represents what gets published to live web.
 *   </dd>
 *   <dt>Website Application</dt>
 *   <dd>A logical structure in Content Server that represents an application being
 *      worked on by field agents and employees working with documents checked out from that structure.
 *   </dd>
 *   <dt>Store</dt>
 *   <dd>The location in Content Server where submitted data resides.</dd>
 *   <dt>Page Variant</dt>
 *   <dd>A variation of content of a page and its metadata in the project branch that is independent from
 *       content/metadata of base page</dd>
 *   <dt>Reference File</dt>
 *   <dd>An &lt;instance&gt; xml file in _ref folder in folder named by segment</dd>
 *
 * </dl>
 */

public interface PageVariantService {

    /**
     * Message indicator prefix.
     */
    String PREFIX = "PageVariantService.";

    /**
     * Message indicator when this service encountered problems but does not know what really happened.
     */
    String SERVICE_FAILED= PREFIX+"failed";

    /**
     * Message indicator when the PageVariantService cannot find the page.
     */
    String PAGE_NOT_FOUND = PREFIX + "pageNotFound";

    /**
     * Message indicator when the PageVariantService cannot use the given resource as a page.
     */
    String INVALID_PAGE = PREFIX + "invalidPage";

    /**
     * Message indicator when the PageVariantService cannot find the page variant.
     */
    String PAGE_VARIANT_NOT_FOUND = PREFIX + "pageVariantNotFound";

    /**
     * Message indicator when the PageVariantService cannot add the page variant because its name is is not unique.
     */
    String PAGE_VARIANT_DUPLICATE_NAME = PREFIX + "duplicatePageVariantName";

    /**
     * Message indicator when two or more reference files fall into the requested segment path, so
     * no single variant can be picked for it. PageVariantAmbiguousSegmentException carries it.
     * addPageVariant, updatePageVariant, addPageVariantSegment and replacePageVariantSegment
     * declare that exception. deletePageVariantSegment and renamePageVariant do not. With PREFIX
     * the full key reads "PageVariantService.ambiguousSegments". Every indicator in this interface
     * is built the same way, so a message lookup keyed on these strings must hold the prefixed
     * form. Changing PREFIX or a suffix changes the key that callers and message bundles see.
     */
    String PAGE_VARIANT_AMBIGUOUS_SEGMENTS = PREFIX + "ambiguousSegments";

    /**
     * Message indicator when at least one reference is invalid, meaning it would impair the
     * experience with a LiveSite environment of a different version.
     * PageVariantInvalidSegmentException carries it. addPageVariant, updatePageVariant and the
     * three segment-stack methods declare it: add, delete and replace. The full key is
     * "PageVariantService.invalidPageVariant". Its suffix names the variant, not the segment, so a
     * lookup must use this exact string rather than one built from the exception's class name.
     * This differs from the per-variant flag in PageVariantData, which reports invalidity in
     * returned data without throwing.
     */
    String PAGE_VARIANT_INVALID = PREFIX + "invalidPageVariant";

    /**
     * Message indicator when refreshing associations fails.
     * PageVariantAssociationsRefreshException carries it, under the full key
     * "PageVariantService.associationsRefreshFailed". No method in this interface names that
     * exception in its throws clause. It extends PageVariantServiceException, which every method
     * here declares, so callers receive it through that base type. To handle it apart from other
     * failures, test for the subclass or compare the message with this constant before falling
     * back to the generic case. Otherwise it reads like any other service failure, including
     * SERVICE_FAILED.
     */
    String ASSOCIATIONS_REFRESH_FAILED = PREFIX + "associationsRefreshFailed";

    /**
     * Returns list of page variants of the given page.
     *
     * @param client     context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param pageId     this page's unique id
     * @return list (probably empty) of page variants of the page
     * @throws PageVariantPageNotFoundException if the pagePath does not exists
     */
    List<PageVariantData> getPageVariants( CSClient client, String storeName, String projectId, String pagePath, String pageId )
    throws PageVariantPageNotFoundException, PageVariantServiceException;

    /**
     * Finds unique page variant using its id.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId  variant's id
     * @return data about page variant containing its name, id, assigned segment and flags if it was invalidated by changes in the system
     * @throws PageVariantPageNotFoundException if the pagePath does not exists
     */
    PageVariantData getPageVariant( CSClient client, String storeName, String projectId, String pagePath, String variantId )
    throws PageVariantPageNotFoundException, PageVariantServiceException;

    /**
     * Add a new pageVariant with the given name and optional segment. An empty segment means the base.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param pageVariantRequest  variant's name and segment to assign (optional and may be partially empty)
     * @return data about page variant containing its name, id, assigned segment and flags if it was invalidated by changes in the system
     * @throws PageVariantDuplicateException if there is already a page variant with the given name
     * @throws PageVariantPageNotFoundException if the pagePath does not exists
     */
    PageVariantData addPageVariant( CSClient client, String storeName, String projectId, String pagePath, PageVariantRequest pageVariantRequest )
            throws PageVariantPageNotFoundException, PageVariantDuplicateException, PageVariantAmbiguousSegmentException, PageVariantInvalidSegmentException, PageVariantServiceException;

    /**
     * Delete a pageVariant.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId  id of variant to delete
     * @return the deleted page variant's Operation status
     * @throws PageVariantPageNotFoundException if the pagePath does not exists
     */
    OperationStatus deletePageVariant( CSClient client, String storeName, String projectId, String pagePath, String variantId )
    throws PageVariantPageNotFoundException, PageVariantServiceException;

    /**
     * Assign a different segment to the page variant, this may also rename the page variant.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param pageVariantRequest  variant info to update: new name and new segment
     * @return data about page variant containing its name, id, assigned segment and flags if it was invalidated by changes in the system
     * @throws PageVariantDuplicateException if there is already a page variant with the given name
     * @throws PageVariantInvalidSegmentException if the requested segment is invalid, e.g. it is a different version from the one used in the system
     */
    PageVariantData updatePageVariant( CSClient client, String storeName, String projectId, String pagePath, PageVariantRequest pageVariantRequest )
    throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantDuplicateException, PageVariantAmbiguousSegmentException, PageVariantInvalidSegmentException, PageVariantServiceException;

    /**
     * Assigns different segments to several page variants, this may also rename them.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param pageVariantRequest  variants info to update: new name and new segment
     * @return results of the update
     * @throws PageVariantServiceException if the update fails
     */
    Map<String,Object> updatePageVariants( CSClient client, String storeName, String projectId, String pagePath, Collection<PageVariantRequest> pageVariantRequest )
            throws PageVariantServiceException;

    /**
     * Simply changes the pageVariant name.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId         id of page variant to rename
     * @param variantNewName    page variant's new name
     * @return data about page variant containing its name, id, assigned segment and flags if it was invalidated by changes in the system
     * @throws PageVariantDuplicateException    if there is already a page variant with the given name
     */
    PageVariantData renamePageVariant( CSClient client, String storeName, String projectId, String pagePath, String variantId, String variantNewName )
    throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantDuplicateException, PageVariantServiceException;

    /**
     * Retrieves list of segments assigned to this page variant.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId         id of page variant which stack of segments to retrieve
     * @return collection of segments representing the stack of segments and inclusions
     * @throws PageVariantNotFoundException if page variant with given id does not exist
     */
    Collection<PageVariantData.VariantSegmentData> getPageVariantSegments(
            CSClient client, String storeName, String projectId, String pagePath, String variantId
    )
    throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantServiceException;

    /**
     * Adds a segment assignment to the specified target in the segment inclusion stack of this page variant.
     * Even the base page variant has a segment, it is always lowest. It must exist to have an inclusion; the segment will be added above for inclusion by a different engine.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId         id of page variant which stack is added to
     * @param segment           added segment info (name and definition or segment path)
     * @return data about page variant containing its name, id, assigned segments and flag if it was invalidated by changes in the system
     * @throws PageVariantPageNotFoundException        if the pagePath does not exists
     * @throws PageVariantNotFoundException   if the page variant with given id does not exist
     * @throws PageVariantInvalidSegmentException if the requested segment is invalid, e.g. it is a different version from the one used in the system
     * @throws PageVariantServiceException
     */
    PageVariantData addPageVariantSegment(
        CSClient client, String storeName, String projectId, String pagePath, String variantId, PageVariant.VariantSegment segment
    )
    throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantAmbiguousSegmentException, PageVariantInvalidSegmentException, PageVariantServiceException;

    /**
     * Removes segment with given name from the inclusion stack of this page variant.
     * Even the base page variant has a segment, it is always lowest. It must exist to have an inclusion; the segment will be added above for inclusion by a different engine.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param variantId         id of page variant which stack is deleted from
     * @param segmentName       name of segment which assignment is being deleted
     * @return data about page variant containing its name, id, assigned segments and flag if it was invalidated by changes in the system
     * @throws PageVariantPageNotFoundException        if the pagePath does not exists
     * @throws PageVariantNotFoundException if the page variant with given id does not exist
     * @throws PageVariantInvalidSegmentException if the requested segment is invalid, e.g. it is a different version from the one used in the system
     * @throws PageVariantServiceException
     */
    PageVariantData deletePageVariantSegment( CSClient client, String storeName, String projectId, String pagePath, String variantId, String segmentName )
    throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantInvalidSegmentException, PageVariantServiceException;

    /**
     * Replaces segment in the inclusion stack of this page variant with a different one.
     * Even the base page variant has a segment, it is always lowest. It must exist to have an inclusion; the segment will be added above for inclusion by a different engine.
     *
     * @param client  context to run Content Server SDK commands against.
     * @param storeName  Store Name this Page is part of
     * @param projectId  the live site project or branch
     * @param pagePath   path to show/edit page variants
     * @param pageId     this page's unique id
     * @param variantId         id of page variant which stack is deleted from
     * @param newSegment        updated segment info (name and definition)
     * @return data about page variant containing its name, id, assigned segments and flag if it was invalidated by changes in the system
     * @throws PageVariantPageNotFoundException        if the pagePath does not exists
     * @throws PageVariantNotFoundException if the page variant does not exist
     * @throws PageVariantInvalidSegmentException if the requested segment is invalid, e.g. it is a different version from the one used in the system
     * @throws PageVariantServiceException
     */
    PageVariantData replacePageVariantSegment( CSClient client, String storeName, String projectId, String pagePath, String pageId, String variantId, PageVariant.VariantSegment newSegment )
            throws PageVariantPageNotFoundException, PageVariantNotFoundException, PageVariantAmbiguousSegmentException, PageVariantInvalidSegmentException,PageVariantServiceException;

}
