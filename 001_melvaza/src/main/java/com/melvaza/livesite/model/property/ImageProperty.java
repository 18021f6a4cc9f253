/*
 * Exposes an image datum as a property: the datum element holds an Image child with a Path child,
 * an optional Description child, and optional Width and Height attributes. The path is the
 * property's value, so the value, change detection and dependency logic all act on it.
 * convertToDatum and convertToJson are static and need no instance; they translate between this
 * element shape and a JSON object kept under the key "image". Dependency listing and reference
 * rewriting act only on paths that start with $URL_PREFIX. They strip that marker to get a
 * site-relative file path and add it back when writing.
 */
package com.melvaza.livesite.model.property;

import com.melvaza.livesite.json.JsonConversionException;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;
import com.melvaza.livesite.web.site.form.RuntimePropertiesForm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageProperty extends Property {

    private static final long serialVersionUID = 1L;

    private static final String ELEMENT_IMAGE = "Image";
    private static final String ELEMENT_PATH = "Path";
    private static final String ELEMENT_DESCRIPTION = "Description";

    private static final String ATTRIBUTE_WIDTH = "Width";
    private static final String ATTRIBUTE_HEIGHT = "Height";

    /**
     * JSON keys are the lower-cased XML names; for example "Width" becomes "width". Both formats
     * therefore follow one set of names.
     */
    private static final String JSON_IMAGE = ELEMENT_IMAGE.toLowerCase();
    private static final String JSON_PATH = ELEMENT_PATH.toLowerCase();
    private static final String JSON_DESCRIPTION = ELEMENT_DESCRIPTION.toLowerCase();
    private static final String JSON_WIDTH = ATTRIBUTE_WIDTH.toLowerCase();
    private static final String JSON_HEIGHT = ATTRIBUTE_HEIGHT.toLowerCase();

    /**
     * The datum's Image child, looked up once by each constructor. It is null when the datum has
     * none, and validate reports that case.
     */
    private Element mImageElement = null;

    public ImageProperty(PropertyParentIfc parent, Element element) {
        super(parent, element);
        mImageElement = mElement.element(ELEMENT_IMAGE);
    }

    public ImageProperty(Replicant r) {
        super(r);
        mImageElement = mElement.element(ELEMENT_IMAGE);
    }

    public String getPath() {
        // Expects a Path child under Image, which convertToDatum always writes.
        return mImageElement.element(ELEMENT_PATH).getText();
    }

    public void setPath(String path) {
        mImageElement.element(ELEMENT_PATH).setText(path);
    }

    /**
     * A missing Description child reads as an empty string. convertToDatum adds one only when the
     * JSON carries a description.
     */
    public String getDescription() {
        Element descElem = mImageElement.element(ELEMENT_DESCRIPTION);
        return descElem == null ? "" : descElem.getText();
    }

    public void setDescription(String description) {
        Element descElem = mImageElement.element(ELEMENT_DESCRIPTION);
        if (descElem == null) {
            // Placed before Path, the order convertToDatum gives.
            descElem = DocumentHelper.createElement(ELEMENT_DESCRIPTION);
            mImageElement.elements().add(0, descElem);
        }
        descElem.setText(description);
    }

    public String getWidth() {
        // Reads as an empty string when the attribute is absent; getHeight does the same.
        return mImageElement.attributeValue(ATTRIBUTE_WIDTH, "");
    }

    public void setWidth(String width) {
        mImageElement.addAttribute(ATTRIBUTE_WIDTH, width);
    }

    public String getHeight() {
        return mImageElement.attributeValue(ATTRIBUTE_HEIGHT, "");
    }

    public void setHeight(String height) {
        mImageElement.addAttribute(ATTRIBUTE_HEIGHT, height);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.model.property.Property#getValue()
     */
    public String getValue() {
        return getPath();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melvaza.livesite.model.property.Property#setValue(java.lang.String)
     */
    public boolean setValue(String value) {
        boolean isChanged = false;
        // Only the path counts. A call with the current path leaves the element untouched and
        // returns false.
        String nodeValue = getValue();
        if (!nodeValue.equals(value)) {
            setPath(value);
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Sets the path and the Description element of the Image from the form.
     * 
     * @param form
     *            contains all the needs for setting the value of the Image Datum
     * @param propertyID
     *            The ID of the image property to set the values or the target property
     * @return True if some node is changed
     */
    public boolean setValues(RuntimePropertiesForm form, String propertyID) {
        boolean isChanged = false;
        // Passes the form's path and description for this ID to the two-string overload, where a
        // null from the form leaves that part unchanged.
        isChanged = setValues(form.getProperty(propertyID), form.getImageDescription(propertyID));
        return isChanged;
    }

    public boolean setValues(String path, String description) {
        boolean isChanged = false;
        // A null argument leaves that part alone. The result is true if either the path or the
        // description changed.
        if (path != null && !path.equals(getPath())) {
            isChanged = true;
            setPath(path);
        }
        // getDescription gives "" for a missing Description. So passing "" to an image without one
        // counts as no change and adds no element.
        if (description != null && !description.equals(getDescription())) {
            isChanged = true;
            setDescription(description);
        }
        return isChanged;
    }

    public boolean setValues(ImageProperty image) {
        // Copies only the path and description; the other image's Width and Height are not carried
        // over. Its description is never null, so it always takes part in the comparison.
        return setValues(image.getPath(), image.getDescription());
    }

    public Set<DependentURI> getDependantURIs(EndUserSite site) {
        String value = getValue();

        // matches() needs the whole value to begin with $URL_PREFIX, so a path without the marker
        // yields no dependency.
        Matcher m = DEPENDANT_URI_PATTERN.matcher(value);

        if (m.matches()) {
            String uri = m.group();
            // Example: "$URL_PREFIX/images/logo.png" becomes "images/logo.png", which is recorded
            // as a file URI.
            uri = stripUrlPrefix(uri);

            Set<DependentURI> uris = new HashSet<DependentURI>();
            uris.add(DependentURI.createFileURI(uri));
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("adding Image Datum dependencies for uri=" + uri);
            }
            return uris;
        }
        // This is the shared immutable empty set, so callers must not add to it.
        return Collections.EMPTY_SET;
    }

    public boolean updateReferences(EndUserSite site, Map<String, String> paths) {
        String value = getValue();
        Matcher m = DEPENDANT_URI_PATTERN.matcher(value);
        if (m.matches()) {
            String uri = m.group();
            uri = stripUrlPrefix(uri);
            // paths is keyed by the stripped path. Example: with "images/a.png" mapped to
            // "/assets/a.png", the value "$URL_PREFIX/images/a.png" becomes
            // "$URL_PREFIX/assets/a.png".
            String newPath = paths.get(uri);
            if (newPath != null) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("updated uri=" + uri + " to decoded value=" + newPath);
                }

                setValue(appendUrlPrefix(newPath));
                // Returns true whenever a mapping exists, even if the rewritten value equals the
                // old one. An unmapped or unprefixed path returns false.
                return true;
            }
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("skipping asset " + uri);
            }
        }
        return false;
    }

    /**
     * Validates the image Datum
     * @param l - List
     */
    public void validate(List l) {
        super.validate(l);

        // Runs after the base checks, so a missing Image error follows any replication or clone
        // group errors in the list.
        if (mElement == null || mElement.element(ELEMENT_IMAGE) == null) {
            l.add(new PropertyError(new String[] { getID() }, "ComponentProperties.Error.Validation.image"));
        }
    }

    /**
     * Converts the JSON input parameter to a DOME4J element to be used internally
     * @param jsonProperty - JSONObject
     * @throws JsonConversionException
     */
    public static Element convertToDatum(final JSONObject jsonProperty) throws JsonConversionException {
        // BaseProperty supplies the common fields. The Image child is added before any image key
        // is read.
        final Element datum = BaseProperty.convertToDatum(jsonProperty);
        final Element imageElem = datum.addElement(ELEMENT_IMAGE);

        try {
            // A missing "image" object or "path" key throws JSONException. That is rethrown as
            // JsonConversionException with the input attached. Width, height and description are
            // optional.
            final JSONObject jsonImage = jsonProperty.getJSONObject(JSON_IMAGE);
            //add the height
            if ( jsonImage.has(JSON_HEIGHT) ) {
                imageElem.addAttribute(ATTRIBUTE_HEIGHT, jsonImage.getString(JSON_HEIGHT));
            }
            //add the width
            if ( jsonImage.has(JSON_WIDTH) ) {
                imageElem.addAttribute(ATTRIBUTE_WIDTH, jsonImage.getString(JSON_WIDTH));
            }
            //add the alt text
            if ( jsonImage.has(JSON_DESCRIPTION) ) {                
                imageElem.addElement(ELEMENT_DESCRIPTION).setText(jsonImage.getString(JSON_DESCRIPTION));
            }
            //add the path
            imageElem.addElement(ELEMENT_PATH).setText(jsonImage.getString(JSON_PATH));
            
            return datum;
        } catch (JSONException e) {
            throw new JsonConversionException(jsonProperty, "There was an error parsing the image property keys", e);
        }  
    }
    
    /**
     * Converts the DOME4J element input parameter to a JSON object to be sent out of LiveSite
     * @param datum
     * @return the JSON form of the datum
     * @throws JsonConversionException
     */
    public static JSONObject convertToJson(final Element datum) throws JsonConversionException {
        JSONObject jsonObject = BaseProperty.convertToJson(datum);
        try {            
            // Without an Image child, only the base JSON is returned, with no "image" key.
            Element imageElem = datum.element(ELEMENT_IMAGE);
            //If we do have an image datum
            if ( null != imageElem ) {
                final JSONObject imageJson = new JSONObject();
                imageJson.put(JSON_PATH, imageElem.elementText(ELEMENT_PATH));
                // Width, height and description keys appear only when the element has them, so a
                // round trip keeps absent parts absent.
                if ( null != imageElem.attribute(ATTRIBUTE_WIDTH) ) {
                    imageJson.put(JSON_WIDTH, imageElem.attributeValue(ATTRIBUTE_WIDTH));
                }
                if ( null != imageElem.attribute(ATTRIBUTE_HEIGHT) ) {
                    imageJson.put(JSON_HEIGHT, imageElem.attributeValue(ATTRIBUTE_HEIGHT));
                }
                if ( null != imageElem.element(ELEMENT_DESCRIPTION) ) {
                    imageJson.put(JSON_DESCRIPTION, imageElem.elementText(ELEMENT_DESCRIPTION));
                }
                jsonObject.put(JSON_IMAGE,imageJson);
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new JsonConversionException("There was an error converting the element to json", e);
        }
    }
}
