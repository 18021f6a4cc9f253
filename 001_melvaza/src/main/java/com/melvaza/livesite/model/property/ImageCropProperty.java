/*
 * Keeps an image reference with crop settings in an ImageCrop child of the property's datum. Path,
 * Description, XPosition, YPosition, CropHeight and CropWidth are child elements, while Width and
 * Height are attributes. The property's value is the Path text alone: getValue, setValue,
 * dependency discovery and reference rewriting touch nothing else. The crop setters create their
 * child element when it is missing, but the getters and the Path and Description setters assume
 * their child exists. The setValues overloads update several fields at once and report whether
 * anything changed. The static converters move the same fields between the XML datum and a JSON
 * object keyed by lowercase names.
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

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageCropProperty extends Property
{
    private static final long serialVersionUID = 1L;
    
    /**************
     * Constants
     **************/
    // XML elements
    private static final String ELEMENT_IMAGE = "ImageCrop";
    private static final String ELEMENT_PATH = "Path";
    private static final String ELEMENT_DESCRIPTION = "Description";
    private static final String ELEMENT_XPOSITION = "XPosition";
    private static final String ELEMENT_YPOSITION = "YPosition";
    private static final String ELEMENT_CROP_HEIGHT = "CropHeight";
    private static final String ELEMENT_CROP_WIDTH = "CropWidth";
    
    // XML attributes
    private static final String ATTRIBUTE_WIDTH = "Width";
    private static final String ATTRIBUTE_HEIGHT = "Height";

    // JSON elements
    private static final String JSON_IMAGE = ELEMENT_IMAGE.toLowerCase();

    // JSON attributes
    private static final String JSON_PATH = ELEMENT_PATH.toLowerCase();
    /**
     * Every key is its XML name lowercased, so CropHeight becomes cropheight and Width becomes
     * width inside the imagecrop object.
     */
    private static final String JSON_DESCRIPTION = ELEMENT_DESCRIPTION.toLowerCase();
    private static final String JSON_XPOSITION = ELEMENT_XPOSITION.toLowerCase();
    private static final String JSON_YPOSITION = ELEMENT_YPOSITION.toLowerCase();
    private static final String JSON_CROP_HEIGHT = ELEMENT_CROP_HEIGHT.toLowerCase();
    private static final String JSON_CROP_WIDTH = ELEMENT_CROP_WIDTH.toLowerCase();
    private static final String JSON_WIDTH = ATTRIBUTE_WIDTH.toLowerCase();
    private static final String JSON_HEIGHT = ATTRIBUTE_HEIGHT.toLowerCase();
    
    /**
     * Looked up once in each constructor and null when the datum has no ImageCrop child; validate
     * reports that case.
     */
    private Element mImageElement = null;

    public ImageCropProperty(PropertyParentIfc theParent, Element theDatum)
    {
        // Call super constructor
        super(theParent, theDatum);

        mImageElement = mElement.element(ELEMENT_IMAGE);
    }

    public ImageCropProperty(Replicant pReplicant) {
        super(pReplicant);
        mImageElement = mElement.element(ELEMENT_IMAGE);
    }

    /**
     * Throws if the ImageCrop child has no Path element, because the child is dereferenced without
     * a check.
     */
    public String getPath()
    {
        // Returns the image path
        return mImageElement.element(ELEMENT_PATH).getText();
    }

    public void setPath(String thePath)
    {
        // Sets the image path
        mImageElement.element(ELEMENT_PATH).setText(thePath);
    }

    public String getDescription()
    {
        // returns the description
        return mImageElement.element(ELEMENT_DESCRIPTION).getText();
    }
    
    public void setDescription(String pDescription)
    {
        // Sets the description
        mImageElement.element(ELEMENT_DESCRIPTION).setText(pDescription);
    }
    
    /**
     * The four crop setters reuse an existing child or append a new one, so a datum built without
     * crop data can still take it.
     */
    public void setXPosition(String pXPosition)
    {
    	if (mImageElement.element(ELEMENT_XPOSITION) != null) {
    		mImageElement.element(ELEMENT_XPOSITION).setText(pXPosition);
    	}
    	else {
    		mImageElement.addElement(ELEMENT_XPOSITION).setText(pXPosition);
    	}
    }
    
    public void setYPosition(String pYPosition)
    {
		if (mImageElement.element(ELEMENT_YPOSITION) != null) {
    		mImageElement.element(ELEMENT_YPOSITION).setText(pYPosition);
    	}
    	else {
    		mImageElement.addElement(ELEMENT_YPOSITION).setText(pYPosition);
    	}
    }
    
    public void setCropHeight(String pCropHeight)
    {
		if (mImageElement.element(ELEMENT_CROP_HEIGHT) != null) {
    		mImageElement.element(ELEMENT_CROP_HEIGHT).setText(pCropHeight);
    	}
    	else {
    		mImageElement.addElement(ELEMENT_CROP_HEIGHT).setText(pCropHeight);
    	}
    }
    
    public void setCropWidth(String pCropWidth)
    {
		if (mImageElement.element(ELEMENT_CROP_WIDTH) != null) {
    		mImageElement.element(ELEMENT_CROP_WIDTH).setText(pCropWidth);
    	}
    	else {
    		mImageElement.addElement(ELEMENT_CROP_WIDTH).setText(pCropWidth);
    	}
    }
    
    /**
     * Unlike the crop setters, the crop getters do not create a missing child; they fail when it
     * is absent.
     */
    public String getXPosition()
    {
        // Returns the crop x position
        return mImageElement.element(ELEMENT_XPOSITION).getText();
    }
    
    public String getYPosition()
    {
        // Returns the crop y position
        return mImageElement.element(ELEMENT_YPOSITION).getText();
    }
    
    public String getCropHeight()
    {
        // Returns the crop height
        return mImageElement.element(ELEMENT_CROP_HEIGHT).getText();
    }
    
    public String getCropWidth()
    {
        // Returns the crop width
        return mImageElement.element(ELEMENT_CROP_WIDTH).getText();
    }
    
    /**
     * Width and Height read as "" when absent; the setters overwrite the attribute in place.
     */
    public String getWidth() {
    	return mImageElement.attributeValue(ATTRIBUTE_WIDTH, "");
    }

    public void setWidth(String pWidth) {
    	mImageElement.addAttribute(ATTRIBUTE_WIDTH, pWidth);
    }

    public String getHeight() {
    	return mImageElement.attributeValue(ATTRIBUTE_HEIGHT, "");
    }

    public void setHeight(String pHeight) {
    	mImageElement.addAttribute(ATTRIBUTE_HEIGHT, pHeight);
    }

    /**
     * Making the path the value lets the shared URI matching and reference updates below work on
     * the image location.
     */
    @Override
    public String getValue() {
    	return this.getPath();
    }
    
	/**
     * {@inheritDoc}
     * Verify that the new value is different before setting it
     */
    @Override
    public boolean setValue(String pValue)
    {
    	// Only Path is replaced; description, crop and size data stay as they are, and the result
    	// is false when the path is already equal.
    	String nodeValue = getValue();
    	
		if (!nodeValue.equals(pValue)) {
    		setPath(pValue);	//Set ONLY the path value
    		return true;
		}
		
    	return false;
    }
    
    /**
     * Sets all of the values for this Property from a RuntimePropertiesForm
     * @param pForm
     * @param pNodeId
     * @return boolean true if anything was updated
     */
    public boolean setValues(RuntimePropertiesForm pForm, String pNodeId)
    {
    	// The form's general property value for the node supplies the path, and the image-specific
    	// getters supply the rest.
    	return setValues(pForm.getProperty(pNodeId), pForm.getImageDescription(pNodeId), 
    			pForm.getXPosition(pNodeId), pForm.getYPosition(pNodeId), pForm.getCropHeight(pNodeId), pForm.getCropWidth(pNodeId));
    }
    
    /**
     * Used for updating properties from request parameters
     * @param pSiteRef
     * @param pDescription
     * @param pXPosition
     * @param pYPosition
     * @param pCropHeight
     * @param pCropWidth
     * @return boolean true if anything was updated
     */
    public boolean setValues(String pSiteRef, String pDescription, String pXPosition, String pYPosition, String pCropHeight, String pCropWidth) {
    	// A null argument is skipped, leaving that field untouched. Path and description count as
    	// changed only when they differ, but any non-null crop value is written and sets
    	// isChanged. For example, passing "10" for an XPosition that is already "10" still returns
    	// true.
    	boolean isChanged = false;
    
    	//Verify that the old value matches the new value - only update if this is different
    	if (pSiteRef != null && !pSiteRef.equals(getPath())) {
    		isChanged = true;
    		setPath(pSiteRef);
    	}
    	if (pDescription != null && !pDescription.equals(getDescription())) {
    		isChanged = true;
    		setDescription(pDescription);
    	}
    	if (pXPosition != null ) {
    		isChanged = true;
    		setXPosition(pXPosition);
    	}
    	if (pYPosition != null ) {
    		isChanged = true;
    		setYPosition(pYPosition);
    	}
    	if (pCropHeight != null ) {
    		isChanged = true;
    		setCropHeight(pCropHeight);
    	}
    	if (pCropWidth != null ) {
    		isChanged = true;
    		setCropWidth(pCropWidth);
    	}
    	
    	return isChanged;
    }

    /**
     * Sets all of the values for this Property from another ImageCropProperty
     * @param pImage
     * @return boolean true if anything was updated
     */
    public boolean setValues(ImageCropProperty pImage) {
    	// The source must have all six child elements, since its getters dereference each one
    	// before this overload's null checks can run.
    	return setValues(pImage.getPath(), pImage.getDescription(), pImage.getXPosition(), pImage.getYPosition(), pImage.getCropHeight(), pImage.getCropWidth());
    }
    
    /** {@inheritDoc} */
    @Override
    public Set<DependentURI> getDependantURIs( EndUserSite pSite )
    {
        String value = getValue();

        Matcher matcher = DEPENDANT_URI_PATTERN.matcher( value );
        
        // matches() needs the whole path to fit DEPENDANT_URI_PATTERN, so group() is the full
        // value; the URL prefix is stripped before the path becomes a single file dependency.
        if( matcher.matches() )
        {
            String uri = matcher.group();

            uri = stripUrlPrefix( uri );
            Set<DependentURI> iDeps = new HashSet<DependentURI>();
            iDeps.add( DependentURI.createFileURI( uri ) );
            return iDeps;
        }
        // When nothing matches, the shared immutable empty set is returned, so callers must not
        // add to the result.
        return Collections.EMPTY_SET;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean updateReferences( EndUserSite pSite, Map<String, String> pOldToNewPageMap )
    {
        String value = getValue();

        Matcher matcher = DEPENDANT_URI_PATTERN.matcher( value );
        
        if( matcher.matches() )
        {
            String uri = matcher.group();

            uri = stripUrlPrefix( uri );
            
            // The map is keyed by prefix-free paths, which is why the prefix is stripped first and
            // added back before storing.
            String newPath = pOldToNewPageMap.get( uri );
            
            if( newPath != null )
            {
                 // This returns true whenever the map has an entry, even when the new path equals
                 // the current one and setValue changes nothing.
                 setValue( appendUrlPrefix(newPath) );        
                 return true;
            }
            else if( mLogger.isDebugEnabled() )
            {
                mLogger.debug( "skipping asset " + uri );
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
	public void validate(List pErrors) {
		super.validate(pErrors);
		// Reports one image validation error when the datum lacks an ImageCrop child, after the
		// base checks.
		if (null == mElement || null == mElement.element(ELEMENT_IMAGE)) {
			pErrors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.image"));
		}
	}


	public static Element convertToDatum(JSONObject pJsonProperty) throws JsonConversionException {
		Element datum = BaseProperty.convertToDatum(pJsonProperty);
		
		// The ImageCrop child is added before parsing, so it is present even if the JSON turns out
		// to lack the imagecrop object.
		Element imageElem = datum.addElement(ELEMENT_IMAGE);
		try {
			//Extract the JSON image object
			JSONObject jsonImage = pJsonProperty.getJSONObject(JSON_IMAGE);

			//Add image datum attributes
			if (jsonImage.has(JSON_HEIGHT)) {
				imageElem.addAttribute(ATTRIBUTE_HEIGHT, jsonImage.getString(JSON_HEIGHT));
			}
			// Optional attributes and child elements are copied only when their keys are present,
			// so absent crop fields produce no empty elements.
			if (jsonImage.has(JSON_WIDTH)) {
				imageElem.addAttribute(ATTRIBUTE_WIDTH, jsonImage.getString(JSON_WIDTH));
			}

			//Add properties
			if (jsonImage.has(JSON_DESCRIPTION)) {
				imageElem.addElement(ELEMENT_DESCRIPTION).setText(jsonImage.getString(JSON_DESCRIPTION));
			}
			if (jsonImage.has(JSON_XPOSITION)) {
				imageElem.addElement(ELEMENT_XPOSITION).setText(jsonImage.getString(JSON_XPOSITION));
			}
			if (jsonImage.has(JSON_YPOSITION)) {
				imageElem.addElement(ELEMENT_YPOSITION).setText(jsonImage.getString(JSON_YPOSITION));
			}
			if (jsonImage.has(JSON_CROP_HEIGHT)) {
				imageElem.addElement(ELEMENT_CROP_HEIGHT).setText(jsonImage.getString(JSON_CROP_HEIGHT));
			}
			if (jsonImage.has(JSON_CROP_WIDTH)) {
				imageElem.addElement(ELEMENT_CROP_WIDTH).setText(jsonImage.getString(JSON_CROP_WIDTH));
			}
			// Path is the one required key; a missing path throws here and becomes a
			// JsonConversionException.
			imageElem.addElement(ELEMENT_PATH).setText(jsonImage.getString(JSON_PATH));

		} catch (JSONException jEx) {
			throw new JsonConversionException(pJsonProperty, "There was an error parsing the image property keys", jEx);
		}

		return datum;
	}
	
	public static JSONObject convertToJson(Element pDatum) throws JsonConversionException {
		JSONObject jsonObject = BaseProperty.convertToJson(pDatum);
		try {

			// With no ImageCrop child, only the base JSON is returned and no imagecrop key is
			// added.
			Element imageElem = pDatum.element(ELEMENT_IMAGE);
			if (null == imageElem) {
				return jsonObject;
			}
			// Path is always written, but elementText returns null when the element is missing,
			// and org.json then leaves the key out.
			JSONObject jsonImage = new JSONObject();
			//Path (Required)
			jsonImage.put(JSON_PATH, imageElem.elementText(ELEMENT_PATH));

			if (null != imageElem.attribute(ATTRIBUTE_WIDTH)) {
				jsonImage.put(JSON_WIDTH, imageElem.attributeValue(ATTRIBUTE_WIDTH));
			}
			if (null != imageElem.attribute(ATTRIBUTE_HEIGHT)) {
				jsonImage.put(JSON_HEIGHT, imageElem.attributeValue(ATTRIBUTE_HEIGHT));
			}

			// Optional fields go into the JSON only when their node exists, mirroring the has()
			// checks in convertToDatum.
			if (null != imageElem.element(ELEMENT_DESCRIPTION)) {
				jsonImage.put(JSON_DESCRIPTION, imageElem.elementText(ELEMENT_DESCRIPTION));
			}
			if (null != imageElem.element(ELEMENT_XPOSITION)) {
				jsonImage.put(JSON_XPOSITION, imageElem.elementText(ELEMENT_XPOSITION));
			}
			if (null != imageElem.element(ELEMENT_YPOSITION)) {
				jsonImage.put(JSON_YPOSITION, imageElem.elementText(ELEMENT_YPOSITION));
			}
			if (null != imageElem.element(ELEMENT_CROP_HEIGHT)) {
				jsonImage.put(JSON_CROP_HEIGHT, imageElem.elementText(ELEMENT_CROP_HEIGHT));
			}
			if (null != imageElem.element(ELEMENT_CROP_WIDTH)) {
				jsonImage.put(JSON_CROP_WIDTH, imageElem.elementText(ELEMENT_CROP_WIDTH));
			}

			jsonObject.put(JSON_IMAGE, jsonImage);

			return jsonObject;
		} catch (JSONException jEx) {
			throw new JsonConversionException("There was an error converting the element to json", jEx);
    	}
		
	}
}
