package com.melvaza.livesite.model.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Represents a file or a URL
 */
public class Link extends ContentPropertyModel
{
    private static final long serialVersionUID = 1L;

    /**
     * Identifies this link as pointing to a file in LiveSite
     */
    public static final int FILE_TYPE = 1;

    /**
     * Identifies this link as pointing to something outside of LiveSite
     */
    public static final int URL_TYPE  = 2;
    
    /**
     * Pattern to identify link urls
     */
    public static final Pattern URL_LINK_PATTERN = Pattern.compile("^[A-Za-z]+://.*", Pattern.CASE_INSENSITIVE);

    // the type of link
    private int mType = -1;

    // for files this will be the Vpath, for URLs this will be that URLs
    private String mTarget = null;

    /**
     * Creates a new instance of Link and sets the type to the FILE_TYPE constant.
     */
    public Link()
    {
        // If empty - assume it is a file
        mType = FILE_TYPE;
    }

    /**
     * Creates a new instance of Link from a type and a target
     * 
     * @param type
     * @param target
     */
    public Link(int type,
                String target)
    {
        // Goes through setType so an unknown type throws here instead of being stored; the target
        // itself is not checked.
        this.setType(type);
        this.setTarget(target);
    }

    /*
     * Property label
     */
    private String mLabel = null;
    public void setLabel(String label)
    {
        mLabel = label;
    }
    public String getLabel()
    {
        return mLabel;
    }


    /**
     * @param type the type to set
     */
    public void setType(int type)
    {
        if ( (type != FILE_TYPE) && (type != URL_TYPE) )
        {
            throw new RuntimeException("Invalid link type [" + type + "], must be a defined type, see public fields of Link.");
        }

        mType = type ;
    }

    /**
     * @return the type
     */
    public int getType()
    {
        return mType;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(String target)
    {
        mTarget = target;
    }

    /**
     * @return the target
     */
    public String getTarget()
    {
        return mTarget;
    }

    /**
     * Find out what type the passed in link is - either FILE_TYPE or URL_TYPE.
     * Exception is thrown when the string passed in is null or blank.
     */
    public static int getLinkType(String linkUrl)
        throws RuntimeException
    {
        // initialize the type to something invalid
        int linkType = -1;

        // Null and whitespace-only input both throw, so "   " never falls through to FILE_TYPE.
        if ( (linkUrl == null) || ("".equals(linkUrl.trim())) )
        {
            throw new RuntimeException("Missing or invalid link url [" + linkUrl + "] passed to method!");
        }

        Matcher matcher = URL_LINK_PATTERN.matcher(linkUrl);

        if (matcher.matches() == true)
        {
            linkType = Link.URL_TYPE;
        }
        else
        {
            linkType = Link.FILE_TYPE;
        }
        return linkType;
    }

    @Override
    public Element toElement()
    {
        return super.toElement();
    }

    @Override
    public Element toElement(String elementName)
    {
        Element link = super.toElement(elementName);
        // Only FILE_TYPE is written as "file"; every other value, which setType limits to
        // URL_TYPE, is written as "url".
        link.addElement("Type").setText((mType == FILE_TYPE) ? "file" : "url");
        // A null label is written as empty text.
        link.addElement("Label").setText(StringUtils.defaultString(mLabel));
        link.addElement("Target").setText(mTarget);

        return link;
    }
}
