/*
 * Previews a runtime page in normal or edit mode. The first constructor decides whether preview is
 * possible: it is when the mode is palette template edit or component edit, the layout is fixed or
 * an embedded grid, or the containers do not overlap. Otherwise the page is flagged, and transform
 * throws a RenderingException. The second constructor builds runtime containers and components
 * from a Page model. renderPaletteComponentPage renders one component. It shows text/xml output as
 * escaped XML and HTML output as is, with extra wrappers on fixed layouts. It detokenizes the
 * result with PageTokenContainer and writes a JSON map to the servlet response.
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

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * <h2> A Page that supports viewing in both normal mode and in edit on the
 * run.</h2>
 *
 */
public class PreviewPage extends RuntimePage
{
	static final long serialVersionUID = -3234010183679245420L;

    protected String mVPath = null;
    /**
     * Set only by the first constructor when the containers overlap, and checked by transform.
     */
    protected boolean mUnableToPreview = false;
    /**
     * Set only in the no-components branch of the first constructor. renderHtmlComponent reads it
     * to decide whether to add the fixed-layout wrappers.
     */
    protected boolean mIsFixedLayout = false;
    protected PageProperties mPageProperties = null;

    protected PreviewPage ()
    {}

    public PreviewPage(PreviewRequestContext rc, PageProperties pageProperties,
                       List<RuntimeContainer> containers, Map<String, RuntimeComponent> components,
                       String vPath, boolean noComponents, RuntimeModule module)

    {
        mVPath = vPath;

        Seed seed = rc.getSeed();
        PreviewModes mode = seed.getMode();
        
        mPageProperties = pageProperties;
        mModule = module;

        PageLayoutConfigInfo pageLayoutConfigInfo = pageProperties.getPageLayoutConfigInfo();
        
        // The site's layout config is passed together with the page's own object. No return value
        // is kept, so the call matters only through its effect on these objects.
        PageLayoutConfigInfo.calcLayoutConfigInfo(
        		rc.getSite().getPageLayoutConfigInfo(), pageLayoutConfigInfo);

        // The page previews normally when any of these holds. For example, a plain preview mode
        // with overlapping containers and a layout that is neither fixed nor an embedded grid goes
        // to the else branch.
        if (mode == PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE ||
            mode == PreviewModes.COMPONENT_EDIT ||
            pageLayoutConfigInfo.isFixedLayoutId() ||
            !TabledLayout.isContainerOverlap(containers) ||
            pageLayoutConfigInfo.isEmbeddedGridLayout())
        {            
            rc.setPageName(VPathHelper.getInstance().getPageName(mVPath));

            // With components, init receives the containers and components directly.
            if (!noComponents)
            {
                init(rc, pageProperties, module, containers, components);
            }
            else
            {
                // now the case where the page has no components
                if (mode == PreviewModes.COMPONENT_EDIT)
                {
                    // In component-edit mode the site's layout config replaces the page's, both on
                    // this page and on pageProperties.
                    mPageLayoutConfigInfo = seed.getSite().getPageLayoutConfigInfo();
                    pageProperties.setPageLayoutConfigInfo(mPageLayoutConfigInfo);
                }

                // init runs with empty collections, and the real component map and containers are
                // put in place afterward.
                init(rc, pageProperties, module, new ArrayList<RuntimeContainer>(), new HashMap<String, RuntimeComponent>());

                mComponents = components;
                // This is read after the possible component-edit replacement, so it reflects the
                // site config in that mode.
                mIsFixedLayout = pageProperties.getPageLayoutConfigInfo().isFixedLayoutId();

                // The list is cast to ContainerProperties here, so every element must really be
                // one, or a ClassCastException follows.
                for (ContainerProperties cp: (List<ContainerProperties>) (List) containers)
                {
                    mContainers.put(cp.getID(), cp);
                }
            }
        }
        else
        {
            // Overlapping containers: the page cannot be previewed
            mUnableToPreview = true;

            // init is skipped on this path, so these fields are set here to empty lists and to the
            // page's own config.
            mPreControllers = new ArrayList<>();
            mPostControllers = new ArrayList<>();
            mPageLayoutConfigInfo = pageProperties.getPageLayoutConfigInfo();
        }

    }

    /**
     * Builds the runtime model from a Page without any mode or overlap checks, so mUnableToPreview
     * stays false. Each component must have container properties.
     */
    public PreviewPage(Page page, RequestContext rc)
    {
        mVPath = page.getVPath();

        Map<String,RuntimeComponent> components = new HashMap<String,RuntimeComponent>();

        // Construct the runtime models for the ContainerProperties and the RuntimeComponents
        List<RuntimeContainer> containers = new ArrayList<RuntimeContainer>( page.getComponents().size() );

        Iterator<PageComponent> it = page.getComponents().iterator();
        while( it.hasNext() )
        {
            PageComponent pc = it.next();
            // Each container is built from its component's container properties and carries that
            // component's id, which also keys the component map.
            RuntimeContainer euc = new RuntimeContainer(pc.getContainerProperties().getRootElement(), pc.getId());
            euc.setComponentID(pc.getId());
            containers.add(euc);

            Element component = pc.toElement();
            RuntimeComponent ec = new RuntimeComponent(component, true);
            components.put( pc.getId() , ec );
        }

        // init page
        init(rc, page.getProperties(), page.getModule(), containers, components);
    }

    @Override
    public String transform(RequestContext context)
    {
       // Rejects pages the first constructor flagged as having overlapping containers, using code
       // 592.
       if (mUnableToPreview)
       {
          throw new RenderingException(592, "Components Overlap");
       }
       return getBaseTransform(context);
    }

    /**
     * Lets subclasses reach RuntimePage.transform without the overlap check.
     */
    protected String getBaseTransform(RequestContext context)
    {
       return super.transform(context);
    }

    /**
     * Renders the requested component and writes it to the response as json.
     * If the output content type is text/xml, the component output is shown
     * as escaped xml; otherwise it is returned as the html content.
     * @param context The Request Context
     * @throws Exception If an error occurs
     */
    public void renderPaletteComponentPage(PreviewRequestContext context) throws Exception
    {
        // The page type's output content type decides between the escaped XML path and the HTML
        // path.
        Output output = context.getPageLayoutConfig().getPageType().getOutput();
        new ExtensionContext(context.getParameters(),
                             context.getSite(), context.getLocale());

        // The component is looked up by the context's component id. An unknown id raises a
        // RuntimeException that names both the id and the page.
        RuntimeComponent component = this.getComponent(context.getComponentId());
        if (null == component)
        {
            throw new RuntimeException("PreviewPage unable to find the requested component id '"+
                                       context.getComponentId()+"' on page named '"+context.getPageName()+
                                       "'");
        }
        
        // The current component is set for the render and cleared in finally, even if rendering
        // throws.
        context.setThisComponent(component);
        try
        {
            if ("text/xml".equals(output.getContentType()))
            {
                renderNonHtmlComponent(component, context);
            }
            else
            {
                renderHtmlComponent(component, context);
            }
        }
        finally
        {
        	context.setThisComponent(null);
        }
    }

    /**
     * Handles the rendering if the output content type is text/xml.
     * @param rc The COmponent to render
     * @param context The Request Context
     * @throws Exception If an error occurs
     */
    private void renderNonHtmlComponent(RuntimeComponent rc, PreviewRequestContext context) throws Exception
    {
        SeedParser sp = context.getSeedParser();

        Map cmpModel = new HashMap();
        Map cmpDataModel = null;

        // A data model map exists only in component preview. Otherwise null is passed to transform
        // and no dataModel key is written.
        if (sp.isComponentPreview())
        {
            cmpDataModel = new HashMap();
            cmpModel.put("dataModel", cmpDataModel);
        }

        cmpModel.put("id", context.getComponentId());

        ComponentTransformData xsltData = rc.transform(context, cmpDataModel);

        StringBuffer buff = new StringBuffer();

        try
        {
            // The output is wrapped in a root element so that several top-level elements form one
            // document. Each child is then serialized separately, with a newline after each.
            DOMWrapper dom = new DOMWrapper("<root>" + xsltData.getData() + "</root>");

            StringBuffer xmlData = new StringBuffer();
            NodeList nl = dom.selectNodes("/root/*");
            for (int i=0; i < nl.getLength(); i++)
            {
                xmlData.append(new DOMWrapper(nl.item(i)).toString(true, true));
                xmlData.append("\n");
            }

            buff.append("<pre>\n");
            // Escaping makes the browser show the XML markup as text inside the pre block.
            buff.append(StringEscapeUtils.escapeHtml(xmlData.toString()));
            buff.append("</pre>\n");
        }
        catch (SAXParseException e)
        {
            // When the output is not well-formed XML, a localized error message and the validation
            // report are shown instead.
            ValidationHandler vh = DOMWrapper.simpleValidate("<root>"+xsltData.getData()+"</root>");

            buff.append("<b>");
            buff.append(context.getPreviewMessageResources().getMessage("error.previewpage.invalidXml"));
            buff.append("</b><br/><pre>\n");
            buff.append(vh.toString());
            buff.append("</pre>\n");
        }
        // Now detokenize
        PageTokenContainer tokens = new PageTokenContainer(context.getComponentId());
        // Detokenizing runs on the escaped and wrapped text, not on the raw component output.
        tokens.parseNodes(buff.toString());
        tokens.init(context);
        tokens.preRender(context);
        StringWriter detokenizedOutput = new StringWriter();
        tokens.render(new PrintWriter(detokenizedOutput), context);
        cmpModel.put("html", detokenizedOutput.toString());

        if (xsltData.isError())
        {
            cmpModel.put("isError", true);
        }

        ServletResponse response = context.getResponse();
        // The JSON body is sent with a text/plain content type in UTF-8.
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(JsonUtils.toJson(cmpModel));
    }


    /**
     * This will handle the rendering if this component is an HTML type.
     * @param rc   The COmponent to render
     * @param context The Request Context
     * @throws Exception If an error occurs
     */
    private void renderHtmlComponent(RuntimeComponent rc, PreviewRequestContext context) throws Exception
    {
        SeedParser sp = context.getSeedParser();
        Map cmpModel = new HashMap();
        Map cmpDataModel = null;

        if (sp.isComponentPreview())
        {
            cmpDataModel = new HashMap();
            cmpModel.put("dataModel", cmpDataModel);
        }

        ComponentTransformData xsltData = rc.transform(context, cmpDataModel);

        // In component preview the data model also receives the transform's model under "xml", and
        // a copy of the request parameters without "_dc".
        if (sp.isComponentPreview())
        {
            cmpDataModel.put("xml", xsltData.getModel());

            HashMap contextParams = new HashMap(context.getParameters());
            contextParams.remove("_dc");
            cmpDataModel.put("contextParams", contextParams);
        }

        // The container is looked up by the component's id, so it must exist and have a non-null
        // background color.
        ContainerProperties cp = (ContainerProperties) mContainers.get(rc.getID());

        cmpModel.put("id", context.getComponentId());

        // An empty background color is sent as "transparent", and any other value is sent
        // unchanged.
        if (0 != cp.getBackgroundColor().length())
            cmpModel.put("backgroundColor", cp.getBackgroundColor());
        else if (0 == cp.getBackgroundColor().length())
            cmpModel.put("backgroundColor", "transparent");

        String componentHtml = xsltData.getData();

        // For fixed layout pages, wrap the component html in padding/margin
        // divs and a spacer.
        if (mIsFixedLayout)
        {
            componentHtml = "<div style='padding:1px 0;'>"
                            + "<div style='margin:-1px 0;'>"
                            + componentHtml
                            + "<div class='iw-preview-spacer'></div>"
                            + "</div></div>";
        }

        // Now detokenize
        PageTokenContainer tokens = new PageTokenContainer(context.getComponentId());
        tokens.parseNodes(componentHtml);
        tokens.init(context);
        tokens.preRender(context);
        StringWriter detokenizedOutput = new StringWriter();
        tokens.render(new PrintWriter(detokenizedOutput), context);
        cmpModel.put("html", detokenizedOutput.toString());

        // The html is still sent when the transform reports an error; the flag only adds
        // isError=true.
        if (xsltData.isError())
        {
            cmpModel.put("isError", true);
        }

        ServletResponse response = context.getResponse();
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().print(JsonUtils.toJson(cmpModel));
    }

    /**
     * @return Returns true if the page cannot be rendered.
     */
    public boolean isUnableToPreview()
    {
       return mUnableToPreview;
    }

    public String getVPath()
    {
        return mVPath;
    }


}
