/*
 * Loads localized messages from XML files under an "i18n" directory on the class path. Each file
 * is turned into "key=value" entries by an XSL stylesheet, and the entries are split apart on a
 * delimiter. init finds the stylesheet, uses its parent as the root directory and loads the
 * English messages, which seed every bundle built later so that keys missing from a locale fall
 * back to English. A lookup maps a locale to a bundle directory through loadLocale and caches both
 * locale-to-bundle and bundle-to-messages; MessageFormat fills in arguments. reset clears the
 * caches and reruns init.
 */
package com.melvaza.livesite.common.spring;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.ui.base.i18n.LocaleBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.vfs.VirtualFile;

public class XMLMessageResources {
	private static final String	ROOT_MESSAGE_DIR		= "i18n";
	private static final String	RESOURCE_STYLESHEET		= "MessageResource.xsl";
	/**
	 * getMessages splits the transformed stylesheet output on this marker, so each piece holds at
	 * most one "key=value" entry.
	 */
	private static final String	END_MESSAGE_DELIMITER	= "__END_MESSAGE__";

	private File						mRootDir				= null;
	private StylesheetWrapper			mStylesheet				= null;
	/**
	 * Maps Locale.toString(), such as "fr_CA", to the directory name that loadLocale chose, such
	 * as "fr"; several locales can share one bundle key.
	 */
	private final Map<String, String>	mLanguageBundleKeys		= new HashMap<String, String>();
	/**
	 * Maps a bundle key to its messages; only loadLocale fills it.
	 */
	private final Map<String, Map> 		mMessagesCache 			= new HashMap<String, Map>();
	/**
	 * English messages read by init; every map built by getMessages starts as a copy of them. It
	 * stays empty when there is no "en" directory.
	 */
	private Map<String, String> 		mEnglishMessage			= new HashMap<String, String>();

	protected final Log					mLogger					= LogFactory.getLog( this.getClass() );
	
    /**
     * Construction locates the stylesheet and reads the English files at once, so any failure
     * there is thrown from the constructor.
     */
    public XMLMessageResources() {
        init();
    }

    protected void init() {
    	mLogger.info( "init Start " );

        final File physicalFile = getStyleResourceFile();

        mLogger.info( "physical file: " + physicalFile.toString() );

    	mLogger.info( "loading Stylesheet='" + physicalFile.getAbsolutePath() + "'" );

        mStylesheet = new StylesheetWrapper( physicalFile );
        // Locale directories must sit next to MessageResource.xsl, because they are all resolved
        // against this parent directory.
        mRootDir = physicalFile.getParentFile();

        // load English messages first to default
        final String englishKey = Locale.ENGLISH.getLanguage();
        // The English bundle is the directory "en" under the root; if it is missing, no defaults
        // are seeded.
        final File english = new File( mRootDir , englishKey );

        if(english.isDirectory()) {
        	mEnglishMessage = getMessages(english, englishKey );
        	if(mLogger.isDebugEnabled()) mLogger.debug( "Loaded English message" );
        }

        mLogger.info( "init Complete" );
    }

    /**
     * Resolves "i18n/MessageResource.xsl" through the context class loader and turns it into a
     * File, using either a JBoss VirtualFile or the plain URL depending on what the connection's
     * content turns out to be.
     */
    protected File getStyleResourceFile () throws RuntimeException {
        final String styleSheet = ROOT_MESSAGE_DIR + "/" + RESOURCE_STYLESHEET;
        final URL resource = Thread.currentThread().getContextClassLoader().getResource( styleSheet );
        final String path = resource.getPath();

        final String fullFilePath = resource.toString();

        mLogger.info( "resource URL / full file path: " + fullFilePath );


        // check if resource is dealing with jboss 8.0 virtual file system or not, by checking type of content
        final Object contentHandler;

        try {
            // The connection is opened only to inspect the type of its content; if that content is
            // a stream, it is closed at once.
            contentHandler = resource.openConnection().getContent();
            mLogger.info( "content handler class: " + contentHandler.getClass() );
            if ( contentHandler instanceof InputStream ) ( ( InputStream ) contentHandler ).close();
        } catch ( final IOException e ) {
            throw new RuntimeException( "IOException occurred getting content handler representing" + fullFilePath + "into File", e );
        }

        // if content handler is a JBOSS VirtualFile, then get File from getPhysicalFile of VirtualFile, and work from there
        if ( contentHandler instanceof VirtualFile ) {

            try {
                mLogger.info( "getting style resource file from JBOSS 8.0 virtual file" );
                final VirtualFile virtualFile = ( VirtualFile ) contentHandler;
                // getPhysicalFile yields a real file on disk; the result is rebuilt from that
                // file's parent directory and the stylesheet name.
                final File physicalFile = virtualFile.getPhysicalFile();

                // get the parent dir
                final File dir = physicalFile.getParentFile();
                // get the full path to the real physical file
                final File f = new File( dir, RESOURCE_STYLESHEET );
                return f;

            } catch ( final IOException e ) {
                throw new RuntimeException( "IOException occurred during conversion of VirtualFile representing" + fullFilePath + "into File", e);
            }
        } else {
            mLogger.info( "getting style resource file from URL" );
            File f;
            try {
                f = new File( resource.toURI() );
            } catch ( final URISyntaxException e ) {
                // toURI throws for URLs that are not valid URIs, for example ones containing
                // spaces; the raw URL path is then used instead.
                f = new File(path);
            }
            return f;
        }        
    }

    /**
     * Tries directories in this order: language_country (only for a two-letter country), language,
     * the default locale's language_country, the default language, and finally "en". For example,
     * fr_CA with only an "fr" directory resolves to "fr". The locale's mapping is always recorded,
     * but the files are read only when no locale has mapped to that bundle key yet.
     */
    private synchronized String loadLocale(Locale locale)
    {
        String bundleKey = null;
        File internal = null;

        if ( mLogger.isDebugEnabled() ) {
            mLogger.debug( "loadLocale(Locale) - Loading locale: " + locale.toString() );
        }

        // getCountry returns an empty string when there is no country, so a locale such as "de"
        // goes straight to the language-only directory.
        if (locale.getCountry() != null && locale.getCountry().length() == 2)
        {
            bundleKey = locale.getLanguage() + "_" + locale.getCountry();
            internal = new File(mRootDir, bundleKey);
        }

        if (internal == null || !internal.exists())
        {
            bundleKey = locale.getLanguage();
            internal = new File(mRootDir, bundleKey);
        }

        // If we didn't find a language match
        // we move up towards system default
        if (internal == null || !internal.exists())
        {
            Locale l = Locale.getDefault();
            // If the default locale has no country, this name ends with "_" and normally misses,
            // so the next step tries the language alone.
            bundleKey = l.getLanguage() + "_" + l.getCountry();
            internal = new File(mRootDir, bundleKey);
        }

        if (internal == null || !internal.exists())
        {
            bundleKey = Locale.getDefault().getLanguage();
            internal = new File(mRootDir, bundleKey);
        }

        if (internal == null || !internal.exists())
        {
            // "en" is the last resort and is not checked for existence here; if it is absent, the
            // isDirectory test below throws.
            bundleKey = Locale.ENGLISH.getLanguage();
            internal = new File(mRootDir, bundleKey);

            if(mLogger.isDebugEnabled()) mLogger.debug( "loadLocale(Locale) - Setting language bundle key for default ENGLISH" );
        }

        // This is checked before the put below, so the locale's own entry does not count. English
        // read by init lives in mEnglishMessage, not in the cache, so "en" is read again the first
        // time it is requested here.
        final boolean loaded = mLanguageBundleKeys.values().contains(bundleKey);
        mLanguageBundleKeys.put(locale.toString(), bundleKey);

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("loadLocale(Locale) - Loading " + locale.toString() + " as " + bundleKey);
            mLogger.debug("loadLocale(Locale) - BundleKey " + bundleKey + " is loaded: " + loaded);
        }

        if (!loaded)
        {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("loadLocale(Locale) - bundleKey: " + bundleKey + " not loaded.");
                mLogger.debug("loadLocale(Locale) - Using internal directory: " + ( internal != null ? internal.getAbsolutePath() : "null" ) );
            }

            // load the locale if it is not
            if( internal != null && !internal.isDirectory() )
            	throw new RuntimeException("No Resource directory for " + locale);

            Map<String, String> message = this.getMessages(internal, bundleKey);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("loadLocale(Locale) - Got messages for " + locale.toString() + " using bundleKey: " + bundleKey);
            }

            mMessagesCache.put(bundleKey, message);

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("loadLocale(Locale) - Loaded " + locale.toString() + " as " + bundleKey);
            }
        }

        return bundleKey;
    }

	private Map<String, String> getMessages(File root, String localeKey) {
		// For key "fr", the pattern matches "labels.fr.xml" but not "labels.fr_CA.xml". Each
		// matching file is transformed and the results are joined into one string.
		final File[] files = FileUtil.getFiles(root, ".*\\." + localeKey + "\\.xml$");
		if(mLogger.isDebugEnabled()) {
			mLogger.debug("Getting message files using regex " + root.getAbsolutePath() + " - " + localeKey);
		}

		final StringBuffer propertiesFormat = new StringBuffer();
		for (int cnt = 0; files != null && cnt < files.length; cnt++) {
			propertiesFormat.append(mStylesheet.transformFileToString( files[cnt] ));
		}
		// Empty output, from no matching files or only empty transforms, fails the bundle; the
		// exception reaches getMessages(Locale), which falls back to English.
		if( propertiesFormat.length() == 0 ) throw new RuntimeException("No Resource files at " + root.getAbsolutePath());

		final String[] lines = propertiesFormat.toString().split( END_MESSAGE_DELIMITER );
		final Map<String, String> messages = new HashMap<String, String>();

		// Seed the messages with the default English messages
		if(mEnglishMessage != null) {
			if(mLogger.isDebugEnabled() ) mLogger.debug("getMessages(dir, key) - Seeding messages map with default english messages of size - " + (mEnglishMessage != null? mEnglishMessage.size(): "empty"));
			// English entries go in first, so the locale's own entries overwrite them while keys
			// that exist only in English remain.
			messages.putAll( mEnglishMessage );
		}
		for (final String line : lines) {
            if ( mLogger.isDebugEnabled() ) {
                mLogger.debug("resource line: " + line );
            }

			// This skips blank fragments, such as whitespace between delimiters or the remainder
			// after the last one.
			if (line.trim().length() > 3) {
				// An entry with no '=' gives pos -1, so substring throws and the whole bundle
				// fails to load.
				final int pos = line.indexOf('=');
				try {

					// The split is at the first '=' only, so "a=b=c" gives the key "a" and the
					// message "b=c".
					final String messageKey = line.substring(0, pos).trim();
					final String message = line.substring(pos + 1).trim();

					messages.put( messageKey, message );

					if (mLogger.isDebugEnabled()) {
						mLogger.debug(messageKey + " = " + message);
					}

				}
				catch (final StringIndexOutOfBoundsException e) {
					throw e;
				}
			}
		}

		return messages;
	}

	/**
	 * A null or unsupported locale is replaced by the default locale. A missing key is logged and
	 * returned as "?[key]?", so a lookup never returns null.
	 */
	public String getMessage(Locale locale, String key) {
		locale = (locale == null || LocaleBean.validateUserPreferredLocales(new Locale[] { locale }).length == 0 ? Locale.getDefault() : locale);

		final Map<String,String> ms = getMessages( locale );

		String message = null;

		if ( ms != null ) {
			message = ms.get( key );
		}
		if ( message == null ) {
			mLogger.warn( "[" + locale + "][" + key + "] is Null" );

			message = "?[" + key + "]?";
		}

		return message;
	}

    /**
     * Resolves the locale to its bundle key on first use through loadLocale. If loading throws, it
     * falls back to the "en" key.
     */
    public synchronized Map<String, String> getMessages(Locale locale)
    {
        String bundleKey = mLanguageBundleKeys.get(locale.toString());

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getMessages(Locale) - Resolved locale: " + locale.toString() + " to " + bundleKey);
        }

        if (bundleKey == null)
        {
            try
            {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("getMessages(Locale) - bundlekey is null, Loading locale: " + locale.toString());
                }

                bundleKey = loadLocale(locale);
            }
            catch (Exception e)
            {
                mLogger.error("failed to load locale:" + locale + " defaulting to english", e);
                bundleKey = Locale.ENGLISH.getLanguage();
            }
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("getMessages(Locale) - " + locale.toString() + " is mapped to " + bundleKey);
        }

        Map<String, String> map = mMessagesCache.get(bundleKey);

        // The map is null when loading fell back to "en" without caching it, or when an earlier
        // loadLocale recorded the mapping but then threw before caching the messages.
        if (map == null)
        {
            mLogger.error("getMessages(Locale) - unable to locate message bundle " + locale.toString() + " using mapped bundle " + bundleKey + ". Will default to english");

            // This call is outside the try above, so a failure to load English propagates to the
            // caller.
            map = mMessagesCache.get( loadLocale(Locale.ENGLISH) );

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getMessages(Locale) - Retrieved default english messages of size: " + (map != null? map.size(): "empty"));
            }
        }
        else
        {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getMessages(Locale) - Done locating message bundle " + locale.toString() + " using bundleKey " + bundleKey);
            }
        }

        return map;
    }
    
    public String getMessage(Locale locale, String key, Object arg) {
	      Object[] args = {arg};
	      // The single argument is wrapped in an array, so the call resolves to the Object[]
	      // overload instead of recursing.
	      return getMessage(locale, key, args);
	    }

    public String getMessage(Locale locale, String key, Object[] args) {
        MessageFormat format = null;

        // The message text is used as a MessageFormat pattern: "Path {0} is invalid" with args
        // {"/tmp"} gives "Path /tmp is invalid". Single quotes in messages act as MessageFormat
        // quoting, and the "?[key]?" fallback is formatted too.
        format = new MessageFormat( getMessage( locale, key ), locale == null ? Locale.getDefault() : locale );
        format.setLocale(locale);
        return format.format( args );
    }

    public void reset()
    {
        // getMessages and loadLocale take this same lock, so no lookup can run between the clears
        // and the reload done by init.
        synchronized (this)
        {
            if ( mLogger.isDebugEnabled() ) {
                mLogger.debug("reseting messages.");
            }

            mLanguageBundleKeys.clear();
            mMessagesCache.clear();
            mEnglishMessage.clear();

            init();
        }
    }

    public synchronized String getResolvedLocale(Locale locale)
    {
        // Loading happens only while no locale has been mapped. After that, this returns whatever
        // bundle key is recorded for the given locale, and Map.get gives null for a locale that
        // was never loaded.
        if(mLanguageBundleKeys.size() == 0)
        {
            loadLocale(locale);
        }

        return mLanguageBundleKeys.get(locale.toString());
    }
}
