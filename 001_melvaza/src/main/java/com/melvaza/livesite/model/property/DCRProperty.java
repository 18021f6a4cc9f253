/*
 * Wraps a property's XML element whose DCR child carries a category, a type, a chooser flag and,
 * as its text, a path; every getter and setter reads or writes that child directly, so the XML
 * tree is the only state. Static helpers work on whole documents: fetchDCRXML swaps each DCR path
 * for the parsed root element of the file it names, trying locale-specific variants first, and
 * checkIfDCRPresent runs the same XPath query. getDependantURIs and updateReferences treat a path
 * starting with templatedata/ as a dependency and rewrite it through a path map. convertToDatum
 * and convertToJson translate between JSON and the Datum form, running BaseProperty's conversion
 * before adding the DCR keys.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class DCRProperty extends Property {
    private static final long serialVersionUID = 1L;
    public static final String ALL = "$ALL";
    private static final String ELEMENT_DCR = "DCR";
    private static final String ELEMENT_DCR_CATEGORY = "DCR-Category";
    private static final String ELEMENT_DCR_TYPE = "DCR-Type";
    private static final String ATTRIBUTE_DCR_NAME = "Name";
    private static final String ATTRIBUTE_DCR_TYPE = "Type";  
    private static final String ATTRIBUTE_CATEGORY = "Category";
    private static final String ATTRIBUTE_DISABLE_CHOOSER = "DisableChooser"; 
    private static final String JSON_DISABLE_CHOOSER = "disableChooser";
    /**
     * JSON keys are the XML names lowercased, so "Type" becomes "type", "DCR-Category" becomes
     * "dcr-category" and "DCR" becomes "dcr".
     */
    private static final String JSON_TYPE = ATTRIBUTE_DCR_TYPE.toLowerCase();
    private static final String JSON_CATEGORY = ATTRIBUTE_CATEGORY.toLowerCase();
    private static final String JSON_DCR_NAME = ATTRIBUTE_DCR_NAME.toLowerCase();
    private static final String JSON_DCR_TYPE = ELEMENT_DCR_TYPE.toLowerCase();
    private static final String JSON_DCR_CATEGORY = ELEMENT_DCR_CATEGORY.toLowerCase();
    private static final String JSON_DCR = ELEMENT_DCR.toLowerCase();
    /**
     * Key under which convertToJson puts a DCR child element converted to JSON, such as the
     * content fetchDCRXML inserts.
     */
    private static final String JSON_CONTENT = "dcrContent";
    
    protected static final Log LOGGER = LogFactory.getLog(DCRProperty.class);

    /**
     * The DCR child of mElement; every accessor below reads and writes through it.
     */
    private Element mDCRElement = null;
    /**
     * Used with matches(), so the whole value must fit: "templatedata/a/b.xml" matches, but
     * "/templatedata/a/b.xml" does not.
     */
    protected static final Pattern DCR_DEPENDANT_URI_PATTERN = Pattern.compile("templatedata/.*");

    /**
     * Constructor for DCR Property.
     * 
     * @param parent parent Property Container
     * @param element XML element for this Property
     */
    public DCRProperty( PropertyParentIfc parent, Element element ) {
        super(parent, element);
        // mElement is set by the superclass constructor; only the first DCR child is kept.
        mDCRElement = (Element) mElement.selectSingleNode("DCR");
    }
    
    public DCRProperty( Replicant replicant ) {
        super(replicant);
        mDCRElement = (Element) mElement.selectSingleNode("DCR");
    }

    /**
     * Builds a new DCR child holding the category, the type and the chooser flag as attributes,
     * and the path as its text.
     */
    public DCRProperty(String name, String id, Boolean isExposed,
            String dcrCategory, String dcrType, String dcrPath, Boolean disableChooser) {
        super(name, id, ELEMENT_DCR, isExposed);
        // The chooser flag is stored as String.valueOf of the Boolean, so getDisableChooser later
        // compares that text against Constants.TRUE.
        mDCRElement = mElement.addElement(ELEMENT_DCR);
        mDCRElement.addAttribute(ATTRIBUTE_CATEGORY, dcrCategory);
        mDCRElement.addAttribute(ATTRIBUTE_DCR_TYPE, dcrType);
        mDCRElement.addAttribute(ATTRIBUTE_DISABLE_CHOOSER, String.valueOf(disableChooser));
        mDCRElement.setText(dcrPath);
    }

    /**
     * @return Returns the DCR Category.
     */
    public String getDCRCategory() {
        // Yields an empty string, not null, when the attribute is absent.
        return mDCRElement.attributeValue(ATTRIBUTE_CATEGORY, "");
    }

    /**
     * @param category set the DCR Category.
     */
    public void setDCRCategory( String category ) {
        // addAttribute overwrites any existing Category attribute rather than adding a second one.
        mDCRElement.addAttribute(ATTRIBUTE_CATEGORY, category);
    }

    /**
     * @return Returns the DCR Type.
     */
    public String getDCRType() {
        return mDCRElement.attributeValue(ATTRIBUTE_DCR_TYPE, "");
    }

    /**
     * @param type set the DCR type
     */
    public void setDCRType( String type ) {
        mDCRElement.addAttribute(ATTRIBUTE_DCR_TYPE, type);
    }
    
    /**
     * @return Returns the DCR Chooser is disabled or not.
     */
    public boolean getDisableChooser() {
        // Only the exact text of Constants.TRUE counts as disabled; an absent attribute falls back
        // to Constants.FALSE, and any other text reads as false.
        return mDCRElement.attributeValue(ATTRIBUTE_DISABLE_CHOOSER, Constants.FALSE).equals(
                Constants.TRUE);
    }

    /**
     * Set the property to disable Chooser or enable it.
     * @param disableChooser 
     */
    public void setDisableChooser( boolean disableChooser ) {
        mDCRElement.addAttribute(ATTRIBUTE_DISABLE_CHOOSER, String.valueOf(disableChooser));
    }

    /**
     * @return Returns the DCR path
     * @see com.melvaza.livesite.model.property.Property#getValue()
     */
    @Override
    public String getValue() {
        return mDCRElement.getText();
    }
    
    /**
     * @param form 
     * @param propertyID
     * @return true if values changed
     */
    public boolean setValues( RuntimePropertiesForm form, String propertyID ) {
        // Looks up the category, the type and the path posted for this property ID and passes them
        // to the three-argument form.
        return setValues(
                form.getDCRCategory(propertyID),
                form.getDCRType(propertyID),
                form.getProperty(propertyID));
    }
    
    
    /**
     * A null or empty category or type keeps the current attribute, so setValues("", "t", "p")
     * changes only the type and the path. The path text is always replaced, and the method returns
     * true whether or not anything changed.
     */
    public boolean setValues( String category, String type, String value ) {
        if ( category != null && !category.equals("") && !mDCRElement.attributeValue("Category", "").equals(category) )
            mDCRElement.addAttribute("Category", category);
        if ( type != null && !type.equals("") && !mDCRElement.attributeValue("Type", "").equals(type) )
            mDCRElement.addAttribute("Type", type);                           
        mDCRElement.setText(value); 
        return true;
    }
    

    /**
     * Loops through all the DCRs in the passed in document
     * and inserts the XML content of each DCR into the document.
     *
     * @param dom document to add dcrs content in
     */
    public static void fetchDCRXML(RequestContext context, Document dom) {
        // Selects the DCR child of every Datum whose Type is DCR, anywhere in the document.
        Iterator it = dom.selectNodes("//Datum[@Type='DCR']/DCR").iterator();
        while(it.hasNext()) {
            Element datumElement = (Element)it.next();
            String nodeValue = datumElement.getText();
            // Empty paths are skipped before clearContent, so their elements stay as they are.
            if (null == nodeValue || nodeValue.equals(""))
                continue;
            // Content is cleared before the path check, so a path rejected just below leaves an
            // empty DCR element.
            datumElement.clearContent();	
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Site path "+context.getSite().getPath());
                LOGGER.debug("DCR path "+nodeValue);
            }
            if (!isRelativeToRoot(nodeValue)) {
                LOGGER.warn("Skipping DCR path outside of the file root: " + nodeValue);
                continue;
            }

            // The file path is the file root, the separator and the DCR path joined together.
            String path = context.getFileDal().getRoot();
            Locale locale = context.getLocale();
            String defaultPath = path + context.getFileDal().getSeparator() + nodeValue;
            String localePath = null;
            boolean fileExists = false;
            // Tries language_COUNTRY, then language, then the plain path. For locale en_US and
            // "templatedata/a/b.xml" it probes ".../b_en_US.xml", then ".../b_en.xml", and finally
            // reads ".../b.xml". A locale without a two-letter country skips the first probe.
            if(locale.getCountry()!=null && locale.getCountry().length() == 2) {
                String key = locale.getLanguage() + "_" + locale.getCountry();
                // When the path does not end in xml, replaceFirst leaves it unchanged, so the
                // probe checks the default file itself.
                localePath = defaultPath.replaceFirst(".xml$", "_"+key + ".xml");
                fileExists = context.getFileDal().exists(localePath);
            }
            if(localePath == null || !fileExists) {
                String key = locale.getLanguage();
                localePath = defaultPath.replaceFirst(".xml$", "_"+key + ".xml");
                fileExists = context.getFileDal().exists(localePath);
            }
            if(localePath == null || !fileExists)
                localePath = defaultPath;

            // Parses the chosen file and attaches its root element as the DCR element's only
            // child, in place of the path text.
            datumElement.add(Dom4jUtils.newDocument(context.getFileDal().read(localePath)).getRootElement());                
        }
    }

    /**
     * Checks that a DCR path has no parent directory segments, so that it
     * resolves below the file root.
     * @param relativePath DCR path relative to the file root
     * @return true if the path contains no ".." segment
     */
    private static boolean isRelativeToRoot(String relativePath) {
        // Splits on forward and back slashes and rejects any segment that is ".." once trimmed.
        // "templatedata/../x.xml" yields "templatedata", "..", "x.xml" and so returns false.
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method is used for determining whether there are DCR properties
     * for the incoming Dom document.
     * @param context RequestContext associated with the incoming request
     * @param dom XML that is to be processed.        
     * @return true if DCR is present, false otherwise.
     */
    public static boolean checkIfDCRPresent(RequestContext context, Document dom) {
        // Uses the same XPath query as fetchDCRXML; the result is true as soon as one DCR element
        // exists.
        List<Node> nodes = dom.selectNodes("//Datum[@Type='DCR']/DCR");
        List<Element> datumElements  = getNodes(nodes);
        return ( datumElements != null && datumElements.size() > 0 );
    }

    /**
     * convert list of Nodes to list of Elements  
     * @param nodes
     * @return
     */
    private static List<Element> getNodes( List<Node> nodes ) {
        List<Element> data = new ArrayList<Element>();
        for ( Node node : nodes ) {
            // The XPath query selects only DCR elements, so each node can be cast to Element.
            data.add((Element) node);
        }
        return data;
    }
    
    /* (non-Javadoc)
     * @see com.melvaza.livesite.model.property.Property#getDependantURIs()
     */
    @Override
    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        // Gives a one-element set holding the whole path as a DCR URI when the value matches the
        // pattern, and otherwise an empty set that callers cannot add to.
        String value = getValue();
        Matcher m = DCR_DEPENDANT_URI_PATTERN.matcher(value);
        if(m.matches()) {
            String uri = m.group();
            Set<DependentURI> uris = new HashSet<DependentURI>();
            uris.add(DependentURI.createDCRURI(uri));
            return uris;
        }

        return Collections.emptySet();
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.model.property.Property#updateReferences(java.util.Map)
     */ 

    @Override
    public boolean updateReferences(EndUserSite site, Map<String,String> paths) {
        // Looks up the whole path in the map. For {"templatedata/a.xml" -> "templatedata/b.xml"}
        // the text becomes the new path, category and type are kept, and the result is true. An
        // unmapped or non-matching value leaves the element unchanged and returns false.
        String value = getValue();
        Matcher m = DCR_DEPENDANT_URI_PATTERN.matcher(value);
        if(m.matches()) {
            String uri = m.group();
            String newPath = paths.get(uri);
            if(newPath!=null) 
                return setValues(this.getDCRCategory(),this.getDCRType(), newPath);
            if(mLogger.isDebugEnabled())
                mLogger.debug("skipping asset "+uri);
        }

        return false;
    }

    public static void processDatum(Hashtable table, Element datum) {
        String name = BaseProperty.getName(datum);
        // Maps the property's name to the text of its first DCR child; a Datum with no child
        // elements maps to an empty string.
        String value = datum.elements().size() > 0 ? (datum.elements(ELEMENT_DCR).get(0).getText()) : "";
        table.append(name, value);
    }

    /**
     * This method will return the category pathnames assigned to this DCR
     * along with their respective set of allowable type pathnames.
     * @return Map of a set of category pathnames and respective allowable
     * type pathnames their corresponding to.
     */
    public Map getCategorySearchPatterns() {
        // Reads the DCR-Category elements that sit beside the DCR element, not inside it. Each
        // category Name maps to the set of its DCR-Type Name values, so <DCR-Category
        // Name="c"><DCR-Type Name="t1"/></DCR-Category> gives {c=[t1]}. A repeated category name
        // replaces the earlier set, and a missing Name throws with the category's XML in the
        // message.
        Map categoryPatterns = new HashMap();

        List catNodeList = mElement.selectNodes(ELEMENT_DCR_CATEGORY);
        Iterator it = catNodeList.iterator();
        String catName;
        String typeName;
        Element catNode, typeNode;
        while( it.hasNext() ) {
            catNode = (Element)it.next();
            catName = catNode.attributeValue(ATTRIBUTE_DCR_NAME);
            if (null == catName) {
                throw new RuntimeException("Missing required attribute " + ATTRIBUTE_DCR_NAME + ": " + catNode.asXML());
            }
            Set typePatterns = new HashSet();
            categoryPatterns.put(catName, typePatterns);

            List typeNodeList = catNode.selectNodes(ELEMENT_DCR_TYPE);
            Iterator itT = typeNodeList.iterator();
            while( itT.hasNext() ) {
                typeNode = (Element)itT.next();
                typeName = typeNode.attributeValue(ATTRIBUTE_DCR_NAME);
                if (null == typeName) {
                    throw new RuntimeException("Missing required attribute " + ATTRIBUTE_DCR_NAME + ": " + catNode.asXML());
                }
                typePatterns.add(typeName);
            }
        }

        return categoryPatterns;
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.model.property.Property#validate(java.util.List)
     */
    @Override
    public void validate(List errors) {
        super.validate(errors);
        // TODO any validations needed?
    }

    /**
     * In case of DCR property, an attempt is made to preserve
     * value by checking if the current DCR category type is within
     * allowable types for selection.  If not, then override category/type
     * to the first option available in the chooser.
     * @param formTypes available categories and respective type values
     */
    public void updateDCRCategoryType(List formTypes) {
        // An empty list leaves the property unchanged. Otherwise the current pair is compared as
        // "category/type" with each bean value.
        if (!formTypes.isEmpty()) {
            String categoryType;
            String currentType = getDCRCategory() + "/" + getDCRType();
            boolean typeMatch = false;

            Iterator it = formTypes.iterator();
            LabelValueBean bean;
            String beanType;
            while ( it.hasNext() ){
                bean = (LabelValueBean) it.next();
                beanType = bean.getValue();
                if(currentType.equals(beanType)) {
                    typeMatch = true;
                }
            }

            // override if this type is not a valid option
            if (!typeMatch) {
                // Falls back to the first option. Its value must contain a slash, and only the
                // first two segments are used: with current "a/b" and options ["x/y", "a/c"],
                // category becomes x and type becomes y.
                categoryType = ((LabelValueBean) formTypes.get(0)).getValue();
                String[] categoryType2Strings = categoryType.split("/");
                this.setDCRCategory(categoryType2Strings[0]);
                this.setDCRType(categoryType2Strings[1]);
                // Flags that the category and type were changed automatically rather than by the
                // user.
                mIsAutoUpdated = true;
            }
        }
    }
 
    public static Element convertToDatum(JSONObject jsonProperty)
                    throws JsonConversionException {
            //first pass any data through the generic datum conversion
            Element datum = BaseProperty.convertToDatum(jsonProperty);

            try {
                // The dcr object must have category and type, or getString throws; disableChooser
                // and the value text are optional.
                JSONObject dcrJson = jsonProperty.getJSONObject(JSON_DCR);
                Element dcrElem = datum.addElement(ELEMENT_DCR);
                dcrElem.addAttribute(ATTRIBUTE_CATEGORY, dcrJson.getString(JSON_CATEGORY));
                dcrElem.addAttribute(ATTRIBUTE_DCR_TYPE, dcrJson.getString(JSON_TYPE));
                if(dcrJson.has(JSON_DISABLE_CHOOSER)){
                    dcrElem.addAttribute(ATTRIBUTE_DISABLE_CHOOSER, dcrJson.getString(JSON_DISABLE_CHOOSER));
                }
                if(dcrJson.has(JSON_VALUE)){
                    dcrElem.setText(dcrJson.getString(JSON_VALUE));
                }

                //now write category children
                if (jsonProperty.has(JSON_DCR_CATEGORY)) {
                    JSONArray dcrCatsJson =
                                    jsonProperty.getJSONArray(JSON_DCR_CATEGORY);
                    JSONObject dcrCatJson;
                    Element dcrCatElem;
                    for (int i=0;i<dcrCatsJson.length(); i++) {
                        dcrCatJson = dcrCatsJson.getJSONObject(i);
                        dcrCatElem = datum.addElement(ELEMENT_DCR_CATEGORY);
                        dcrCatElem.addAttribute(ATTRIBUTE_DCR_NAME, dcrCatJson.getString(JSON_DCR_NAME));

                        if (dcrCatJson.has(JSON_DCR_TYPE)) {
                            JSONArray dcrCatTypesJson = dcrCatJson.getJSONArray(JSON_DCR_TYPE);
                            JSONObject dcrCatTypeJson;
                            Element dcrCatTypeElem;
                            for (int j=0;j<dcrCatTypesJson.length(); j++) {
                                dcrCatTypeJson = dcrCatTypesJson.getJSONObject(j);
                                dcrCatTypeElem = dcrCatElem.addElement(ELEMENT_DCR_TYPE);
                                dcrCatTypeElem.addAttribute(ATTRIBUTE_DCR_NAME, dcrCatTypeJson.getString(JSON_NAME));
                            }
                        }
        
                    }
                }
                return datum;
            } catch (JSONException e) {
                // Any missing or mistyped key ends the whole conversion with a
                // JsonConversionException that carries the input object.
                throw new JsonConversionException(jsonProperty,
                                "There was an error parsing the DCR property keys",
                                e);
            }
    }

    
    public static JSONObject convertToJson(Element datum) throws JsonConversionException {
        //use base conversion first
        JSONObject jsonObject = BaseProperty.convertToJson(datum);
		
        try {
            // With no DCR child, only the base conversion's keys are returned.
            Element dcrElem = datum.element(ELEMENT_DCR);
            if(null != dcrElem) {
                JSONObject dcrJson = new JSONObject();
                // An absent attribute gives null, and org.json's put drops a key whose value is
                // null, so missing category or type keys are simply omitted.
                dcrJson.put(JSON_CATEGORY, dcrElem.attributeValue(ATTRIBUTE_CATEGORY));
                dcrJson.put(JSON_TYPE, dcrElem.attributeValue(ATTRIBUTE_DCR_TYPE));
                if(null!=dcrElem.attribute(ATTRIBUTE_DISABLE_CHOOSER)){ 
                    dcrJson.put(JSON_DISABLE_CHOOSER, dcrElem.attributeValue(ATTRIBUTE_DISABLE_CHOOSER));
                        }                
                // Text children set the value key to the element's full text. An element child,
                // such as content inserted by fetchDCRXML, is turned into JSON under dcrContent,
                // and if there are several the last one wins. Other node types are ignored.
                Iterator<Node> it = dcrElem.nodeIterator();
                while(it.hasNext()){
                    Node childNode = it.next();
                    //If this is plain text
                    if(Node.TEXT_NODE == childNode.getNodeType()){
                        dcrJson.put(JSON_VALUE, dcrElem.getText());
                    //If this looks like an actual DCR
                    } else if( Node.ELEMENT_NODE == childNode.getNodeType()) {
                        dcrJson.put(JSON_CONTENT, XML.toJSONObject(childNode.asXML()));
                    }
                    
                }
                jsonObject.put(JSON_DCR, dcrJson);
            }
            
            return jsonObject;
        } catch (JSONException e) {
            throw new JsonConversionException(
                            "There was an error converting the element to json",
                            e);
        }
    }

}
