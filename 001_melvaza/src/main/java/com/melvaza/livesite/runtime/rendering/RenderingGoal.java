package com.melvaza.livesite.runtime.rendering;

/**
 * Enumeration of rendering goals
 * <p/>
 * <p>The rendering goal is the mechanism used by the Servlet, or other
 * interface layer, to communicate servlet response requirements to the
 * {@link com.melvaza.livesite.runtime.RenderingContext}
 */
public enum RenderingGoal{
  /**
   * Unknown
   */
  UNKNOWN,
  /**
   * Exclude
   */
  EXCLUDE,
  /**
   * Forward
   */
  FORWARD,
  /**
   * Ajax
   */
  AJAX,
  /**
   * Page
   */
  PAGE,
  /**
   * Authentication
   */
  AUTH_COOKIE,
  /**
   * Error occurred
   */
  ERROR;

}
