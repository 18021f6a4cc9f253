package com.melvaza.livesite.xsl.ext;

/**
 * Logic utility class for matching patterns
 */
public final class Logic {

  private Logic() {/* utility class */}


  /**
   * Returns whether the value val matches the regular expression regex.
   */
  public static boolean matches(String regex,
                                String val) {

    // The whole value must match: regex "b" against "abc" gives false.
    return val.matches(regex);
  }

}
