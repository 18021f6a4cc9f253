/*
 * Builds a renderable component from its XML definition and turns it into HTML for each request.
 * The constructor's call to parse copies the chosen variant's Properties and Data, or else the
 * default segment's, into one document stored under key "0" in mProperties. It also copies every
 * variant into variantsData. On each request, transform gets a stylesheet and, for server-rendered
 * engines, builds a per-request copy of the model with External results and DCR or summary content
 * inserted. It then wraps the output in $PRE_COMPONENT/$POST_COMPONENT markers, may add EC
 * tracking attributes, and finally copies stored Datum text back into the model. Any exception
 * during rendering is turned into an error ComponentTransformData rather than thrown.
 */
package com.melvaza.livesite.runtime.model.page;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalAjaxOutputGenerator;
import com.melvaza.livesite.external.ExternalCall;
import com.melvaza.livesite.layout.impl.BaseGridLayoutRenderer;
import com.melvaza.livesite.model.property.DCRProperty;
import com.melvaza.livesite.model.property.SummaryProperty;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.optimostwinner.transformer.WinnerPageTransformer;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.cache.Key;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.experiencecenter.utils.ECRuntimeUtil;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.runtime.model.component.ComponentTransformData;
import com.melvaza.livesite.system.Constants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * The component is a runtime object that renders a specific Component
 */
public class RuntimeComponent extends Component implements Serializable {

    /**
     * Transient, so it is null after deserialization; readObject creates it again, and every
     * method here depends on it being non-null.
     */
    protected transient Log mLogger = LogFactory.getLog(getClass());

    public static final String PARAM_SELECT_AJAX = "selectXpath";

    /**
     * Fixed at 1 together with the default serialized form that writeObject keeps.
     */
    static final long serialVersionUID = 1L;

    /**
     * Set by parse from ContainerProperties/CacheTime; returned by getCacheTime and written out by
     * toElement.
     */
    private long mCacheTime = 0;

    /**
     * parse stores exactly one entry, key "0": a Document whose root is a copied Properties
     * element with the selected Data element appended under it. The constructor,
     * getInitialParameters, getConstants and the error path all cast this value to Document.
     */
    protected Map mProperties = new HashMap();
    
    /**
     * Maps each Variant's ID attribute to a Document holding copies of that variant's Properties
     * and Data. A repeated ID keeps only the last one, since HashMap.put replaces. The values are
     * Documents, which is why buildComponentTransformData casts them.
     */
    protected Map<String, Node> variantsData = new HashMap<String, Node>();

    /**
     * Read from the SelectedSkin element in parse; it is part of the per-instance cache key built
     * in getCacheKey.
     */
    protected String mSelectedSkin = "";

    /**
     * The constructor argument itself, kept without a copy and assigned only after parse returns,
     * so parse must not read this field.
     */
    protected Element mXml = null;

    /**
     * Points at the Data element attached inside the stored "0" document. It therefore reflects
     * the variant parse selected, not the variant of any later request.
     */
    protected Element mDatumXML = null;
    
    protected String mDatumType = "";

    protected String mBaseComponentPath = "";

    protected String mBaseComponentVersion = "";

    /**
     * Taken from the Checksum attribute, or computed from Segments when that attribute is empty; a
     * blank value makes getCacheKey build a key per instance.
     */
    protected String mChecksum = "";

    /**
     * Must be set before parse runs, because parse uses it to choose between the variant and the
     * default sections.
     */
    protected String variantId = "";

    public static final String BODY = "body";

    public static final String ATTR_DIVKEY = "div";
    public static final String ATTR_SPANKEY = "span";
    public static final String SUBMIT = "onsubmit";
    public static final String IWOV_RESOURCES = "iwov-resources";
    public static final String TYPE = "Type";
    public static final String ID = "ID";

    public static final String STYLE_START_TAG = "<style>";
    public static final String STYLE_END_TAG = "</style>";
    public static final String ATTR_BG_COLOR = "background-color";
    public static final String CSS_PROP_DELIM = ";";

    //  Xpath to extract the default content from component properties.
    public static final String XPATH_DEFAULT_PROPERTIES = "./Segments/Segment[@ID='0']/Properties";
    /**
     * parse appends the Data selected by this path under the copied Properties element, giving the
     * /Properties/Data shape that buildComponentTransformData looks for.
     */
    public static final String XPATH_DEFAULT_DATA = "./Segments/Segment[@ID='0']/Data";
    //  XPATHES to extract content from a given variant.
    protected static final String PLACE_HOLDER_VARIANT_ID = "__VARIANT_ID__";
    public static final String XPATH_VARIANT_ELEMENT = "./Variants/Variant";
    public static final String XPATH_VARIANT_PROPERTIES = "./Variants/Variant[@ID='"+PLACE_HOLDER_VARIANT_ID+"']/Properties";
    public static final String XPATH_VARIANT_DATA = "./Variants/Variant[@ID='"+PLACE_HOLDER_VARIANT_ID+"']/Data";

    /**
     * Constructor
     * 
     * @param root
     *            Element for PageView
     * @param adminMode
     *            if true the call is Admin call for component preview
     */
    public RuntimeComponent(Element root, String variantId, boolean adminMode) {
        super();
        // Assigned before parse is called, since parse reads variantId to pick the Properties and
        // Data sections.
        this.variantId = variantId;
        // parse throws a RuntimeException when the chosen Properties or Data section is not
        // unique, so a malformed definition makes construction fail.
        parse(root);
        mXml = root;
        if (adminMode) {
            // In admin mode, the root of each stored properties document gets Admin set to
            // Constants.TRUE. Only mProperties is marked here; the documents in variantsData are
            // left unchanged.
            Iterator<Document> iter = mProperties.values().iterator();
            while (iter.hasNext()) {
                Document cp = iter.next();
                cp.getRootElement().addAttribute("Admin", Constants.TRUE);
            }
        }
    }

    /**
     * Returns the cache time read from the container properties
     * 
     * @return
     */
    public long getCacheTime() {
        // The value comes from parse; 0 means parse has not set it.
        return mCacheTime;
    }

    /**
     * get base component instance path of this component
     * 
     * @return
     */
    public String getBaseComponentPath() {
        return mBaseComponentPath;
    }

    /**
     * get base component instance version of this component
     * 
     * @return
     */
    public String getBaseComponentVersion() {
        return mBaseComponentVersion;
    }

    /**
     * Returns SelectedSkin for this component
     * 
     * @return skin selected to be used with this instance of the component
     */
    public String getSelectedSkin() {
        return mSelectedSkin;
    }

    /**
     * Sets SelectedSkin for this component
     * 
     * @param selectedSkin
     *            skin to be used with this instance of the component
     */
    public void setSelectedSkin(String selectedSkin) {
        mSelectedSkin = selectedSkin;
    }

    /**
     * Gets the xml representation of this component
     * 
     * @return xml
     */
    public Element getComponentXml() {
        return mXml;
    }
    
    public String getDatumType(){
       return mDatumType;
    }

    /**
     * Returns the data portion of this component in its DOM representation
     * 
     * @return
     */
    public Element getComponentDataXml() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getComponentDataXml: returns " + mDatumXML.asXML());
        }
        return mDatumXML;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public Key getCacheKey(RequestContext context){
        // Uses the name of the first segment in the user profile, or Segment.DEFAULT's name when
        // the profile has no segments.
        UserProfile up = context.getSession().getUserProfile();
        String segName = null;
        if(up.getSegments().size()>0){
            segName = up.getSegments().first().getName();
        }else{
            mLogger.warn("user segment is empty defaulting");
            segName = Segment.DEFAULT.getName();
        }
        // A component without a checksum gets a key built from the page key, component ID,
        // segment, locale, skin and getChecksum30 of the request parameters. Instances therefore
        // share no cache entries. The context must be a BaseRequestContext, because both branches
        // cast it.
        if(StringUtils.isEmpty(mChecksum)){
            mLogger.warn("Old style component detected, using component cache for each instance (not efficient)");
            return new LivesiteKey(((BaseRequestContext)context).getPage().getKey(), mID, segName, context.getLocale().toString(), mSelectedSkin,getChecksum30(context.getParameters()));
        }else{
            // With a checksum present, key creation is left entirely to the request context's
            // component cache key generator.
            return ((BaseRequestContext)context).getComponentCacheKeyGenerator().createKey(((BaseRequestContext)context));
        }
    }

    /**
     * Copy the component data tree (of the context's variant, or the default
     * one), fetch any External content and insert the results to complete the
     * data tree. DCR and summary properties are then populated.
     * 
     * @param context
     * @return ComponentTransformData
     */
    public ComponentTransformData buildComponentTransformData(BaseRequestContext context, Map<String, Object> m) {

        Document componentDom;
        ComponentTransformData xformData;
        Document externalDom;
        EventTimer events = null;

        if (mLogger.isInfoEnabled()) {
            events = new EventTimer("buildComponentTransformData:" + mID);
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("buildComponentTransformData: use data from mProperties[0]");
        }

        Document cp;
       
        // The request's variant wins when variantsData holds it; otherwise the stored "0" document
        // is used, which may itself be the variant chosen at construction.
        if (variantsData.size() > 0 && variantsData.get(context.getVariantId()) != null) {
        	cp = (Document)variantsData.get(context.getVariantId());
        } else {
        	cp = (Document) mProperties.get("0");
        }
        componentDom = Dom4jUtils.newDocument();
        // Deep-copies the root so that optimization, External insertion and DCR population change
        // only this request's tree, never the stored document.
        componentDom.setRootElement(cp.getRootElement().createCopy());
        // The optimization recipe for this component's ID selects items inside the copied tree
        // before anything else reads it.
        context.getOptimostContext().getRecipe(mID).selectOptimizedItems(componentDom.getRootElement());
        xformData = new ComponentTransformData();
        
        // The same Document is given to the rendering data and to xformData, so later edits to it
        // are visible through both.
        context.getThisComponentRenderingData().setModel(componentDom);
        xformData.setModel(componentDom);

        
        if (mLogger.isInfoEnabled()) {
            events.set("Component.executeExternal");
        }
        
        // executeExternal is inherited; its result is checked for an error marker below and then
        // merged into the model.
        externalDom = executeExternal(context, m);
        
        if (mLogger.isInfoEnabled()) {
            events.set("Check for errors");
        }
        // An Errors node under /Data/Result only flags the result as an error and logs the whole
        // external document; the merge still goes ahead.
        if (null != externalDom.selectSingleNode("/Data/Result/Errors")) {
            xformData.setIsError(true);
            mLogger
                    .error("---ERROR DETECTED IN EXTERNAL CALL: START: external DOM---\n" + externalDom.asXML() + "\n---END: external DOM---\n");
        }

        // Insert the external dom as the data element.
        Element data4j = (Element) componentDom.selectSingleNode( "/Properties/Data" );

        // Without a /Properties/Data element there is no place to merge into, so the external root
        // element is added to the document itself.
        if ( null == data4j )
        {
            componentDom.add( externalDom.getRootElement() );
        }
        else
        {
            if (mLogger.isInfoEnabled()) {
                events.set("Add result document to model");
            }
            // Replace the External declarations in properties with the
            // External result.
            List<Element> externals = data4j.elements("External");
            // Removes every External child first, so the declarations are replaced by their
            // results rather than kept next to them.
            Iterator<Element> i = externals.iterator();
            while( i.hasNext() )
            {
                data4j.remove(i.next());
            }
            // Each result child is detached before being added, because a dom4j element can have
            // only one parent; this moves the children out of the external document.
            for (Iterator it = externalDom.getRootElement().elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                data4j.add(e.detach());
            }

        }
        if (mLogger.isInfoEnabled()) {
            events.set("Inserted external DOM into component DOM");
        }
        if (mLogger.isInfoEnabled()) {
            events.set("Populate DCR properties");
        }

        // A summary takes precedence: when one exists, the DCR check is skipped, so at most one of
        // the two fetches runs.
        if(SummaryProperty.checkIfSummaryExists( context, componentDom )) {
            SummaryProperty.fetchSummaryDCRXML( context, componentDom );
        } else if(DCRProperty.checkIfDCRPresent( context, componentDom )) {
            DCRProperty.fetchDCRXML( context, componentDom );
        }

        if (mLogger.isInfoEnabled()) {
            // events is created only when info logging is enabled, which is why every use of it
            // sits behind the same check.
            events.reset();
            mLogger.info(events);
        }
        return xformData;
    }

    /**
     * Generate a component within a page. The component is rendered and
     * inserted within the HTML.
     * 
     * @param context
     * @return component contents
     */
    public ComponentTransformData transform(BaseRequestContext context, Map<String, Object> m) {

        // Uses a new default RuntimeStylesheetFactory for each call.
        return transform(context, m, new RuntimeStylesheetFactory());

    }
    
    private List<Node> findDatumElements(Element mDatumElement) {
       // An XPath starting with // is evaluated from the document root. It therefore finds every
       // Datum under any Data in the whole document that holds the element, not only those below
       // the element itself.
       XPath xPath= DocumentHelper.createXPath("//Data/Datum");
       List<Node> nodes = xPath.selectNodes(mDatumElement);
       return nodes;
    }
    
    private RuntimeEUForm getRuntimeEUFormElement(BaseRequestContext context) {
        RuntimeEUForm runtimeEUForm = null;
        try {
            // Any failure is logged and yields null; getFormDefinition and setFormDefinition both
            // accept that null.
            runtimeEUForm = context.getPage().getEndUserForm(mID);
        } catch (Exception ex) {
            mLogger.error("Error while getting runtimeEUForm ",ex);
        }
        
       return runtimeEUForm;
    }
    private void transformDatum(BaseRequestContext context, ComponentTransformData xformData){
          // Runs only when the CTL flag is set. For each Datum in the model's Data, it copies the
          // text of the first stored Datum with the same ID. For example, model Datum ID="d1" with
          // text "old" and stored ID="d1" with "new" ends as "new". A Datum without an ID, or with
          // no match, is left as it is.
          if (context.isCTLFlag()) {
             try{
             List<Node> nodes= xformData.getModel().getRootElement().element("Data").selectNodes("Datum");
             List<Node> datumNodes=findDatumElements(mDatumXML);
             for (Node node : nodes) {
                Element datum=(Element)node;
                String datumId=datum.attributeValue(ID);
              
                  if(mLogger.isDebugEnabled()) {
                     mLogger.debug("datum element :"+ Dom4jUtils.toString(datum));
                  }
                for (Node datumNode : datumNodes) {
                   Element element= (Element)datumNode;
                   String attributeValue=element.attributeValue(ID);
                   
                   if(mLogger.isDebugEnabled()) {
                      mLogger.debug("datum element from mDatumXML :"+ Dom4jUtils.toString(element));
                   }
                   if (datumId != null && attributeValue != null && datumId.equals(attributeValue)) {
                      node.setText(element.getText());

                      if(mLogger.isDebugEnabled()) {
                         mLogger.debug("Dautm content updated  :"+ node.getText());
                      }
                      break;
                   }
                }                 
             }
             
             if(mLogger.isDebugEnabled()) {
                mLogger.debug("Xformdata after transformation :"+ xformData.getData());
             }
          }
         catch (Exception ex) {
          mLogger.error("Error in transforming  Datum ",ex);
        }
      }
    }

    /**
     * Generate a component within a page using the stylesheet from the factory.
     * 
     * @param context
     * @param stylesheetFactory
     * @return component contents
     */
    public ComponentTransformData transform(BaseRequestContext context, Map<String, Object> m,
            RuntimeStylesheetFactory stylesheetFactory) {

        RuntimeStylesheet stylesheet;
        EventTimer events = null;

        if (mLogger.isInfoEnabled()) {
            events = new EventTimer("transform:" + mID);
        }

        try {

            if (mLogger.isInfoEnabled()) {
                events.set("Fetch stylesheet");
            }

            // The stylesheet depends on both the request context and this component, and its
            // engine decides below whether a model is built at all.
            stylesheet = stylesheetFactory.getRuntimeStylesheet(context, this);

            if (mLogger.isInfoEnabled()) {
                events.set("Create new document");
            }

            ComponentTransformData xformData = null;
            // Only server-rendered engines get the full model with External calls and DCR content;
            // other engines get an empty document, which avoids that work.
            if (stylesheet.getRenderingEngine().isServerRendered()) {

                xformData = buildComponentTransformData(context, m);

            } else {
                xformData = new ComponentTransformData();
                xformData.setModel(Dom4jUtils.newDocument());
            }
            if (mLogger.isInfoEnabled()) {
                events.set("Transform component using: " + stylesheet.getRenderingEngine().getId());
            }
            if(mLogger.isDebugEnabled()) {
                mLogger.debug("context.isCTLFlag(): " + context.isCTLFlag() + " Component id :" +mID);
            }
            // With the CTL flag set, the XSL is rewritten from the stored Data, the end-user form
            // definition and the current stylesheet. It is then wrapped in a new RuntimeStylesheet
            // with the same engine ID, and the form element is written back.
            if(context.isCTLFlag()) {
                RuntimeEUForm runtimeEUForm = getRuntimeEUFormElement(context);
                Element formElement = getFormDefinition(runtimeEUForm);
                WinnerPageTransformer winnerPageTransformer = WinnerPageTransformer.getInstance();
                String newXslContent = winnerPageTransformer.transformRuntime(mDatumXML, formElement, stylesheet.getStylesheet(),
                        stylesheet.getStylesheetName(), stylesheet.getRenderingEngine().getName());
                stylesheet = new RuntimeStylesheet(context, newXslContent, stylesheet.getRenderingEngine().getId());
                setFormDefinition(runtimeEUForm, formElement);
            }

            StringBuilder buf = new StringBuilder();
            // Markers surround the output. For ID "c7" the result is $PRE_COMPONENT[c7], then any
            // style block and the transform output, then $POST_COMPONENT[c7].
            buf.append("$PRE_COMPONENT[" + mID + ']');
            PageLayoutConfig pageLayoutConfig = context.getPageLayoutConfig();
            // Only an embedded grid layout gets the container style block placed before the
            // component output.
            if((pageLayoutConfig != null) && (pageLayoutConfig.getLayout().isEmbeddedGridLayout())){
                String containerStyleElement = getContainerStyleElement();
                if(!containerStyleElement.isEmpty()){
                    buf.append(containerStyleElement);
                }
            }
            buf.append(stylesheet.transform(xformData.getModel(), context));
            buf.append("$POST_COMPONENT[" + mID + ']');
            String html = buf.toString();
            // On runtime pages the HTML goes through Jsoup for EC tracking. When a site entity ID
            // is found, the result is the body's inner HTML, with the markers still present as
            // text.
            if(context.getIsRuntimePage()){
                html = parseEcTrackingAttributes(context,html);
            }
            if(mLogger.isDebugEnabled()) {
                mLogger.debug("context.isCTLFlag() html:" + html );
            }
            if (mLogger.isInfoEnabled()) {
                events.set("Replace form element");
            }
            // The form replacement runs on the final HTML, after the markers and any tracking
            // attributes have been added.
            xformData.setData(context.replaceForm(html));

            if (mLogger.isInfoEnabled()) {
                events.reset();
                mLogger.info(events);
            }
            if(mLogger.isDebugEnabled()) {
                mLogger.debug("Xformdata before transformation :"+ xformData.getData());
            }
            // This runs after setData, so it changes only the model; the HTML already stored in
            // xformData is not altered by it.
            transformDatum(context,xformData);
            return xformData;

        } catch (Exception e) {

            String stacktrace = ExceptionUtils.getStackTrace(e);
            // In runtime mode the stack trace goes only to the log and the page gets a generic
            // hidden message. Other modes embed the trace in a hidden xmp element and also set the
            // stored "0" document as the model.
            if (context.getMode().equals(RequestContext.ContextMode.RUNTIME)) {
                mLogger.error("Component Failed to render\n" + stacktrace);
                ComponentTransformData errorData = new ComponentTransformData("<xmp id='exceptionStackTrace' style='display:none;'>There was an error - check the logs for details</xmp>");
                errorData.setIsError(true);
                errorData.setStackTrace("There was an error - check the logs for details");
                return errorData;
            } else {
                ComponentTransformData errorData = new ComponentTransformData("<xmp id='exceptionStackTrace' style='display:none;'>" + stacktrace + "</xmp>");
                errorData.setIsError(true);
                errorData.setStackTrace(stacktrace);
                Document cp = (Document) mProperties.get("0");
                errorData.setModel(cp);
                return errorData;
            }
        }
    }
    
    private void setFormDefinition(RuntimeEUForm runtimeEUForm, Element formElement) {
        // formElement is non-null only when runtimeEUForm was non-null, so writing it back needs
        // no separate null check on the form.
        if(null != formElement) {
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("Form element after transformation : " + Dom4jUtils.toString(formElement));
                }
            runtimeEUForm.setFormDefinition(formElement);
        }
    }
    
    private Element getFormDefinition(RuntimeEUForm runtimeEUForm) {
        return runtimeEUForm != null ? runtimeEUForm.getFormDefinition() : null;
    }

    /**
     * Serializes only the cache time and the selected skin; properties, data and variants are not
     * included.
     */
    public Element toElement() {
        Element component = DocumentHelper.createElement("Component");
        component.addElement("cacheTime").addText(Long.toString(mCacheTime));
        component.addElement("SelectedSkin").addText(mSelectedSkin);
        return component;
    }

    public Element toElement(String elementName) {
        // The requested name is ignored and the element is always named Component.
        mLogger.warn("Renaming the root element is not supported.");
        return toElement();
    }

    /**
     * Creates the property document of this component from the component Xml.
     * 
     * @param root
     *            element of the component xml for parsing
     */
    public void parse(Element root) {

        mID = root.attributeValue("ID");
        // An absent Checksum attribute becomes an empty string, which makes the checksum be
        // computed further down.
        mChecksum = root.attributeValue("Checksum","");
        // Checked only when assertions are enabled; otherwise a missing ID attribute leaves mID
        // null.
        assert null != mID;
        mName = root.elementText("Name");
        mDisplayName = root.elementText("DisplayName");
        // ContainerProperties/CacheTime must exist, and Long.parseLong throws
        // NumberFormatException when its text is not a whole number.
        Element cacheTime = root.element("ContainerProperties").element("CacheTime");
        mCacheTime = Long.parseLong(cacheTime.getText());

        Document cp = Dom4jUtils.newDocument();
        
        if (mLogger.isDebugEnabled()) {
        	mLogger.debug("parse: copy as root elements from the default segment elements under Properties");
		}
        
        // in addition populate all variants into variantsData Map
        List<Node> variants = root.selectNodes(XPATH_VARIANT_ELEMENT);
    	// Every variant is copied, whichever variant was requested, and each one must have both
    	// Properties and Data children.
    	for (Node variantNode : variants) {
    		Element variant = (Element)variantNode;
    		Document variantData = Dom4jUtils.newDocument();
    		Element variantProps = ((Element)variantNode.selectSingleNode("Properties")).createCopy();
    		variantData.add(variantProps);
    		variantProps.add(((Element)variantNode.selectSingleNode("Data")).createCopy());
    		variantsData.put(variant.attributeValue("ID"), variantData);
    	}
        
        // Get the correct properties - if variantId passed in then find based on that, if not default Properties
        List<Node> propertyNodes;
        // A non-blank variantId is tried first, and an unmatched ID falls back to the default
        // segment. For example, "v9" with no such Variant reads Segment ID='0' instead.
        if (StringUtils.isNotBlank(variantId)) {
            String xPathVariant = XPATH_VARIANT_PROPERTIES.replace(PLACE_HOLDER_VARIANT_ID, variantId);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("parse: get Properties using XPATH " + xPathVariant);
            }
        	propertyNodes = root.selectNodes(xPathVariant);
        	if (propertyNodes.size() == 0) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("parse: variant section with variantId " + variantId + " not found, use default");
                }
                // In case variant id is not found use default segment.
                propertyNodes = root.selectNodes(XPATH_DEFAULT_PROPERTIES);
        	}
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("parse: get Properties using XPATH " + XPATH_DEFAULT_PROPERTIES);
            }
        	propertyNodes = root.selectNodes(XPATH_DEFAULT_PROPERTIES);
        }
        // Exactly one Properties section must match; zero or several throw, which aborts
        // construction.
        if (propertyNodes.size() != 1) {
            mLogger.error("Error parsing component: invalid number ("
                    + propertyNodes.size() + ") of segment properties section");
            throw new RuntimeException("Error parsing component: invalid number of segment properties section");
        }
        Element properties = ((Element) propertyNodes.get(0)).createCopy();
        cp.add(properties);

        // Read here for the checksum calculation only; a missing Segments element gives null.
        Element segments = root.element("Segments");

        // Get the correct data - if variantId passed in then find based on that, if not default Data
        List<Node> dataNodes;
        // Data is chosen on its own, with the same fallback as Properties.
        if (StringUtils.isNotBlank(variantId)) {
            String xPathVariant = XPATH_VARIANT_DATA.replace(PLACE_HOLDER_VARIANT_ID, variantId);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("parse: get Data using XPATH " + xPathVariant);
            }
            dataNodes = root.selectNodes(xPathVariant);
            if (dataNodes.size() == 0) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("parse: variant section with variantId " + variantId + " not found, use default");
                }
                dataNodes = root.selectNodes(XPATH_DEFAULT_DATA);
            }
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("parse: get Data using XPATH " + XPATH_DEFAULT_DATA);
            }
            dataNodes = root.selectNodes(XPATH_DEFAULT_DATA);
        }
        // As with Properties, Data must match exactly once or parsing fails.
        if (dataNodes.size() != 1) {
            mLogger.error("Error parsing component: invalid number (" + dataNodes.size() + ") of segment data section");
            throw new RuntimeException("Error parsing component: invalid number of segment data section");
        }
        Element data = ((Element) dataNodes.get(0)).createCopy();
        // Attaching the Data copy under the Properties copy gives the Properties/Data shape that
        // buildComponentTransformData selects.
        properties.add(data);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("parse: put into mProperties the combined data tree under the key [0]");
            mLogger.debug("parse: put into mProperties the properties doc [" + cp.asXML() + "]");
        }
        mProperties.put("0", cp);

        if(StringUtils.isEmpty(mChecksum)){
            // The checksum is computed from the Segments element only when the definition supplied
            // none.
            mChecksum = calculatePropertiesChecksum(segments);
        }

        // Controllers and rules come from the selected Data copy, so a variant's Data yields that
        // variant's controllers and rules.
        parseControllers(data.element("Controllers"));
        parseRules(data);

        Element externalAjaxOutput = data.element("AjaxOutput");
        // The generator is created only when AjaxOutput is present; otherwise the inherited field
        // keeps its prior value.
        if (null != externalAjaxOutput) {
            mAjaxOutputGenerator = new ExternalAjaxOutputGenerator();

            mAjaxOutputGenerator.parse(externalAjaxOutput);
        }

        Element external = data.element("External");
        // The External call is created only when the Data holds an External element;
        // buildComponentTransformData later replaces that element with its results.
        if (null != external) {
            mExternalCall = new ExternalCall();

            mExternalCall.parse(external);
        }

        Element baseComponent = root.element("BaseComponent");
        // BaseComponent and SelectedSkin are required; the base path later decides which EC
        // tracking branch applies.
        mBaseComponentPath = baseComponent.getText();
        mBaseComponentVersion = baseComponent.attributeValue("Version");

        mSelectedSkin = root.element("SelectedSkin").getText();
        // This is the element attached inside the stored document, not a separate copy.
        mDatumXML=data;


    }

    /**
     * get the properties for the segment
     * 
     * @return properties for the segment if one exists
     */
    public Hashtable getInitialParameters() {
        // Reads the stored "0" document, so the result reflects the variant chosen at construction
        // and not the request's variant.
        Document properties = (Document) mProperties.get("0");
        return getInitialParameters(properties);
    }

    /**
     * get the constants for the segment
     * 
     * @return constants for the segment if one exists
     */
    public Hashtable getConstants() {
        Document properties = (Document) mProperties.get("0");
        return getConstants(properties);
    }

    /**
     * Returns the VariantId currently in use by this component
     * @return - the variant id of the component, blank means no variants in use.
     */
    public String getVariantId() {
        return variantId;
    }

    /**
     * Default serialization writes every non-transient field.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Creates the transient logger again, because defaultReadObject leaves it null.
        mLogger = LogFactory.getLog(getClass());
    }

    private String parseEcTrackingAttributes(BaseRequestContext context,String html){
        try {
            org.jsoup.nodes.Document htmlDoc = null;
            // Takes the site path from its first "sites" onward. For example, "/x/sites/foo"
            // becomes "sites/foo", which is looked up as "sites/foo/default.site". Any exception,
            // including a path without "sites", leaves the HTML unchanged.
            String vPath = context.getSite().getPath();
            int index = vPath.indexOf("sites");
            String siteRelPath = vPath.substring(index,vPath.length());
            String siteEntityId = "";
            String relPath = "";
            String compEntityId = "";
            Map<String,String> ecCacheData = null;
            Map<String,Map<String,String>> allECCacheData = ((RuntimeDataMapping)(context.getRenderingConfig()).getDataMapping()).getECPathCacheMap();
            // An empty EC cache leaves siteEntityId blank, so the HTML is returned untouched.
            if(!allECCacheData.isEmpty()) {
                String getTrackerFileName = ECRuntimeUtil.getTrackerFileName(context.getSite());
                ecCacheData = allECCacheData.get(getTrackerFileName);
                siteEntityId = ECRuntimeUtil.getEntityID(ecCacheData,siteRelPath.concat("/").concat("default.site"));
            }
            if(StringUtils.isNotBlank(siteEntityId)){
                htmlDoc = Jsoup.parse(html);
                Elements htmlEle = null;
                relPath = getBaseComponentPath();
                // Module components are parsed but not tagged; the HTML is still replaced by the
                // body's inner HTML below.
                if (relPath.indexOf(".module") == -1) {
                    if (relPath.indexOf(".form") != -1) {
                        if(StringUtils.isNotBlank(relPath)){
                            // Drops everything before "iwov-resources" only when it occurs after
                            // position 0, so the lookup key begins at that segment.
                            int iwovResourceIndex = relPath.indexOf(IWOV_RESOURCES);
                            if(iwovResourceIndex > 0){
                                relPath = relPath.substring(iwovResourceIndex);
                            }
                        }
                        compEntityId = ECRuntimeUtil.getEntityID(ecCacheData,relPath);
                        if(StringUtils.isNotBlank(compEntityId)){
                            htmlEle = htmlDoc.select("form");
                            String submit = htmlEle.first().attributes().get(SUBMIT);
                            // Turns each semicolon into " && " and appends the tracking call. For
                            // example, "validate();" with entity 42 becomes "validate() &&
                            // euFormSubmit('42');".
                            submit = submit.replace(";"," && ").concat("euFormSubmit('"+compEntityId+"');");
                            htmlEle.first().attr(SUBMIT,submit);
                            context.setIsComponentECTrackEnabled(true);
                        }
                    } else if (relPath.indexOf("templatedata") != -1) {
                        compEntityId = ECRuntimeUtil.getEntityID(ecCacheData,relPath);
                        if (StringUtils.isNotBlank(compEntityId)) {
                            htmlEle = htmlDoc.getElementsByTag(BODY);
                            // Template data is tagged with an empty span carrying the entity ID,
                            // appended at the end of the body.
                            htmlEle.first().appendElement(ATTR_SPANKEY).attr("ecentity", compEntityId);
                            context.setIsComponentECTrackEnabled(true);
                        }
                    } else {
                        if (null != mDatumXML) {
                            // Each top-level child of the stored Data is checked, with Group
                            // elements handled recursively by parseDatum.
                            for (Object obj : mDatumXML.elements()) {
                                Element dataEle = (Element) obj;
                                parseDatum(context, dataEle, htmlDoc, ecCacheData);
                            }
                        }
                    }
                }
                // Jsoup places the fragment inside body, so the returned HTML is the body's inner
                // HTML as re-serialized by Jsoup.
                html = htmlDoc.getElementsByTag(BODY).html();
            }
        }catch(Exception e){
            mLogger.error("unable to parse the ec attributes"+e.getMessage(),e);
        }
        return html;
    }

    private void parseDatum(BaseRequestContext context,Element dataEle,org.jsoup.nodes.Document htmlDoc,Map<String,String> ecCacheDataMap){
        // Only Datum and Group elements are handled; any other element name is ignored.
        String qName = dataEle.getName();
        String type = "";
        String relPath = "";
        String compEntityId = "";
        Element datumEle = null;
        int urlIndex = -1;
        Elements htmlEle = null;
        context.getSite().getLocale();
        try {
            switch (qName) {
                case "Datum":
                    // A Datum without a Type attribute keeps the empty type and matches no case.
                    if (dataEle.attribute(TYPE) != null) {
                        type = dataEle.attributeValue(TYPE);
                    }
                    switch (type) {
                        case "DCR":
                            datumEle = dataEle.element("DCR");
                            relPath = getRelPathFromDatum(datumEle.getText());
                            compEntityId = ECRuntimeUtil.getEntityID(ecCacheDataMap,relPath);
                            if(StringUtils.isNotBlank(compEntityId)){
                                htmlEle = htmlDoc.getElementsByTag(BODY);
                                // The span is appended to the first div found in the body.
                                htmlEle.select(ATTR_DIVKEY).first().appendElement(ATTR_SPANKEY).attr("ecentity", compEntityId);
                                context.setIsComponentECTrackEnabled(true);
                            }
                            break;
                        case "Image":
                            datumEle = dataEle.element("Image");
                            Element pathEle = datumEle.element("Path");
                            relPath = getRelPathFromDatum(pathEle.getText());
                            compEntityId = ECRuntimeUtil.getEntityID(ecCacheDataMap, relPath);
                            if (StringUtils.isNotBlank(compEntityId)) {
                                // Image and File both add their entity to the first div's ecentity
                                // attribute through setAttributesToImage.
                                setAttributesToImage(context, htmlDoc, compEntityId);
                            }
                            break;
                        case "File":
                            relPath = getRelPathFromDatum(dataEle.getText());
                            compEntityId = ECRuntimeUtil.getEntityID(ecCacheDataMap, relPath);
                            if (StringUtils.isNotBlank(compEntityId)) {
                                setAttributesToImage(context, htmlDoc, compEntityId);
                            }
                            break;
                    }
                    break;
                case "Group":
                    // A Group is walked child by child, and each child goes through the same
                    // dispatch.
                    Iterator iterator = dataEle.elementIterator();
                    while(iterator.hasNext()){
                        Element groupEle = (Element)iterator.next();
                        parseDatum(context,groupEle,htmlDoc,ecCacheDataMap);
                    }
                    break;
            }
        } catch (Exception e){
            mLogger.error("unable to parse the ec attributes"+e.getMessage(),e);
        }
    }

    private String getRelPathFromDatum(String relPath){
        // Removes every "$URL_PREFIX/" and trims. For example, "$URL_PREFIX/images/a.png " becomes
        // "images/a.png"; a path without the prefix is returned unchanged, untrimmed.
        return relPath.contains("$URL_PREFIX") ? relPath.replace("$URL_PREFIX/","").trim() : relPath;
    }

    private void setAttributesToImage(BaseRequestContext context,org.jsoup.nodes.Document htmlDoc,String compEntityId){
        Elements htmlEle = null;
        org.jsoup.nodes.Element divEle = null;
        // Only the first div in the document receives the attribute.
        divEle = htmlDoc.getElementsByTag(ATTR_DIVKEY).first();
        String ecentityAttr = "";
        if(null != divEle && divEle.attributes().get("ecentity") != null){
            ecentityAttr =  divEle.attributes().get("ecentity");
        }
        // Appends to an existing value with a pipe. For example, an existing "a" plus entity "b"
        // becomes "a|b", while an empty value becomes just the entity.
        ecentityAttr = StringUtils.isEmpty(ecentityAttr) ? compEntityId : ecentityAttr.concat("|").concat(compEntityId);
        divEle.attr("ecentity",ecentityAttr);
        context.setIsComponentECTrackEnabled(true);
    }

    private String getContainerStyleElement(){
        Element compXML = getComponentXml();
        String compId = compXML.attributeValue("ID");
        // The element ID comes from the grid renderer's conversion, so the selector matches the
        // container that layout generates.
        compId = BaseGridLayoutRenderer.convertComponentIdToElementId(compId);
        StringBuilder styleEle = new StringBuilder();
        styleEle.append(STYLE_START_TAG).append("#" + compId + '{');
        // ContainerProperties/BGColor must exist. For ID "X" and color "#fff" the result is
        // <style>#X{background-color:#fff;}</style>; an empty color gives <style>#X{}</style>,
        // which is still non-empty and so is still added by transform.
        String bgColor = compXML.selectSingleNode("ContainerProperties/BGColor").getText();
        if( !bgColor.isEmpty() ){
            styleEle.append(ATTR_BG_COLOR).append(":").append(bgColor).append(CSS_PROP_DELIM);
        }
        styleEle.append("}").append(STYLE_END_TAG);
        return styleEle.toString();
    }


    public boolean hasVariantData(final String variantId) {
        // Checks the variants copied at parse time, regardless of which variant parse chose for
        // the stored document.
        return variantsData.containsKey(variantId);
    }
}
