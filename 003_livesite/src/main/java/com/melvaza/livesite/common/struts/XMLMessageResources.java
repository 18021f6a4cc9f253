package com.melvaza.livesite.common.struts;

import com.melvaza.livesite.common.io.FileUtil;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.ui.base.i18n.LocaleBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;
import org.jboss.vfs.VirtualFile;

/**
 * Implementation of <code>MessageResources</code> that is backed by XML files
 * that have been transformed using XSL into a properties-like format, with
 * each message terminated by <code>__END_MESSAGE__</code>.
 */
public class XMLMessageResources extends MessageResources
{
   private static final String ROOT_MESSAGE_DIR = "i18n";
   private static final String RESOURCE_STYLESHEET = "MessageResource.xsl";
   private static final String END_MESSAGE_DELIMITER = "__END_MESSAGE__";

   /**
    * Set by init to the directory holding the stylesheet. Each locale's messages live in a
    * subdirectory named by its bundle key, e.g. "fr_CA" or "en".
    */
   private File mRootDir = null;
   private StylesheetWrapper mStylesheet = null;

   /**
    * Maps a requested locale's toString(), e.g. "fr_CA", to the bundle key that actually exists.
    * Several locales may share one key.
    */
   private final Map<String, String> mLanguageBundleKeys = new HashMap<String, String>();
   /**
    * Keyed by bundle key, so each directory is parsed once however many locales map to it.
    */
   private final Map<String, Map> mMessagesCache = new HashMap<String, Map>();
   private Map<String, String> mEnglishMessage = new HashMap<String, String>();
   protected final Log mLogger = LogFactory.getLog(getClass());

   public XMLMessageResources(MessageResourcesFactory factory, String config)
   {
      super(factory, config);

      init();
   }

   /**
    * initialize the mStylesheet and mRootDir data fields
    */
   protected void init()
   {
      mLogger.info("init Start " + getConfig());

      File physicalFile = getStyleResourceFile();
      mLogger.info("physical file: " + physicalFile.toString());

      mLogger.info("loading Stylesheet='" + physicalFile.getAbsolutePath() + "'");
      mStylesheet = new StylesheetWrapper(physicalFile);
      mRootDir = physicalFile.getParentFile();
      String englishKey = Locale.ENGLISH.getLanguage();

      // Get the English message.
      File english = new File(mRootDir, englishKey);
      // Without an "en" directory this map stays empty and init still succeeds, but later English
      // fallbacks in getMessages(Locale) can throw.
      if (english.isDirectory())
      {
         mEnglishMessage = getMessages(english, englishKey);
         if (mLogger.isDebugEnabled())
            mLogger.debug("Loaded English message");
      }

      mLogger.info("init Complete");
   }

   /**
    * Locate a File instance representing the MessageResource.xsl file found on
    * the context class loader.
    * 
    * <p>
    * If the resource's content is a JBoss VirtualFile, its physical file's
    * directory is used; otherwise the resource URL is converted directly into
    * a File.
    * 
    * @return a File instance referencing the MessageResource.xsl file
    * @throws RuntimeException if there is an invalid file system state or unexpected condition encountered
    */
   protected File getStyleResourceFile() throws RuntimeException
   {
      String styleSheet = ROOT_MESSAGE_DIR + "/" + RESOURCE_STYLESHEET;
      // The stylesheet must be visible to the context class loader; otherwise resource is null and
      // the next line throws NullPointerException.
      URL resource = Thread.currentThread().getContextClassLoader().getResource(styleSheet);
      String fullFilePath = resource.toString();
      mLogger.info("resource URL / full file path: " + fullFilePath);

      Object contentHandler;
      try {
         contentHandler = resource.openConnection().getContent();
         mLogger.info("content handler class: " + contentHandler.getClass());
         if (contentHandler instanceof InputStream) ((InputStream) contentHandler).close();
      } catch (IOException e) {
         throw new RuntimeException("IOException occurred getting content handler representing"+fullFilePath+"into File",e);
      }

      // Under JBoss VFS the URL content is a VirtualFile. Its physical copy on disk gives the real
      // directory that holds the locale subdirectories.
      if (contentHandler instanceof VirtualFile)
      {
          try {
            mLogger.info("getting style resource file from JBOSS 8.0 virtual file");
            VirtualFile virtualFile = (VirtualFile)contentHandler;
            
            File dir = virtualFile.getPhysicalFile().getParentFile();
            
            File physicalFile = new File(dir, "MessageResource.xsl");
            return physicalFile;
         }
         catch (IOException e)
         {
            throw new RuntimeException("IOException occurred during conversion of VirtualFile representing" + fullFilePath + "into File", e);
         }
        
      }
      else
      {
         // Plain file on the class path
        try {
          mLogger.info("getting style resource file from URL");
          // Only file: URLs work here. For schemes such as jar:, File(URI) throws
          // IllegalArgumentException, which is not caught.
          File f = new File(new URI(resource.toString()));
          return f;
        } catch (URISyntaxException e) {
           throw new RuntimeException("invalid config file "+ styleSheet,e);
         }
      }
   }

   /**
    * Load a locale and return the message set id to retrieve the messages with
    * 
    * @param locale
    * @return String bundleKey
    */
   private synchronized String loadLocale(Locale locale)
   {
      String bundleKey = null;
      File internal = null;
      Map<String, String> message = null;

      if (mLogger.isDebugEnabled())
         mLogger.debug("loadLocale(Locale) - Loading locale: " + locale.toString());

      // Country is used only when it is two characters long, so es_419 goes straight to "es".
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

      // Next come the JVM default locale, then its language, then English. For example, fr_CA with
      // only "en" present tries fr_CA, fr, the default (e.g. en_US) and then en.
      if (internal == null || !internal.exists())
      {
         Locale l = Locale.getDefault();
         // A default locale without a country gives a key like "de_", which normally doesn't
         // exist, so the next step applies.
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
         // Existence isn't checked again here; a missing "en" directory surfaces below as "No
         // Resource directory".
         bundleKey = Locale.ENGLISH.getLanguage();
         internal = new File(mRootDir, bundleKey);

         if (mLogger.isDebugEnabled())
            mLogger.debug("loadLocale(Locale) - Setting language bundle key for default ENGLISH");
      }

      // Tests loaded bundle keys rather than locales, so a new locale that maps to an already
      // loaded directory reuses its cached messages.
      boolean loaded = mLanguageBundleKeys.values().contains(bundleKey);
      // Recorded before loading. If the load throws, later lookups still find this key, miss the
      // cache and take the English fallback in getMessages(Locale).
      mLanguageBundleKeys.put(locale.toString(), bundleKey);

      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("loadLocale(Locale) - Loading " + locale.toString() + " as " + bundleKey);
         mLogger.debug("loadLocale(Locale) - BundleKey " + bundleKey + " is loaded: " + loaded);
      }

      if (!loaded)
      {
         if (mLogger.isDebugEnabled())
         {
            mLogger.debug("loadLocale(Locale) - bundleKey: " + bundleKey + " not loaded.");
            mLogger.debug("loadLocale(Locale) - Using internal directory: " + (internal != null ? internal.getAbsolutePath() : "null"));
         }

         if (internal.isDirectory())
         {
            message = getMessages(internal, bundleKey);

            if (mLogger.isDebugEnabled())
               mLogger.debug("loadLocale(Locale) - Got messages for " + locale.toString() + " using bundleKey: " + bundleKey);

            mMessagesCache.put(bundleKey, message);

            if (mLogger.isDebugEnabled())
               mLogger.debug("loadLocale(Locale) - Loaded " + locale.toString() + " as " + bundleKey);
         }
         else
            throw new RuntimeException("No Resource directory for " + locale);
      }

      return bundleKey;
   }

   /**
    * Get the messages from the given directory
    * 
    * @param root
    *           - directory holding the message files
    * @param localeKey
    *           - bundle key the message file names end with
    * 
    * @exception RuntimeException
    *               if no resource content can be found
    */
   private Map<String, String> getMessages(File root, String localeKey)
   {
      // Get all the files associated with this locale
      File[] files = FileUtil.getFiles(root, ".*\\." + localeKey + "\\.xml$");
      // Matches names ending in ".<key>.xml", e.g. "labels.fr_CA.xml" for "fr_CA". A file named
      // "labels.fr.xml" does not match "fr_CA".
      if (mLogger.isDebugEnabled())
         mLogger.debug("Getting message files using regex " + root.getAbsolutePath() + " - " + localeKey);

      StringBuffer propertiesFormat = new StringBuffer();
      // Outputs are concatenated, so each file's output must end with the delimiter or its last
      // message merges with the next file's first.
      for (int cnt = 0; files != null && cnt < files.length; ++cnt)
      {
         propertiesFormat.append(mStylesheet.transformFileToString(files[cnt]));
      }

      // Also reached when no file matches. During init this exception fails construction.
      if (propertiesFormat.length() == 0)
         throw new RuntimeException("No Resource files at " + root.getAbsolutePath());

      // Split the transformed output into single messages
      String[] lines = propertiesFormat.toString().split(END_MESSAGE_DELIMITER);

      // Load the properties of converted to properties format XML data
      Map<String, String> messages = new HashMap<String, String>();
      if (mEnglishMessage != null)
      {
         if (mLogger.isDebugEnabled())
            mLogger.debug("getMessages(dir, key) - Seeding messages map with default english messages of size - " + ((mEnglishMessage != null) ? mEnglishMessage.size() : "empty"));

         messages.putAll(mEnglishMessage);
      }

      // split drops trailing empty pieces; whitespace-only pieces are filtered below.
      for (String line : lines)
      {
         if (mLogger.isDebugEnabled())
            mLogger.debug("resource line: " + line);

         // Pieces of three or fewer non-blank characters are ignored, e.g. "a=b", while "ab=c" is
         // kept.
         if (line.trim().length() > 3)
         {
            // Splits at the first '=', so values may contain '=' but keys cannot. A piece without
            // '=' gives pos -1, substring throws, and the whole bundle fails to load.
            int pos = line.indexOf('=');
            try
            {
               String messageKey = line.substring(0, pos).trim();
               String message = line.substring(pos + 1).trim();

               // A duplicate key overwrites the earlier value, so later files and later entries
               // win.
               messages.put(messageKey, message);
               if (mLogger.isDebugEnabled())
                  mLogger.debug(messageKey + " = " + message);
            }
            catch (StringIndexOutOfBoundsException ie)
            {
               throw ie;
            }
         }
      }

      return messages;
   }

   /**
    * Get a localized message from this MessageResources with a locale search
    * order
    * 
    * @param locale
    *           - requested locale
    * @param key
    *           - the message key
    * @return the message defined in the resource bundle that this
    *         MessageResource wraps. The message will be localized as close to
    *         the Locale specified as possible
    */
   @Override
   public String getMessage(Locale locale, String key)
   {
      // Always make sure one exists
      locale = (locale != null) ? (LocaleBean.validateUserPreferredLocales(new Locale[] { locale }).length != 0 ? locale : Locale.getDefault()) : Locale.getDefault();

      // Null only when even the English fallback produced no map.
      Map<String, String> ms = getMessages(locale);
      String message = null;
      if (ms != null)
         message = ms.get(key);
      // Missing keys return a visible "?[key]?" marker. Struts bean format keys are the exception:
      // they return null so the caller treats them as undefined.
      if (message == null && !key.matches("org\\.apache\\.struts\\.taglib\\.bean\\.format\\..*"))
      {
         mLogger.warn("[" + locale + "][" + key + "] is Null");
         message = "?[" + key + "]?";
      }
      return message;
   }

   /**
    * Get the all messages for a specific locale from this MessageResources with
    * a locale search order
    * 
    * @param locale
    *           - the requested locale
    * @return the messages defined in the resource bundle that this
    *         MessageResource wraps. The messages will be localized as close to
    *         the Locale specified as possible
    */
   public synchronized Map<String, String> getMessages(Locale locale)
   {
      // Hits for every locale seen before, including ones whose load failed.
      String bundleKey = mLanguageBundleKeys.get(locale.toString());

      if (mLogger.isDebugEnabled())
         mLogger.debug("getMessages(Locale) - Resolved locale: " + locale.toString() + " to " + bundleKey);

      if (bundleKey == null)
      {
         try
         {
            if (mLogger.isDebugEnabled())
               mLogger.debug("getMessages(Locale) - bundlekey is null, Loading locale: " + locale.toString());

            bundleKey = loadLocale(locale);
         }
         catch (Exception e)
         {
            mLogger.error("failed to load locale:" + locale + " defaulting to english", e);
            // Here "en" is only a cache key. It hits only if English was already loaded through
            // loadLocale, because init keeps its English map outside the cache.
            bundleKey = Locale.ENGLISH.getLanguage();
         }
      }

      if (mLogger.isDebugEnabled())
         mLogger.debug("getMessages(Locale) - " + locale.toString() + " is mapped to " + bundleKey);

      Map<String, String> map = mMessagesCache.get(bundleKey);
      if (map == null)
      {
         mLogger.error("getMessages(Locale) - unable to locate message bundle " + locale.toString() + " using mapped bundle " + bundleKey + ". Will default to english");
         // Runs English through the same search, recording "en" and caching its directory. An
         // exception here reaches the caller.
         map = mMessagesCache.get(loadLocale(Locale.ENGLISH));

         if (mLogger.isDebugEnabled())
            mLogger.debug("getMessages(Locale) - Retrieved default english messages of size: " + ((map != null) ? map.size() : "empty"));
      }
      else
      {
         if (mLogger.isDebugEnabled())
            mLogger.debug("getMessages(Locale) - Done locating message bundle " + locale.toString() + " using bundleKey " + bundleKey);
      }

      return map;
   }

   /**
    * Clear all internal caches used by this XMLMessageResources and re-read the
    * style sheet idendified at startup
    */
   public void reset()
   {
      // Uses the same monitor as loadLocale, so no locale load can run between clearing and
      // re-initialising.
      synchronized (this)
      {
         if (mLogger.isDebugEnabled())
            mLogger.debug("reseting messages.");

         mLanguageBundleKeys.clear();
         mMessagesCache.clear();
         mEnglishMessage.clear();
         // Re-locates the stylesheet and reloads English. If it throws, the caches stay empty.
         init();
      }
   }

   /**
    * Return the name of the entry contain the messages returned by the
    * getMessage calls
    * 
    * @param locale
    * @return Unique String entry key used when the <code>locale</code> is
    *         requested in the getMessage() call.
    */
   public synchronized String getResolvedLocale(Locale locale)
   {
      // Null until the locale has been requested through getMessages.
      return mLanguageBundleKeys.get(locale.toString());
   }
}
