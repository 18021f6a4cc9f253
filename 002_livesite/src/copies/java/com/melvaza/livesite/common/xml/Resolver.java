/*
 * Maps two fixed URI prefixes to readable sources, both for XSLT URI resolution (include, import
 * and document() calls) and for SAX entity resolution. A URI with the livesite prefix is read from
 * the classpath under PATH_PREFIX. A URI with the custom prefix is read through the FileDal under
 * its root. Any other URI yields null, so the processor falls back to its own resolution. Both
 * branches first pass the captured remainder through isWithinRoot, which refuses with an exception
 * any relative path that climbs above its root; sources are decoded as UTF-8.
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

public class Resolver implements URIResolver, EntityResolver
{
    private static final String PATH_PREFIX = "com/melvaza/";
    public static final Pattern CUSTOM_ROOT_REGEX = Pattern.compile("http://www\\.melvaza\\.com/custom/(.*)");
    /**
     * Null when the object is built with the no-argument constructor. Then only the classpath
     * prefix is resolved, and custom URIs fall through to null.
     */
    private FileDal mFileDal = null;

    public Resolver() {}

    public Resolver(FileDal fileDal)
    {
        mFileDal = fileDal;
    }

    public Source resolve(String href, String base) throws TransformerException
    {
        try
        {
            // find() is used rather than matches(), so the prefix may sit anywhere in href and
            // group(1) is everything after it. For an href ending in livesite/xsl/a.xsl, group(1)
            // is xsl/a.xsl, which is appended to PATH_PREFIX.
            Matcher m = LIVESITE_ROOT_REGEX.matcher(href);

            if ( m.find() )
            {
                if ( !isWithinRoot(m.group(1)) )
                    throw new TransformerException("path is outside of the root: " + href);
                return new StreamSource(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(PATH_PREFIX + m.group(1)), "UTF-8"));
            }

            m = CUSTOM_ROOT_REGEX.matcher(href);

            // Testing mFileDal first skips the custom branch entirely when no FileDal was
            // supplied.
            if ( mFileDal != null && m.find() )
            {
                if ( !isWithinRoot(m.group(1)) )
                    throw new TransformerException("path is outside of the root: " + href);
                return new StreamSource(new InputStreamReader(mFileDal.getStream(mFileDal.getRoot() + "/" + m.group(1)), "UTF-8"));
            }
        }
        catch ( Throwable t )
        {
            // Every failure reaches the caller as the cause of a new TransformerException,
            // including the out-of-root TransformerException thrown above.
            throw new TransformerException(t);
        }

        // A null return tells the transformer to resolve href by its own default means.
        return null;
    }

    /**
     * Being static, this is initialised when the class loads, before any resolve call, even though
     * it is declared after that method.
     */
    private static final Pattern LIVESITE_ROOT_REGEX = Pattern.compile("http://www\\.melvaza\\.com/livesite/(.*)");

    /**
     * Walks the segments, split on forward or back slash, while counting depth, and returns false
     * as soon as a ".." would take the depth below zero; empty and "." segments are ignored.
     * Example: "a/../b" goes 1, 0, 1 and passes, while "a/./../../x" goes 1, 0, -1 and fails.
     */
    private static boolean isWithinRoot(String relativePath)
    {
        int depth = 0;
        for ( String segment : relativePath.split("[/\\\\]") )
        {
            if ( "..".equals(segment) )
            {
                if ( --depth < 0 )
                    return false;
            }
            else if ( segment.length() > 0 && !".".equals(segment) )
            {
                depth++;
            }
        }
        return true;
    }

    /**
     * Follows the same two prefix branches as resolve, but for entities the parser meets.
     * Out-of-root paths raise SAXException directly, and a null return lets the parser open
     * systemId itself.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException
    {
        Matcher m = LIVESITE_ROOT_REGEX.matcher(systemId);

        if ( m.find() )
        {
            if ( !isWithinRoot(m.group(1)) )
                throw new SAXException("path is outside of the root: " + systemId);
            try
            {
                return new InputSource(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(PATH_PREFIX + m.group(1)), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("cannot encode the component in UTF-8\n["
                    + mFileDal.getRoot() + "/" + m.group(1) + "\n]", e);
            }
        }

        m = CUSTOM_ROOT_REGEX.matcher(systemId);

        if ( mFileDal != null && m.find())
        {
            if ( !isWithinRoot(m.group(1)) )
                throw new SAXException("path is outside of the root: " + systemId);
            try
            {
                InputSource src = new InputSource(new InputStreamReader(mFileDal.getStream(mFileDal.getRoot() + "/" + m.group(1)), "UTF-8"));
                return src;
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException("cannot encode the component in UTF-8\n["
                    + mFileDal.getRoot() + "/" + m.group(1) + "\n]", e);
            }
        }

        return null;
    }
}
