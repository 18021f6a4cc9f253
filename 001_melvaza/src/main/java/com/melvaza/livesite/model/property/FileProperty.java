package com.melvaza.livesite.model.property;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.PropertyParentIfc;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * An FileProperty is a special type of CData text property used to represent PageData.
 * Effectively, this is simple a text property that represents a WCS file item.
 *
 * Example:
 * <Property ID="ARTICLE SCROLLER/LINK" PropType="File"><![CDATA[/archive/header.html]]></Property>
 *
 */
public class FileProperty extends Property
{
	private static final long serialVersionUID = 1L;

	/** Regex pattern for doing basic validation of URLs */
	protected static final String REGEX_URL_SCHEME = "^[A-Z0-9.+-]+://.*$";

    /** 
     * Creates an FileProperty instance in an existing component.
     * 
     * @param theParent the parent that holds this property
     * @param theDatum the DOM representation of the property
     */
    public FileProperty( PropertyParentIfc theParent, Element theDatum )
    {
    	super( theParent, theDatum );
    }

	public FileProperty(Replicant pFileProperty) {
		super(pFileProperty);
	}

	/**
	 * Creates a File Property (without an explicit parent) from a String
	 * @param pPropertyName
	 * @param pPropertyID
	 * @param pIsExposed
	 * @param pValue
	 */
	public FileProperty(String pPropertyName, String pPropertyID, Boolean pIsExposed, String pValue) {
		super(pPropertyName, pPropertyID, "File", pIsExposed);
		// Stored as plain text; setValue later replaces it with a CDATA section.
		mElement.setText(pValue);
	}
    
	/** {@inheritDoc} */
	@Override
    public Set<DependentURI> getDependantURIs( EndUserSite pSite )
    {
        String value = getValue();

        Matcher matcher = DEPENDANT_URI_PATTERN.matcher( value );
        
        // matches() needs the whole value to fit the pattern, so group() below is the full value,
        // not a substring of it.
        if( matcher.matches() )
        {
            String uri = matcher.group();
            // A ".page" value is only logged; it is still returned as a file dependency.
            if (uri.endsWith(".page")) {
            	mLogger.warn("invalid use of page reference " + uri);
            }
            uri = stripUrlPrefix( uri );
            Set<DependentURI> iDeps = new HashSet<DependentURI>();
            iDeps.add(DependentURI.createFileURI( uri ));
            return iDeps;
        }
        // This is a shared immutable empty set, so callers must not add to it.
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
            
            String newPath = pOldToNewPageMap.get( uri );
            
            if( newPath != null )
            {
                 // Returns setValue's result, so a mapping that gives back the same prefixed path
                 // reports no change.
                 return setValue( appendUrlPrefix(newPath) );        
            }
            else if( mLogger.isDebugEnabled() )
            {
            	mLogger.debug( "skipping asset " + uri );
            }
        }
        return false;
    }

	/**
     * {@inheritDoc}
     * Verify that the new value is different before setting it
     */
	@Override
    public boolean setValue(String pValue) {
    	String nodeValue = getValue();
    	
		// Equal values leave the element untouched and report false.
		if (!nodeValue.equals(pValue)) {
    		//replace all of the content with a CDATA section
			mElement.clearContent();
			mElement.add(DocumentHelper.createCDATA(pValue));
			return true;
		}
		
    	return false;
    }

	/** {@inheritDoc} */
	@Override
	public void validate(List pErrors) {
		super.validate(pErrors);
		// Any child element makes the property invalid; otherwise only the text is checked.
		Node node = mElement.selectSingleNode("./*");
    	if (null != node && node.getNodeType() == Node.ELEMENT_NODE) {
    		pErrors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.file"));
    	}
    	else {
    		String val = getValue().toUpperCase();
    		if(0 != val.length() && !val.matches(REGEX_URL_SCHEME) && !val.startsWith("$URL_PREFIX")) {
    			pErrors.add(new PropertyError(new String[]{getID()}, "ComponentProperties.Error.Validation.fileinternal"));
    		}
    	}
	}

	/**
	 * Processes an incoming PageData property into a Hashtable
	 * @param pProperties
	 * @param pDatum
	 */
	public static void processDatum(Hashtable pProperties, Element pDatum) {
		String propName = BaseProperty.getName(pDatum);
		String propValue = pDatum.hasContent() ? pDatum.getText() : "";
		// Drops the first "$URL_PREFIX" and one following slash, so "$URL_PREFIX/archive/a.html"
		// becomes "archive/a.html".
		propValue = propValue.replaceFirst("\\$URL_PREFIX/?", "");

		// Add any File property to the appropriate key set
		pProperties.append(propName, propValue);
	}
}
