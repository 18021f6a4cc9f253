/*
 * Serves a provider lookup as JSON. The form's name, parent and vpath are passed with the request
 * locale to a new ProviderService, which runs against the LiveSite content client, and the
 * result's nodes are written straight to the response body.
 */
package com.melvaza.livesite.web.rules.provider;

import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;
import com.melvaza.livesite.rules.ui.provider.impl.ProviderService;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = {"/rules/provider"})
public class ProviderController extends LivesiteController {

	@RequestMapping(value = {"/get"})
	public String get(@ModelAttribute("providerForm") ProviderForm providerForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			LiveSiteContextService liveSiteContext = getLiveSiteContext(request, response);
			ProviderService providerService = new ProviderService();
			ProviderResult providerResult = providerService.executeProvider(liveSiteContext.getCSClient(), providerForm.getName(), providerForm.getParent(), providerForm.getVpath(), request.getLocale());
			// Set before getWriter so the writer encodes the JSON as UTF-8.
			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().print(JsonUtils.toJson(providerResult.getNodes()));
		} catch (Exception e) {
			// Any failure, checked or not, from the context, provider or writer reaches the caller
			// only as a ServletException.
			throw new ServletException(e);
		}
		// Returning null renders no view, because the body is already written.
		return null;
	}
}
