/*
 * Renders pages during page generation as a PreviewPage subtype. Its constructor always calls init
 * with the given containers and components, with no preview-mode or overlap checks. transform
 * renders the whole page through the base RuntimePage path and passes any failure to the
 * PageGeneration, which must be set first. transformCreative renders a single component and strips
 * its in-context edit attributes. It then runs the component html through the PageTokenContainer
 * steps in order: parse, init, preRender, render.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;
import com.melvaza.livesite.runtime.page.PageTokenContainer;
import com.melvaza.livesite.runtime.page.PageTokenVariableComponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Represents a page that is pre rendered for page generation.
 */
public class PreRenderedPage extends PreviewPage
{
    protected PageGeneration mPageGeneration;

    public PreRenderedPage()
    {
        super();
    }

    public PreRenderedPage(PrerenderingContext rc, PageProperties pageProperties,
            List<RuntimeContainer> containers, Map<String, RuntimeComponent> components, String vPath,
            RuntimeModule module)
    {
        mVPath = vPath;
        init(rc, pageProperties, module, containers, components);

    }

    public PageGeneration getPageGeneration()
    {
        return mPageGeneration;
    }

    public void setPageGeneration(PageGeneration pageGeneration)
    {
        mPageGeneration = pageGeneration;
    }

    /**
     * This overloads PreviewPage.transform(RequestContext) rather than overriding it, so only
     * calls typed with a PrerenderingContext reach it. mPageGeneration must be set first, or the
     * catch block itself throws NullPointerException.
     */
    public String transform(PrerenderingContext prc)
    {
        try
        {
           // getBaseTransform skips the overlap check that PreviewPage.transform applies.
           return getBaseTransform(prc);
        }
        catch (Throwable t)
        {
            // Not fatal: record the error with the generation process and move on.
            mPageGeneration.addRenderingError(t);
        }
        // After a recorded failure the page contributes empty output.
        return "";
    }

    public String transformCreative(PrerenderingContext prc) throws Exception
    {
        String html = null;
        // The component to render is chosen by prc's component id. The context is left pointing at
        // that component after the method returns.
        RuntimeComponent component = getComponent(prc.getComponentId());
        prc.setThisComponent(component);
        ComponentTransformData xformData = component.transform(prc, null);
        if (xformData.isError())
        {
           // A component error stops rendering, whereas transform only records its errors.
           throw new Exception("Error in component rendering.");
        }

        html = xformData.getData();

        // remove any edit attributes
        html = PageTokenVariableComponent.REGEX_IN_CONTEXT_EDIT_ATTRIBUTES
                .matcher(html).replaceAll("");

        PageTokenContainer componentTokenPole = new PageTokenContainer(
                prc.getComponentId());
        // tokenize the component html
        componentTokenPole.parseNodes(html);
        componentTokenPole.init(prc);
        componentTokenPole.preRender(prc);

        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);

        componentTokenPole.render(writer, prc);

        // The flush pushes everything written through the PrintWriter into the StringWriter before
        // the text is read.
        writer.flush();
        return strWriter.toString();
    }
}
