/*
 * Renders a page, or a single component of it, ahead of request time from runtime containers,
 * components and end-user forms. transform renders the whole page through the inherited base
 * transform. It records any failure in the attached PageGeneration and returns empty output in
 * that case. transformCreative renders the component named by the context in several steps. It
 * strips in-context edit attributes, then feeds the result through a token container: parse, init,
 * pre-render, then render.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimeEUForm;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;
import com.melvaza.livesite.runtime.page.PageTokenContainer;
import com.melvaza.livesite.runtime.page.PageTokenVariableComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A page used for pre-rendering.
 */
public class PreRenderedPage extends PreviewPage
{
	// methods //

	/**
	 * Constructors.
	 */
	public PreRenderedPage()
	{
		super();
	} // PreRenderedPage()

	public PreRenderedPage(PrerenderingContext rc, PageProperties pageProperties,
			List<RuntimeContainer> containers, Map<String, RuntimeComponent> components,
			String vPath, RuntimeModule module,
			Map<String, RuntimeEUForm> runtimeEndUserForms)
	{
		super();
		// The VPath is set before init, which receives the rest of the page data.
		mVPath = vPath;
		init(rc, pageProperties, module, containers, components, runtimeEndUserForms);
	} // PreRenderedPage(PrerenderingContext, PageProperties, List, Map, String, RuntimeModule, Map)

	/**
	 * Accessors.
	 */
	public PageGeneration getPageGeneration()
	{
		return mPageGeneration;
	} // getPageGeneration()

	public void setPageGeneration(PageGeneration pageGeneration)
	{
		mPageGeneration = pageGeneration;
	} // setPageGeneration(PageGeneration)


	// instance data //

	protected PageGeneration mPageGeneration;

	// methods //

	/**
	 * Content Generation.
	 */
	public String transform(PrerenderingContext prc)
	{

		String html = null;

		try
		{
			// setPageGeneration must have been called beforehand, since the error path below
			// records into mPageGeneration.
			html = getBaseTransform(prc);
		}
		catch (Throwable t)
		{
			// Any Throwable, including Errors, is recorded and replaced by an empty string, so one
			// failed page does not stop the caller.
			mPageGeneration.addRenderingError(t);
			html = "";
		}

		return html;

	} // transform(PrerenderingContext)

	public String transformCreative(PrerenderingContext context) throws Exception
	{
		String html = null;

		// The component ID comes from the context; the component is then made the context's
		// current one before it is transformed.
		RuntimeComponent component = getComponent(context.getComponentId());

		context.setThisComponent(component);

		ComponentTransformData xformData = component.transform(context, null);

		if (xformData.isError())
		{
			// An error flag on the transform result becomes a checked exception rather than
			// partial output.
			throw new Exception("Error in component rendering.");
		}

		html = xformData.getData();

		// Edit attributes are removed before token parsing, so they do not reach the rendered
		// output.
		Matcher m = PageTokenVariableComponent.REGEX_IN_CONTEXT_EDIT_ATTRIBUTES.matcher(html);
		html = m.replaceAll("");	// strip in-context edit attributes

		PageTokenContainer componentTokenPole = new PageTokenContainer(context.getComponentId());

		// The steps run in order: parse the nodes, initialise them, pre-render them, then render.
		componentTokenPole.parseNodes(html);
		componentTokenPole.init(context);
		componentTokenPole.preRender(context);

		StringWriter strWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strWriter);

		componentTokenPole.render(writer, context);
		// The PrintWriter is flushed so all rendered text is in the StringWriter before it is
		// read.
		writer.flush();
		return strWriter.toString();

	} // transformCreative(PrerenderingContext)


} // PreRenderedPage
