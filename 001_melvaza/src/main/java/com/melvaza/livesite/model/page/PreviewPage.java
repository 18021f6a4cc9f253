/*
 * Builds a preview version of a runtime page and renders it, either as a whole page or one
 * component at a time for the palette. The first constructor uses the seed's preview mode and the
 * page layout to decide whether overlapping containers make the page unpreviewable; if so, `init`
 * is skipped and `transform` throws. Otherwise it either runs a normal `init`, or (with
 * `noComponents`) runs `init` empty and then fills `mComponents` and `mContainers` directly.
 * `renderPaletteComponentPage` finds the requested component and chooses the XML or HTML renderer.
 * Both renderers transform the component, detokenize the result through a `PageTokenContainer` and
 * write a JSON model to the response.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.layout.impl.TabledLayout;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimeEUForm;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.page.PageTokenContainer;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.xsl.ext.web.ExtensionContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Adds the page vpath, an overlap flag and a fixed-layout flag to `RuntimePage`, and adds
 * single-component rendering for the palette.
 */
public class PreviewPage extends RuntimePage {
    static final long serialVersionUID = -3234010183679245420L;
    /**
     * VPath to the Page
     */
    protected String mVPath = null;
    /**
     * If set to true, then the component will not render due to possible container overlap
     */
    protected boolean mUnableToPreview = false;
    /**
     * True if the component is in a fixed layout page
     */
    protected boolean mIsFixedLayout = false;
    /**
     * Set only by the first constructor; the second one hands the page's properties straight to
     * `init`.
     */
    protected PageProperties mPageProperties = null;

    /**
     * Leaves every field at its default, so the page counts as previewable and not fixed-layout.
     */
    protected PreviewPage() {
        super();
    }

    /**
     * Control depends on the preview mode in `rc`'s seed, on whether the containers overlap, and
     * on `noComponents`. It ends in one of three states: unpreviewable, fully initialised, or
     * initialised empty with components and containers attached afterwards.
     */
    public PreviewPage(PreviewRequestContext rc, PageProperties pageProperties, List<RuntimeContainer> containers, Map<String, RuntimeComponent> components, String vPath, boolean noComponents, RuntimeModule module, Map<String, RuntimeEUForm> runtimeEndUserForms) {
        super();
        mVPath = vPath;
        Seed seed = rc.getSeed();
        PreviewModes mode = seed.getMode();
        mPageProperties = pageProperties;
        mModule = module;

        //Calculate Layout Config info
        PageLayoutConfigInfo pageLayoutConfigInfo = pageProperties.getPageLayoutConfigInfo();
        // Receives the site's layout config together with the page's own before the checks below
        // read the page's config.
        PageLayoutConfigInfo.calcLayoutConfigInfo(rc.getSite().getPageLayoutConfigInfo(), pageLayoutConfigInfo);

        // All five conditions must hold to block preview: the mode is neither palette editing nor
        // component editing, the layout is not fixed, `TabledLayout` reports overlap, and the
        // layout is not an embedded grid. For example, in COMPONENT_EDIT mode overlapping
        // containers still reach `init`.
        if ((mode != PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE) && ((mode != PreviewModes.COMPONENT_EDIT)) && !pageLayoutConfigInfo.isFixedLayoutId() && TabledLayout.isContainerOverlap(containers) && !pageLayoutConfigInfo.isEmbeddedGridLayout()) {
            mUnableToPreview = true;
            // `init` is skipped on this path, so the controller lists and layout config are set
            // here to leave them non-null.
            mPreControllers = new ArrayList<>();
            mPostControllers = new ArrayList<>();
            mPageLayoutConfigInfo = pageProperties.getPageLayoutConfigInfo();
        }
        else {
            // The page name is derived from the vpath and stored in the context before `init`
            // runs.
            rc.setPageName(VPathHelper.getInstance().getPageName(mVPath));
            if (noComponents == false) {
                init(rc, pageProperties, module, containers, components, runtimeEndUserForms);
            } else {
                // In component editing the site's layout config from the seed replaces the page's,
                // and it is written back into `pageProperties` so that `init` reads the same
                // config.
                if (mode == PreviewModes.COMPONENT_EDIT) {
                    mPageLayoutConfigInfo = seed.getSite().getPageLayoutConfigInfo();
                    pageProperties.setPageLayoutConfigInfo(mPageLayoutConfigInfo);
                }
                // `init` gets empty containers and components. The real components are then
                // assigned as they are, and containers are registered by ID, so
                // `renderHtmlComponent` can find each component's `ContainerProperties`.
                init(rc, pageProperties, module, new ArrayList<>(), new HashMap<>(), runtimeEndUserForms);
                mComponents = components;
                // Set only on this path, and it is the only place where `mIsFixedLayout` can
                // become true; it makes `renderHtmlComponent` wrap its output.
                mIsFixedLayout = pageProperties.getPageLayoutConfigInfo().isFixedLayoutId();
                for (ContainerProperties cp : containers) {
                    mContainers.put(cp.getID(), cp);
                }
            }
        }
    }

    /**
     * Converts a `Page` model into the runtime containers, components and forms that `init`
     * expects, with no overlap check.
     */
    public PreviewPage(Page page, RequestContext rc) {
        super();
        final String variantId = "15368";
        mLogger.debug("========PreviewPage constructor: using variantId " + variantId);
        mVPath = page.getVPath();
        Map<String, RuntimeComponent> components = new HashMap<>();
        List<RuntimeContainer> containers = new ArrayList<>(page.getComponents().size());
        for (PageComponent pc : page.getComponents()) {
            // Each page component yields one container and one component, both keyed by the
            // component's id; each component gets the fixed `variantId` with `adminMode` true.
            RuntimeContainer euc = new RuntimeContainer(pc.getContainerProperties().getRootElement(), pc.getId());
            euc.setComponentID(pc.getId());
            containers.add(euc);
            Element component = pc.toElement();
            RuntimeComponent ec = new RuntimeComponent(component, variantId, true);
            components.put(pc.getId(), ec);
        }
        Map<String, RuntimeEUForm> runtimeEndUserForms = new HashMap<>();
        new ArrayList<>(page.getEUForms().size());
        for (Iterator<PageEUForm> it = page.getEUForms().iterator(); it.hasNext(); ) {
            PageEUForm pageEUForm = it.next();
            RuntimeEUForm runtimeEUForm = new RuntimeEUForm(pageEUForm);
            // Forms are keyed by their init component id, so a later form with the same id
            // replaces an earlier one.
            runtimeEndUserForms.put(runtimeEUForm.getInitComponentId(), runtimeEUForm);
        }
        init(rc, page.getProperties(), page.getModule(), containers, components, runtimeEndUserForms);
    }

    /**
     * Renders the page, failing when its containers overlap.
     *
     * @return The rendered page
     */
    @Override
    public String transform(RequestContext context) {
        // `mUnableToPreview` comes only from the overlap check in the first constructor.
        if (mUnableToPreview) {
            throw new RenderingException(RenderingException.ERROR_COMPONENT_OVERLAP, "Components Overlap");
        } else {
            return getBaseTransform(context);
        }
    }

    /**
     * Calls the inherited `transform` directly, without the overlap check above.
     */
    protected String getBaseTransform(RequestContext context) {
        return super.transform(context);
    }

    /**
     * Renders a single component for the palette flow.
     *
     * @param context
     * @throws Exception
     */
    public void renderPaletteComponentPage(PreviewRequestContext context) throws Exception {
        // Determine the output options to use
        Output output = context.getPageLayoutConfig().getPageType().getOutput();

        new ExtensionContext(context.getParameters(), context.getSite(), context.getLocale());

        // Get the component for which we need to render a preview
        RuntimeComponent component = getComponent(context.getComponentId());
        // The requested id must match a key in `mComponents`; otherwise rendering stops with an
        // exception that names the component and the page.
        if (null == component) {
            throw new RuntimeException("PreviewPage unable to find the requested component id '" + context.getComponentId() +
                    "' on page named '" + context.getPageName() + "'");
        }

        // The component is set as the context's "this" component while it renders.
        context.setThisComponent(component);
        try {
            // XML output is shown escaped and formatted; everything else is rendered as HTML.
            if ("text/xml".equals(output.getContentType())) {
                renderNonHtmlComponent(component, context);

            } else {
                renderHtmlComponent(component, context);
            }

        } finally {
            // Cleared in `finally` so the context never keeps the component after a render fails.
            context.setThisComponent(null);
        }
    }

    /**
     * Shows the component's XML output as escaped, pretty-printed text inside `pre`, or a
     * validation report if the output is not well-formed.
     */
    private void renderNonHtmlComponent(RuntimeComponent rc, PreviewRequestContext context) throws Exception {
        SeedParser sp = context.getSeedParser();
        Map cmpModel = new HashMap();
        Map cmpDataModel = null;
        // A data model is created and attached only in component preview; otherwise `null` is
        // passed to the transform.
        if (sp.isComponentPreview()) {
            cmpDataModel = new HashMap();
            cmpModel.put("dataModel", cmpDataModel);
        }


        cmpModel.put("id", context.getComponentId());
        ComponentTransformData xsltData = rc.transform(context, cmpDataModel);
        StringBuffer buff = new StringBuffer();

        try {
            // Wrapping the output in `<root>` lets it parse even when it has several top-level
            // elements; each top-level element is then formatted on its own line.
            DOMWrapper dom = new DOMWrapper("<root>" + xsltData.getData() + "</root>");
            StringBuffer xmlData = new StringBuffer();

            NodeList nl = dom.selectNodes("/root/*");
            for (int i = 0; i < nl.getLength(); i++) {
                xmlData.append(new DOMWrapper(nl.item(i)).toString(true, true));
                xmlData.append("\n");
            }

            buff.append("<pre>\n");
            buff.append(StringEscapeUtils.escapeHtml4(xmlData.toString()));
            buff.append("</pre>\n");
        } catch (SAXParseException e) {
            ValidationHandler vh = DOMWrapper.simpleValidate("<root>" + xsltData.getData() + "</root>");
            buff.append("<b>");
            buff.append(context.getPreviewMessageResources().getMessage("error.previewpage.invalidXml"));
            buff.append("</b><br/><pre>\n");
            buff.append(vh.toString());
            buff.append("</pre>\n");
        }

        // The token container must go through `parseNodes`, `init` and `preRender`, in that order,
        // before `render` writes the detokenized markup.
        PageTokenContainer tokens = new PageTokenContainer(context.getComponentId());
        tokens.parseNodes(buff.toString());
        tokens.init(context);
        tokens.preRender(context);

        StringWriter detokenizedOutput = new StringWriter();
        tokens.render(new PrintWriter(detokenizedOutput), context);

        cmpModel.put("html", detokenizedOutput.toString());
        if (xsltData.isError()) {
            cmpModel.put("isError", true);
        }
        ServletResponse response = context.getResponse();
        // The JSON model holds the id, the html, `isError` when the transform failed and, in
        // component preview, `dataModel`.
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(JsonUtils.toJson(cmpModel));
    }

    /**
     * Renders the component's HTML output, adding its container's background colour and, for fixed
     * layouts, a spacer wrapper.
     */
    private void renderHtmlComponent(RuntimeComponent rc, PreviewRequestContext context) throws Exception {
        SeedParser sp = context.getSeedParser();
        Map cmpModel = new HashMap();
        Map cmpDataModel = null;
        if (sp.isComponentPreview()) {
            cmpDataModel = new HashMap();
            cmpModel.put("dataModel", cmpDataModel);
        }


        ComponentTransformData xsltData = rc.transform(context, cmpDataModel);
        // In component preview the transform's XML model and the request parameters are exposed.
        // The parameter copy drops `_dc` so that the original parameter map is left unchanged.
        if (sp.isComponentPreview()) {
            cmpDataModel.put("xml", xsltData.getModel());
            HashMap contextParams = new HashMap(context.getParameters());
            contextParams.remove("_dc");
            cmpDataModel.put("contextParams", contextParams);
        }

        // Looked up by the component's own ID, which the constructors use as the container key.
        ContainerProperties cp = mContainers.get(rc.getID());
        cmpModel.put("id", context.getComponentId());
        // An empty background colour is sent as "transparent"; any other value is passed through
        // unchanged.
        if (0 != cp.getBackgroundColor().length()) {
            cmpModel.put("backgroundColor", cp.getBackgroundColor());
        } else if (0 == cp.getBackgroundColor().length()) {
            cmpModel.put("backgroundColor", "transparent");
        }


        String componentHtml = xsltData.getData();
        if (mIsFixedLayout) {
            // The 1px padding, offset by a -1px margin, keeps child margins inside the wrapper,
            // and the spacer div closes the fixed-layout block.
            componentHtml = "<div style='padding:1px 0;'><div style='margin:-1px 0;'>"
                    + componentHtml + "<div class='iw-preview-spacer'></div></div></div>";

        }

        PageTokenContainer tokens = new PageTokenContainer(context.getComponentId());
        tokens.parseNodes(componentHtml);
        tokens.init(context);
        tokens.preRender(context);

        StringWriter detokenizedOutput = new StringWriter();
        tokens.render(new PrintWriter(detokenizedOutput), context);

        cmpModel.put("html", detokenizedOutput.toString());
        if (xsltData.isError()) {
            cmpModel.put("isError", true);
        }
        ServletResponse response = context.getResponse();
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(JsonUtils.toJson(cmpModel));
    }

    public boolean isUnableToPreview() {
        return mUnableToPreview;
    }

    public String getVPath() {
        return mVPath;
    }

}
