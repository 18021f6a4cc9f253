/*
 * Maps fixed web URLs to content for XSLT imports and XML entities. A livesite URL reads a
 * classpath resource under the com/melvaza/ prefix, and a custom URL reads a file under the
 * FileDal root, but only when a FileDal was given. Both methods try the livesite pattern first,
 * decode as UTF-8, and return null for anything else.
 */
package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.file.FileDal;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XSL import resolver<br> Generic class for resolving import urls.
 */
public class Resolver implements URIResolver, EntityResolver 
  {
  /**
   * Prepended to the captured remainder, so a livesite URL ending in xsl/a.xsl loads the resource
   * com/melvaza/xsl/a.xsl.
   */
  private static final String PATH_PREFIX = "com/melvaza/";
  public static final Pattern CUSTOM_ROOT_REGEX = Pattern.compile("http://www\\.melvaza\\.com/custom/(.*)?");
  private static final Pattern LIVESITE_ROOT_REGEX = Pattern.compile("http://www\\.melvaza\\.com/livesite/(.*)");

  /**
   * Stays null with the no-arg constructor, which turns off the custom branch in both methods.
   */
  private FileDal mFileDal = null;

  /**
   * No-arg constructor.
   * It won't be able to handle references to the 'custom' location.
   */
  public Resolver()
    {
    }
  
  /**
   * Constructor with FileDal.
   * It will handle references to 'custom' location.
   * @param fileDal The file reader being used to load custom livesite modules.
   */
  public Resolver(FileDal fileDal)
    {
    mFileDal = fileDal;
    }

  /* (non-Javadoc)
   * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
   */
  @Override
  public Source resolve(String href, String base) throws TransformerException
    {
    try
      {
      Matcher m = LIVESITE_ROOT_REGEX.matcher(href);
      if (m.find())
        {
        return new StreamSource(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(PATH_PREFIX + m.group(1)), "UTF-8"));
        }
      else
        {
        m = CUSTOM_ROOT_REGEX.matcher(href);
        // Custom URLs are honored only with a FileDal, and the path is the store root, a slash,
        // then the captured remainder.
        if (mFileDal != null && m .find())
          {
          return new StreamSource(new InputStreamReader(mFileDal.getStream(mFileDal.getRoot() + "/" + m.group(1)), "UTF-8"));
          }
        else
          {
          // Null lets the transformer fall back to its own handling of href.
          return null;
          }
        }
      }
    catch (Throwable t)
      {
      // Any failure from the class loader, FileDal or reader is wrapped in the exception type the
      // interface declares.
      throw(new TransformerException(t));
      }
    }
  
  /* (non-Javadoc)
   * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
    // Same order as resolve, so the livesite pattern wins even when a FileDal is set.
    Matcher m = LIVESITE_ROOT_REGEX.matcher(systemId);
    if (m.find())
      {
      try
        {
        return new InputSource(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(PATH_PREFIX + m.group(1)), "UTF-8"));
        }
      catch (UnsupportedEncodingException e)
        {
        throw new RuntimeException("cannot encode the component in UTF-8\n[" + mFileDal.getRoot() + "/" + m.group(1) + "\n]", e);
        }
      }
    else
      {
      m = CUSTOM_ROOT_REGEX.matcher(systemId);
      if (mFileDal != null && m.find())
        {
        try
          {
          InputSource src =
            new InputSource(new InputStreamReader(mFileDal.getStream(mFileDal.getRoot() + "/" + m.group(1)), "UTF-8"));
          return src;
          }
        catch (UnsupportedEncodingException e)
          {
          throw new RuntimeException("cannot encode the component in UTF-8\n[" + mFileDal.getRoot() + "/" + m.group(1) + "\n]", e);
          }
        }
      else
        {
        // Null tells the parser to open systemId itself.
        return null;
        }
      }
    }
  }
