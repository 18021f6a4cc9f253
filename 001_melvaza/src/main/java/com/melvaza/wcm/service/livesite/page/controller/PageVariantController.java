/*
 * Exposes REST endpoints under /projects/{projectId} that list, read, create, update, rename and
 * delete the variants of a site page, and that list, add, remove and replace the segments inside
 * one variant. Every handler follows the same path: it takes a CSClient from the inherited
 * getCSClient(), gets a PageVariantService from PageVariantServiceFactory.instance(), passes the
 * path variables and body straight through, and returns the service result, which Spring writes as
 * the response body. A static map, shared by all instances, ties each handler method name to the
 * permission operation that guards it. One exception handler turns a PageVariantServiceException
 * from any handler into an HTTP 500 that carries the exception message.
 */
package com.melvaza.wcm.service.livesite.page.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.livesite.model.page.VariantRenameRequest;
import com.melvaza.model.StatusResponse;
import com.melvaza.model.StatusType;
import com.melvaza.permission.PermissionAwareController;
import com.melvaza.permission.controller.AbstractPermissionAwareController;
import com.melvaza.permission.model.PermissionsOperation;
import com.melvaza.wcm.service.livesite.page.OperationStatus;
import com.melvaza.wcm.service.livesite.page.PageVariantAmbiguousSegmentException;
import com.melvaza.wcm.service.livesite.page.PageVariantData;
import com.melvaza.wcm.service.livesite.page.PageVariantDuplicateException;
import com.melvaza.wcm.service.livesite.page.PageVariantRequest;
import com.melvaza.wcm.service.livesite.page.PageVariantService;
import com.melvaza.wcm.service.livesite.page.PageVariantServiceException;
import com.melvaza.wcm.service.livesite.page.PageVariantServiceFactory;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The Controller to serve up services to manage Page Variants
 */
@Controller
@RequestMapping("/projects/{projectId}")
public class PageVariantController extends AbstractPermissionAwareController implements PermissionAwareController
{
	private static final Log LOGGER = LogFactory.getLog(PageVariantController.class);
	
	private static final String SWAGGERUI_200_SUCCESS = "<b>success</b> : Successful operation.\n\n";
	private static final String SWAGGERUI_401 = "Unauthorized - Invalid or missing IWAUTH cookie.";
	private static final String SWAGGERUI_403 = "Forbidden - User does not have permissions on this operation.";
	private static final String SWAGGERUI_500 = "Service error - Encountered an unexpected error.";
	/**
	 * Each PAGE_VARIANT_ string names one failure the service can report and ends in two newlines.
	 * Several of them can then be appended into one 500 message, as the annotations below do, and
	 * each entry stays separated by a blank line.
	 */
	private static final String PAGE_VARIANT_FAILED = "PageVariantService.failed: general failure.\n\n";
    private static final String PAGE_VARIANT_PAGE_NOT_FOUND = "PageVariantService.pageNotFound: page specified cannot be found\n\n";
    private static final String PAGE_VARIANT_VARIANT_NOT_FOUND = "PageVariantService.pageVariantNotFound: Page variant not found.\n\n";
    private static final String PAGE_VARIANT_DUPLICATE_NAME = "PageVariantService.duplicatePageVariantName: operation not allowed: will result in duplicate variant names.\n\n";
    private static final String PAGE_VARIANT_AMBIGUOUS_SEGMENTS = "PageVariantService.ambiguousSegments: operation not allowed: will result in more than one variant with same segment.\n\n";
    private static final String PAGE_VARIANT_INVALID_SEGMENTS = "PageVariantService.invalidPageVariant: operation not allowed: will result in invalid variant with no Segement of invalid Segments.\n\n";

    /**
     * Filled once in the static block and shared by every instance. The keys are the exact Java
     * method names of the handlers below, so renaming a handler leaves its entry keyed by a name
     * that no longer exists. Each value gives the permission name, and says that the object comes
     * from a path variable and that the variable is pageId.
     */
    private static Map<String, PermissionsOperation> pageVariantMethodToOperationMap = new HashMap<>();
    /**
     * Holds the same text as the path-variable name used in the URL templates and in each
     * permission entry.
     */
    public static final String PAGE_ID = "pageId";

    static {
        // Four read handlers require project.preview: the three here and getVariantSegments at the
        // end. Every entry gives the pageId path variable as its object source, so even for
        // variant and segment operations it is the page id, not the variant or segment id, that
        // names the object.
        pageVariantMethodToOperationMap.put("getVariants", new PermissionsOperation("project.preview", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("getVariantsForVersion", new PermissionsOperation("project.preview", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("getVariant", new PermissionsOperation("project.preview", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        // The eight handlers that change variants or their segments require item.site.page.edit
        // instead of project.preview.
        pageVariantMethodToOperationMap.put("updateVariant", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("updateVariants", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("addVariant", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("deleteVariant", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("renameVariant", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("addVariantSegment", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("deleteVariantSegment", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        pageVariantMethodToOperationMap.put("replaceVariantSegment", new PermissionsOperation("item.site.page.edit", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
        // getVariantSegments only reads, so like the first three entries it takes project.preview,
        // even though it comes after the edit entries.
        pageVariantMethodToOperationMap.put("getVariantSegments", new PermissionsOperation("project.preview", PermissionsOperation.ObjectSource.PATH_VARIABLE, "pageId"));
    }

    /**
     * Returns the static map itself, the same instance for every controller object and every call.
     */
    @Override
    public Map<String, PermissionsOperation> getPermissionMap()
    {
        return pageVariantMethodToOperationMap;
    }

	@ExceptionHandler(PageVariantServiceException.class)  
    @ResponseBody	
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)  
    public StatusResponse handleServiceException(Exception ex, HttpServletResponse response) {  
    	 // The result pairs ERROR with a one-element message array. An exception whose message is
    	 // "x" gives ERROR with ["x"], and one with a null message gives an array holding a single
    	 // null.
    	 StatusResponse sR = new StatusResponse(StatusType.ERROR, new String[]{ex.getMessage()});
         return sR;
    }

    /**
     * Lists a page's variants with the same service method as getVariantsForVersion, but passes an
     * empty string as the version; what an empty version selects is up to the service. For GET
     * /projects/p/sites/s/pages/{pageId}/variants, projectId binds to p and siteId to s.
     */
    @ApiOperation(	value = "List Page Variants. On invalid variants (no Segments or Segment no longer exist, the hasInvalidSegment flag will be set to true. "
            + "For each Segment where segmentValid is true, cloutType will indicate whether the Segment is a Cloud Segment.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variants", method = RequestMethod.GET)
	public @ResponseBody 
		List<PageVariantData> getVariants(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId
			) throws  PageVariantServiceException
	{
		// getCSClient() comes from AbstractPermissionAwareController. The client is fetched on
		// each request and handed to the service as an argument instead of being kept in a field.
		CSClient client = getCSClient();
		// The factory is asked for the service on every call, and no handler keeps a service
		// reference of its own.
		PageVariantService service = PageVariantServiceFactory.instance();
		// The empty string is the only difference from getVariantsForVersion, which passes its
		// {version} path segment here.
		return service.getPageVariants(client, projectId, siteId, pageId, "");
	}

    /**
     * Same as getVariants, with the extra {version} segment passed through unchanged. For example,
     * .../pages/abc/2/variants calls getPageVariants with pageId "abc" and version "2".
     */
    @ApiOperation(value = "List Page Variants. On invalid variants (no Segments or Segment no longer exist, the hasInvalidSegment flag will be set to true")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
            @ApiResponse(code = 401, message = SWAGGERUI_401),
            @ApiResponse(code = 403, message = SWAGGERUI_403),
            @ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND)
    })
    @RequestMapping(value = "/sites/{siteId}/pages/{pageId}/{version}/variants", method = RequestMethod.GET)
    public @ResponseBody
    List<PageVariantData> getVariantsForVersion(
            @ApiParam(value = "Estudio Project name") @PathVariable String projectId,
            @ApiParam(value = "site name") @PathVariable String siteId,
            @ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
            @ApiParam(value = "Version of the page") @PathVariable String version
    ) throws  PageVariantServiceException
    {
        CSClient client = getCSClient();
        PageVariantService service = PageVariantServiceFactory.instance();
        return service.getPageVariants(client, projectId, siteId, pageId, version);
    }

	/**
	 * Fetches one variant by the variantId path segment. The service does the lookup and works out
	 * each segment's validity flags, and its failures still reach handleServiceException.
	 */
	@ApiOperation(	value = "Get a Page Variant by variant Id. Returns empty if not found. The hasInvalidSegment flag will be set to true if this variant has no Segments, " +
            " or contains some Segment that no longer exists." + 
			" For each Segment where segmentValid is true, cloudType will indicate whether the Segment is a Cloud Segment.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variants/{variantId}", method = RequestMethod.GET)
	public @ResponseBody 
		PageVariantData getVariant(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "Variant id")@PathVariable String variantId
			) throws  PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The variant id goes to the service as the raw path string, with no parsing or decoding
		// here.
		return service.getPageVariant(client, projectId, siteId, pageId, variantId);
	}
	
    /**
     * Creates a variant from a JSON body posted to the singular /variant path. The body's id is
     * ignored, so the id in the returned PageVariantData is one the service assigns. Because of
     * consumes and produces, Spring answers a request with a different Content-Type or Accept
     * header itself, and this method is never called.
     */
    @ApiOperation(	value = "Add a Page Variant. If successful the variant id of the added Page Variant will be returned.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_DUPLICATE_NAME
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody
		PageVariantData addVariant(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "PageVariant Data entries in JSON form. The 'id' field will be ignored") @RequestBody PageVariantRequest pageVariant)
					throws PageVariantDuplicateException, PageVariantAmbiguousSegmentException, PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The service gets the whole request object along with the page coordinates. The checks
		// for duplicate names and ambiguous segments happen inside it, as the exceptions declared
		// on this method show.
		return service.addPageVariant(client, projectId, siteId, pageId, pageVariant);
	}
	 	
	/**
	 * Updates a single variant. Unlike addVariant, the body must carry the id, and since the path
	 * holds no variantId that id alone chooses the target. This PUT shares the /variant path with
	 * addVariant's POST, so only the HTTP method tells the two apart.
	 */
	@ApiOperation(	value = "Update a Page Variant.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND + PAGE_VARIANT_DUPLICATE_NAME
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody 
		PageVariantData updateVariant(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "PageVariant Data entries in JSON form. The 'id' field is required") @RequestBody PageVariantRequest pageVariant)
				throws PageVariantDuplicateException, PageVariantAmbiguousSegmentException, PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// Returns whatever variant data the service builds after the update; the request object is
		// not echoed back from here.
		return service.updatePageVariant(client, projectId, siteId, pageId, pageVariant);
	}
	
	@ApiOperation(	value = "Update Page Variants.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND + PAGE_VARIANT_DUPLICATE_NAME
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variants", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody 
		Map<String,Object> updateVariants(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "PageVariant Data entries in JSON form. The 'id' field is required") @Valid @RequestBody Collection<PageVariantRequest>  pageVariants)
				throws PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The whole collection goes to the service in one call, so splitting it into per-variant
		// work and putting together the result map both happen there.
		return service.updatePageVariants(client, projectId, siteId, pageId, pageVariants);
	}
	
	/**
	 * Renames the variant chosen by variantId in the path. Of the body, only getName() is used: a
	 * request whose name is Summer ends up calling renamePageVariant with "Summer".
	 */
	@ApiOperation(	value = "Rename a Page Variant.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_DUPLICATE_NAME
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}/rename", method = RequestMethod.PUT, consumes = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody 
		PageVariantData renameVariant(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "Page Variant Id") @PathVariable String variantId,
			@ApiParam(value = "New name for this Page Variant") @RequestBody VariantRenameRequest renameRequest)
				throws PageVariantDuplicateException, PageVariantAmbiguousSegmentException, PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The name is forwarded unchanged. Any check for an empty, missing or duplicate name is
		// left to the service, which can raise PageVariantDuplicateException.
		return service.renamePageVariant(client, projectId, siteId, pageId, variantId, renameRequest.getName());
	}

    /**
     * Deletes one variant and returns an OperationStatus from the service instead of variant data.
     * The DELETE mapping takes no request body, so everything it needs comes from the path.
     */
    @ApiOperation(	value = "Delete a Page Variant.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}", method = RequestMethod.DELETE)
	public @ResponseBody 
		OperationStatus deleteVariant(
				@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
				@ApiParam(value = "site name") @PathVariable String siteId, 
				@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
				@ApiParam(value = "Page Variant Id") @PathVariable String variantId)
				throws PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The variant is named only by the path, and the singular /variant/{variantId} form
		// matches the other single-variant write routes.
		return service.deletePageVariant(client, projectId, siteId, pageId, variantId);
	}	

	/**
	 * Returns the segments of one variant as PageVariantData.VariantSegmentData items. The path
	 * shares /variant/{variantId}/segments with addVariantSegment and differs only by GET.
	 */
	@ApiOperation(	value = "Get all segments of a Page Variant. . For each Segment where segmentValid is true, cloudType will indicate whether the Segment is a Cloud Segment.")	
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}/segments", method = RequestMethod.GET)
	public @ResponseBody 
		Collection<PageVariantData.VariantSegmentData> getVariantSegments(
				@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
				@ApiParam(value = "site name") @PathVariable String siteId, 
				@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
				@ApiParam(value = "Page Variant Id") @PathVariable String variantId
			)
					throws PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The service looks up the page and then the variant, so either one missing shows up as a
		// service failure handled by handleServiceException.
		return service.getPageVariantSegments(client, projectId, siteId, pageId, variantId);
	}

    /**
     * Adds one segment, sent as a PageVariant.VariantSegment body. That is the model type, not the
     * PageVariantData.VariantSegmentData that getVariantSegments returns. The result is the whole
     * variant after the change, not just the new segment.
     */
    @ApiOperation(	value = "add a segment to a Page Variant.")	
    @ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
    		@ApiResponse(code = 401, message = SWAGGERUI_401),
    		@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}/segments", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody 
		PageVariantData addVariantSegment(
			@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
			@ApiParam(value = "site name") @PathVariable String siteId, 
			@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
			@ApiParam(value = "Page Variant Id") @PathVariable String variantId,
			@ApiParam(value = "The segment id and segment name in JSON formj") @RequestBody PageVariant.VariantSegment  segment)
					throws PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// Checks against ambiguous or invalid segments are done by the service, not in this
		// method.
		return service.addPageVariantSegment(client, projectId, siteId, pageId, variantId, segment);
	}

	/**
	 * Removes the segment chosen by segmentId and returns the variant as it stands afterwards. The
	 * path uses the singular /segment/{segmentId}, not the plural /segments collection path used
	 * for listing and adding.
	 */
	@ApiOperation(	value = "delete a segment from a Page Variant.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			@ApiResponse(code = 401, message = SWAGGERUI_401),
			@ApiResponse(code = 403, message = SWAGGERUI_403),
			@ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}/segment/{segmentId}", method = RequestMethod.DELETE)
	public @ResponseBody 
		PageVariantData deleteVariantSegment(
					@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
					@ApiParam(value = "site name") @PathVariable String siteId, 
					@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
					@ApiParam(value = "Page Variant Id") @PathVariable String variantId,
					@ApiParam(value = "Id of segemnt to delete from the Page Variant") @PathVariable String segmentId)
							throws PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// Both ids come from the path, so this DELETE sends no body. A segment that is not part of
		// the variant is left for the service to report.
		return service.deletePageVariantSegment(client, projectId, siteId, pageId, variantId, segmentId);
	}	
	
	 /**
	  * Swaps the segment named by segmentId for the one in the body with a single POST. Unlike
	  * addVariantSegment, no consumes is set, so the mapping is not limited by Content-Type,
	  * although Spring still has to convert the body into a VariantSegment.
	  */
	 @ApiOperation(	value = "replace a segment in a Page Variant.")	
	 	@ApiResponses(value = {
			    @ApiResponse(code = 200, message = SWAGGERUI_200_SUCCESS),
			    @ApiResponse(code = 401, message = SWAGGERUI_401),
			    @ApiResponse(code = 403, message = SWAGGERUI_403),
			    @ApiResponse(code = 500, message = SWAGGERUI_500 + "\n\n" + PAGE_VARIANT_FAILED + PAGE_VARIANT_PAGE_NOT_FOUND
					   + PAGE_VARIANT_VARIANT_NOT_FOUND
					   + PAGE_VARIANT_AMBIGUOUS_SEGMENTS
					   + PAGE_VARIANT_INVALID_SEGMENTS)
	 	})
	@RequestMapping(value = "/sites/{siteId}/pages/{pageId}/variant/{variantId}/segment/{segmentId}/replace", method = RequestMethod.POST)
	public @ResponseBody 
		PageVariantData replaceVariantSegment(
				@ApiParam(value = "Estudio Project name") @PathVariable String projectId, 
				@ApiParam(value = "site name") @PathVariable String siteId, 
				@ApiParam(value = "Base64 encoded area relative path of the .page file") @PathVariable String pageId,
				@ApiParam(value = "Page Variant Id") @PathVariable String variantId,
				@ApiParam(value = "Id of segemnt to replace in the Page Variant") @PathVariable String segmentId,
				@ApiParam(value = "The segment Id and name that will replace the specified segment") @RequestBody PageVariant.VariantSegment replacementSegment)
						throws  PageVariantServiceException
	{
		CSClient client = getCSClient();
		PageVariantService service = PageVariantServiceFactory.instance();
		// The old segment id comes from the path and the new segment from the body, and both reach
		// the service in one call instead of as a delete followed by an add.
		return service.replacePageVariantSegment(client, projectId, siteId, pageId, variantId, segmentId, replacementSegment);
	}	

}
