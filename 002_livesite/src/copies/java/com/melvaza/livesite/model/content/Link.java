package com.melvaza.livesite.model.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Class that models the ability to store local/external/email links relative to
 * content objects.
 */
public class Link extends ContentPropertyModel {

    //-------------------------------------------------------------------------
    // STATIC FIELDS
    //-------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	/** 
     * Link is a file and the target is a relative filepath.
     */
    public static final int FILE_TYPE = 1;

    /** 
     * Url link, target is a url, may be email address if starts with mailto://
     * so check for that
     */
    public static final int URL_TYPE = 2;

    /** pattern matching a url link */
    public static final Pattern URL_LINK_PATTERN = 
        Pattern.compile( "^[A-Za-z]+://.*", Pattern.CASE_INSENSITIVE );
        
    //-------------------------------------------------------------------------
    // PRIVATE MEMBER FIELDS
    //-------------------------------------------------------------------------
    
    /** type of link that this instance represents.*/
    private int mType = -1;

    /** target of the link, may be relative filepath or url*/
    private String mTarget = null;

    //-------------------------------------------------------------------------
    // CONSTRUCTORS
    //-------------------------------------------------------------------------

    /**
     * Create an empty link instance.
     */
    public Link()
    {
        // default to file type link
        mType = FILE_TYPE;
    }

    /**
     * Overloaded constructor taking an already known link type and target
     */
    public Link( int type, String target )
    {
        // Goes through setType, so an unknown type throws here as well.
        setType( type );
        setTarget( target );
    }
    
    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------

	private String mLabel = null;

	public void setLabel(String label) {
		this.mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}

    /**
     * Set the type of link that this instance represents
     * 
     * @param type the new link type to associate with this instance
     */
    public void setType( int type ) throws RuntimeException
    {
        // Only FILE_TYPE (1) and URL_TYPE (2) are accepted. Anything else throws and leaves the
        // current type unchanged.
        if( type == FILE_TYPE || type == URL_TYPE ) {
            mType = type;
        }
        else {
            throw new RuntimeException( 
                "Invalid link type [" + type + "], must be a defined type, see " +
                "public fields of Link." );
        }
    }

    /** 
     * Returns the type of link that this instance represents.
     * @return the link type 
     */
    public int getType() 
    {
        return mType;
    }

    /**
     * take the passed in path and associate with this link.
     * @param target the new path
     */
    public void setTarget( String target )
    {
        mTarget = target;
    }

    /**
     * gets the link target relative path
     * @return the target
     */
    public String getTarget()
    {
        return mTarget;
    }

    /**
     * Utility method for returning the link type given a well formed target 
     * value.
     * 
     * @param linkUrl the url to check
     * @return the Link type, returns FILE_TYPE or URL_TYPE
     * @throws RuntimeException if passed in url parameter is null or a zero
     *  length string
     */
    public static int getLinkType( final String linkUrl ) throws RuntimeException 
    {
        // -1 is never returned, because the branches below either set a type or throw.
        int linkType = -1; // default to the invalid type so we can do a sanity check
    
        // check the url, url should not be null or empty
        if( ( linkUrl != null ) && !( "".equals( linkUrl.trim() ) ) ) {
            Matcher matcher = URL_LINK_PATTERN.matcher( linkUrl );
            if( matcher.matches() ) {
                linkType = URL_TYPE;
            }
            else {
                linkType = FILE_TYPE;
            }
        }
        else {
            throw new RuntimeException( 
                "Missing or invalid link url [" + linkUrl + "] passed to method!" );
        }
                      
        return linkType;
    } // end getLinkType
    
    public Element toElement() {
    	return super.toElement();
    }
    
    public Element toElement(String elementName) {
    	Element link = super.toElement(elementName);
    	// Any type other than FILE_TYPE is written as url.
    	link.addElement("Type").setText(mType == FILE_TYPE ? "file" : "url");
    	link.addElement("Label").setText(StringUtils.defaultString(mLabel));
    	// Unlike Label, Target is not defaulted to empty text.
    	link.addElement("Target").setText(mTarget);
    	return link;
    }
    
}
