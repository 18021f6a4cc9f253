package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.useragent.UserAgentBrowser;
import com.melvaza.livesite.common.web.useragent.UserAgentOs;
import com.melvaza.livesite.common.xml.XmlEmittable;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Abstraction of the HTTP User Agent header.
 */
public class UserAgent implements Serializable, XmlEmittable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * default header
   */
  public static final String DEFAULT_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)";

  public static final String ELEMENT = "UserAgent";
  /**
   * Equal to BROWSER_TYPE_MSIE, so a default agent reports the MSIE type.
   */
  public static final long BROWSER_TYPE_DEFAULT = 1L;

  /**
   * constant for IE.
   */
  public static final long BROWSER_TYPE_MSIE = 1L;

  /**
   * constant for NETSCAPE.
   */
  public static final long BROWSER_TYPE_NETSCAPE = 2L;

  public static final long BROWSER_TYPE_MOZILLA = 3L;

  public static final long BROWSER_TYPE_SAFARI = 4L;

  public static final long BROWSER_TYPE_OTHER = 99L;

  public static final long BROWSER_TYPE_UNKNOWN = -1L;
  /**
   * Session attribute name under which an instance is stored.
   */
  public static final String SESSION_KEY = UserAgent.class.getName();


  /**
   * the User Agent header, the default one unless set
   */
  private String mUserAgentHeader = DEFAULT_USER_AGENT;
  protected UserAgentBrowser mBrowser;
  protected UserAgentOs mOs;

  /**
   * numeric identifier for type of user agent.
   * -1 means unknown.
   */
  private long mType = BROWSER_TYPE_DEFAULT;


  /**
   * Keeps DEFAULT_USER_AGENT and the default type, without any parsing.
   */
  public UserAgent()
  {
  }

  /**
   * create a user agent from the given header
   */
  public UserAgent(String userAgentHeader)
  {
    mUserAgentHeader = userAgentHeader;
    // Forces getType to parse this header on its first call.
    mType = BROWSER_TYPE_UNKNOWN;
  }

  
 

  /**
   * getter
   */
  public String getUserAgentHeader()
  {
    return mUserAgentHeader;
  }
  

  /**
   * parse the type of browser from the user agent header.
   * If a header wasn't sent, then a default of MSIE is provided.
   */
  public long getType()
  {
    // The parsed type is cached in mType, so the header is examined at most once.
    if( BROWSER_TYPE_UNKNOWN == mType )
    {
      if( null == mUserAgentHeader )
      {
        // A null header falls back to the default type.
        mType = BROWSER_TYPE_DEFAULT;
      }
      else if( -1 != mUserAgentHeader.indexOf(" Firefox/" ))
      {
        mType = BROWSER_TYPE_MOZILLA;
      }
      else if( -1 != mUserAgentHeader.indexOf(" MSIE " ))
      {
        mType = BROWSER_TYPE_MSIE;
      }
      else if( -1 != mUserAgentHeader.indexOf(" Safari/" ))
      {
        mType = BROWSER_TYPE_SAFARI;
      }
      else if( -1 != mUserAgentHeader.indexOf(" Netscape" ))
      {
        mType = BROWSER_TYPE_NETSCAPE;
      }
      else
      {
        mType = BROWSER_TYPE_OTHER;
      }
    }

    return mType;
  }

  /**
   * Default browser type
   */
  public static long getDefaultType()
  {
    return UserAgent.BROWSER_TYPE_DEFAULT;
  }

  /**
   * @return ancillary browser information
   */
  public UserAgentBrowser getBrowser()
  {
    return mBrowser;
  }

  /**
   * setter
   */
  public void setBrowser(UserAgentBrowser browser)
  {
    mBrowser = browser;
  }



  /**
   * @return ancillary Operating System Information
   */
  public UserAgentOs getOs()
  {
    return mOs;
  }

  /**
   * setter
   */
  public void setOs(UserAgentOs os)
  {
    mOs = os;
  }


  /**
   * Convert to String.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append( getClass().getName() + "\n" );
    buff.append( "mUserAgentHeader[" + mUserAgentHeader + "]\n" );
    // Calls getType, so printing can trigger and cache the parse.
    buff.append( "mType[" + getType() + "]\n\n" );
    return buff.toString();
  }


  public static void main( String[] args )
  {
  }

  public Element toElement()
  {
    return toElement( ELEMENT );
  }

  public Element toElement(String elementName)
  {
    Element userAgent = DocumentHelper.createElement( elementName );
    userAgent.addAttribute("Class", getClass().getName());
    // Written as the numeric type code, not a name.
    userAgent.addElement( "Type" ).addText(Long.toString(getType()));
    // A null header is written as the literal text "null".
    userAgent.addElement( "UserAgentHeader" ).addCDATA( StringUtils.defaultString(mUserAgentHeader, "null"));
    return userAgent;
  }

  
  
}
