package com.melvaza.livesite.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Version implements Comparator {
  private static final Properties VERSION_PROPS = new Properties();
  private static final String PROPS_FILE = "com/melvaza/livesite/version.properties";
  private static final String VERSION_KEY = "project.version";
  private static final String BUILD_KEY = "build.number";
  
  private static final Pattern VERSION_PATTERN = Pattern.compile("^[0-9]{1,2}\\.([0-9]{1,2}\\.?)+$");
  
  protected static final Log LOGGER = LogFactory.getLog(Version.class);
  
  private Version() { }


  /**
   *  Helper to initialize the version properties.
   */
  private static void init() {
    // The defaults leave the map non-empty, so a missing file is logged only once. An empty file
    // is reloaded on every call.
    if (0 == VERSION_PROPS.size()) {
    	try {
    		InputStream in = Version.class.getClassLoader().getResourceAsStream(PROPS_FILE);
			if (null != in) {
				try {
					VERSION_PROPS.load(in);
				} finally {
					in.close();
				}
			} else {
				/*
				 * Unable to load the version properties, log this and load some default values to
				 * ensure that further calls to this class are successful.
				 */
				LOGGER.error("Failed to load version properties: " + PROPS_FILE);
				// These defaults keep the getters from returning null.
				VERSION_PROPS.put(VERSION_KEY, "3.1.1.0");
				VERSION_PROPS.put(BUILD_KEY, "0");
			}
		} catch (IOException e) {
			/*
			 * This is an ERROR we cannot recover from, rethrow as a RuntimeException
			 */
			throw new RuntimeException("Failed to load version properties...", e);
		}
    }
  }


  /**
   * Retrieves the Product Version of the web application.
   *
   * @return The product version.
   */
  public static String getProductVersion() {
    init();
    return VERSION_PROPS.getProperty(VERSION_KEY);
  }


  /**
   * Retrieves the Build Number of the web application.
   *
   * @return The build number.
   */
  public static String getBuildNumber() {
    init();
    return VERSION_PROPS.getProperty(BUILD_KEY);
  }


	/**
	 * Ref\impl of Comparator interface to compare two version strings. The two strings are
	 * expected to be LiveSite version strings and follow the pattern of '[major].[minor]...'.
	 * <p>
	 * This method uses a {@link Matcher} to ensure that the provided inputs
	 * match this described pattern. If either of the values do not match, the error is logged
	 * and 0 is returned.
	 * 
	 * @param pObj1 first version string
	 * @param pObj2 second version string
	 * 
	 * @return 0 if the two versions are equal or the input values are invalid<br>
	 * &gt; 0 if pObj1 &gt; pObj2<br>
	 * &lt; 0 if pObj1 &lt; pObj2
	 *  
	 */
	public int compare( Object pObj1, Object pObj2 )
	{
		// A null argument throws NullPointerException; malformed strings never throw and compare
		// as 0.
		String version1 = pObj1.toString();
		String version2 = pObj2.toString();
		int ret = 0;

		Matcher m = Version.VERSION_PATTERN.matcher( version1 );
		if ( m.matches() ) {
			if ( m.reset( version2 ).matches() ) {
				try {
					// The major version is taken from the digits before the first dot.
					int v1 = Integer.parseInt( version1.substring( 0, version1.indexOf( '.' ) ) );
					int v2 = Integer.parseInt( version2.substring( 0, version2.indexOf( '.' ) ) );
					if ( v1 < v2 ) {
						ret = -1;

					} else if ( v1 > v2 ) {
						ret = 1;

					} else { // Equal major versions, compare minor/bugfix values
						// The remaining parts are compared in turn, a missing part counting as 0:
						// "4.2.1" against "4.2.3" compares 1 with 3 and gives -1.
						String[] parts1 = version1.substring( version1.indexOf( '.' ) + 1 ).split( "\\." );
						String[] parts2 = version2.substring( version2.indexOf( '.' ) + 1 ).split( "\\." );
						int dot1 = 0;
						int dot2 = 0;
						for ( int i = 0; dot1 == dot2 && i < Math.max( parts1.length, parts2.length ); i++ ) {
							dot1 = i < parts1.length ? Integer.parseInt( parts1[i] ) : 0;
							dot2 = i < parts2.length ? Integer.parseInt( parts2[i] ) : 0;
						}
						if ( dot1 < dot2 ) {
							ret = -1;

						} else if ( dot1 > dot2 ) {
							ret = 1;

						} else {
							ret = 0;
						}
					}

				} catch ( NumberFormatException nfe ) { // Possible if the digits of a part overflow an int
					if ( LOGGER.isErrorEnabled() ) {
						LOGGER.error( "compare: invalid version string: " + version1 );
					}
				}

			} else {
				if ( LOGGER.isErrorEnabled() ) {
					LOGGER.error( "compare: invalid version string: " + version2 );
				}
			}

		} else {
			if ( LOGGER.isErrorEnabled() ) {
				LOGGER.error( "compare: invalid version string: " + version1 );
			}
		}
		return ret;
	}
}
