package com.melvaza.livesite.external;

import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.util.Locale;
import java.util.Map;

/**
 * <b>PropertyContext</b> is an extendible context that contains all the available
 * data that is needed to display content to the viewer.
 *
 */
public interface PropertyContext {

  /**
   * Method getParameters.
   *
   * @return Map
   */
  public Map getParameters();

  /**
   * Method getSite.
   *
   * @return EndUserSite
   */
  public EndUserSite getSite();

  /**
   * Method getFileDAL.
   *
   * @return FileDal
   */
  public FileDal getFileDAL();

  /**
   * Method getLocale.
   *
   * @return Locale
   */
  public Locale getLocale();
}
