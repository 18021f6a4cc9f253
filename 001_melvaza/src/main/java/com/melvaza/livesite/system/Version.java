package com.melvaza.livesite.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class simply encapsulates version information.
 *
 */
public final class Version
   implements Comparator {

   //
   // Default constants
   //
   private static final Properties VERSION_PROPS = new Properties();

   private static final String PROPS_FILE = "com/melvaza/livesite/version.properties";

   private static final String VERSION_KEY = "project.version";

   private static final String BUILD_KEY = "build.number";

   private static final Pattern VERSION_PATTERN = Pattern.compile("^[0-9]{1,2}\\.([0-9]{1,2}\\.?)+$");

   //
   // Logger
   //
   protected final static Log LOGGER = LogFactory.getLog(Version.class);

   /**
    * Private constructor: prevent instances.
    */
   private Version() {}

   /**
    *  Initialize class from properties file.
    */
   private static void init() {
      // Loads only while empty. A file with no entries therefore leaves the map empty, and the
      // load is retried on every call.
      if (0 == VERSION_PROPS.size()) {
         try {
            // Resolved through the class loader, so the path has no leading slash.
            InputStream in = Version.class.getClassLoader().getResourceAsStream(PROPS_FILE);
            if (in != null) {
               try {
                  VERSION_PROPS.load(in);
               } finally {
                  in.close();
               }
            } else {
               // A missing file is logged, not thrown; the fixed values let both getters return
               // non-null afterwards.
               LOGGER.error("Failed to load version properties: " + PROPS_FILE);
               VERSION_PROPS.put(VERSION_KEY, "3.1.1.0");
               VERSION_PROPS.put(BUILD_KEY, "0");
            }
         } catch (IOException e) {
            // Read failures reach callers of either getter as an unchecked exception.
            throw new RuntimeException("Failed to load version properties...", e);
         }
      }
   }

   /**
    * Returns the product version.
    */
   public static String getProductVersion() {
      init();
      return VERSION_PROPS.getProperty(VERSION_KEY);
   }

   /**
    * Returns the build number
    */
   public static String getBuildNumber() {
      init();
      return VERSION_PROPS.getProperty(BUILD_KEY);
   }


   /**
    * Compares two version strings (the <code>toString()</code> of each argument):
    * 1. Valid version string format is dot separated numbers of one or two digits each.
    * 2. Example: 3.1.1.0 is a valid version string
    * 3. The major numbers are compared first; if equal, the remaining parts are
    * compared in turn, a missing part counting as 0. For example: 3.2.1 > 3.1.2
    * 4. Invalid version strings are logged and compare as equal.
    *
    */
   @Override
   public int compare(Object o1, Object o2) {
      // A null argument throws a NullPointerException here.
      String version1 = o1.toString();
      String version2 = o2.toString();

      int ret = 0;

      Matcher m = VERSION_PATTERN.matcher(version1);
      if (m.matches()) {
         // The one matcher is reset and reused for the second string.
         if (m.reset(version2).matches()) {
            try {
               // the pattern guarantees at least one dot after a one or two digit major
               int majorEnd1 = version1.indexOf('.');
               int majorEnd2 = version2.indexOf('.');
               // The pattern guarantees the text before the first dot is one or two digits, so
               // this parse cannot fail.
               int v1 = Integer.parseInt(version1.substring(0, majorEnd1));
               int v2 = Integer.parseInt(version2.substring(0, majorEnd2));
               if (v1 < v2) {
                  ret = -1;
               } else if (v1 > v2) {
                  ret = 1;
               } else {
                  // Remaining parts are compared in turn. For example 3.2.1 against 3.1.2 compares 2
                  // with 1 and returns 1, while 3.10 against 3.9.9 compares 10 with 9 and returns 1.
                  String[] parts1 = version1.substring(majorEnd1 + 1).split("\\.");
                  String[] parts2 = version2.substring(majorEnd2 + 1).split("\\.");
                  int dot1 = 0;
                  int dot2 = 0;
                  for (int i = 0; dot1 == dot2 && i < Math.max(parts1.length, parts2.length); i++) {
                     dot1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                     dot2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
                  }
                  if (dot1 < dot2) {
                     ret = -1;
                  } else if (dot1 > dot2) {
                     ret = 1;
                  } else {
                     ret = 0;
                  }
               }
            } catch (NumberFormatException nfe) {
               // Not expected, as the pattern allows at most two digits a part; ret stays 0, so
               // the two versions compare equal.
               if (LOGGER.isErrorEnabled()) {
                  LOGGER.error("compare: invalid version string: " + version1);
               }
            }
         } else {
            if (LOGGER.isErrorEnabled()) {
               LOGGER.error("compare: invalid version string: " + version2);
            }
         }
      } else {
         if (LOGGER.isErrorEnabled()) {
            LOGGER.error("compare: invalid version string: " + version1);
         }
      }

      return ret;
   }
}
