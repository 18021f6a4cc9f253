package com.melvaza.livesite.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents a dependent URI with both {@link TYPE} and
 * explicitly specified dependency type.
 * 
 * Note that you should generally not be using instances of
 * this class directly but through the factory methods
 * createXXXX(uri) static methods. This allows us to change
 * the implementation of this class, if needed, without
 * touching the client code.
 * 
 * Note that instances of this class are immutable.
 * 
 * Note that the caller is responsible for making sure
 * the URI given is not null. Behavior is undefined for
 * a null URI.
 */
public final class DependentURI implements Serializable {
  public static final String SITEPUB_DEPENDENCY = "Sitepub.Deployable";
  public static final String NONDEPLOYABLE_DEPENDENCY = "Sitepub.Nondeployable";
  public static final String SITEMAP_DEPENDENCY = "Sitepub.Sitemap";
  public static final String THUMBNAIL_DEPENDENCY = "Thumbnail";
  public static final String HYBRIDAPP_DEPENDENCY = "HybridApps.AppFile";

  private static final long serialVersionUID = 1L;

  public static enum TYPE {
    PAGE,
    COMPONENT,
    TEMPLATE,
    DCR,
    ACTION,
    CONDITION,
    RULE,
    SITEMAP_PAGE_LINK,
    SITEMAP_EXTERNAL,
    FILE,
    CONFIGURATION_FILE,
    EXTERNAL,
    MODULE,
    EUFORM,
    PAGE_ALIAS,
    DATACAPTURE_PAGE_LINK,
  }

  private String mDependencyType = SITEPUB_DEPENDENCY;
  private String mURI;
  private TYPE mType;

  /**
   * Private, so instances come only from the create methods, each of which pairs a TYPE with a
   * dependency type.
   */
  private DependentURI(String uri, TYPE type, String dependencyType) {
    mURI = uri;
    mType = type;
    mDependencyType = dependencyType;
  }

  /**
   * @return encapsulated URI
   */
  public String getURI() {
    return mURI;
  }

  /**
   * @return true if this dependency is of the given TYPE (e.g. PAGE, COMPONENT, etc.)
   */
  public boolean isType(TYPE type) {
    // Reference comparison is valid for enum constants; the factories never pass a null type.
    return mType == type;
  }

  /**
   * @return String dependency type
   */
  public String getDependencyType() {
    return mDependencyType;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping hashCode consistent with equals.
    return
      new HashCodeBuilder()
        .append(mURI)
        .append(mType)
        .append(mDependencyType)
      .toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The class is final, so this exact class check accepts the same objects an instanceof check
    // would.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    } else if (obj == this) {
      return true;
    } else {
      DependentURI that = (DependentURI) obj;
      return
        new EqualsBuilder()
        .append(mURI, that.mURI)
        .append(mType, that.mType)
        .append(mDependencyType, that.mDependencyType)
      .isEquals();
    }
  }

  @Override
  public String toString() {
    return
      new ToStringBuilder(this)
        .append("mURI", mURI)
        .append("mType", mType)
        .append("mDependencyType", mDependencyType)
      .toString();
  }

  /**
   * Instantiate from passed URI to a page.
   * 
   * @param uri
   *          relative URI of page
   * @return DependentURI instance
   */
  public static DependentURI createPageURI(String uri) {
    // Pages are deployable dependencies, unlike templates and components.
    return
      new DependentURI(uri, TYPE.PAGE, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a template.
   * 
   * @param uri
   *          relative URI of template
   * @return DependentURI instance
   */
  public static DependentURI createTemplateURI(String uri) {
    // Templates are tracked but non-deployable.
    return
      new DependentURI(uri, TYPE.TEMPLATE, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a component.
   * 
   * @param uri
   *          relative URI of component
   * @return DependentURI instance
   */
  public static DependentURI createComponentURI(String uri) {
    // Components are tracked but non-deployable.
    return
      new DependentURI(uri, TYPE.COMPONENT, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a Module.
   * 
   * @param uri
   *          relative URI of module
   * @return DependentURI instance
   */
  public static DependentURI createModuleURI(String uri) {
    return new DependentURI(uri, TYPE.MODULE, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a EUForm.
   * 
   * @param uri
   *          relative URI of form
   * @return DependentURI instance
   */
  public static DependentURI createEUFormURI(String uri) {
    return
      new DependentURI(uri, TYPE.EUFORM, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a EUForm as a dependency of
   * a page (e.g. [page.ext].form is a dependency of [page.ext]).
   * 
   * @param uri
   *          relative URI of form
   * @return DependentURI instance
   */
  public static DependentURI createEUFormDependentURI(String uri) {
    // Same TYPE as createEUFormURI but deployable, so for the same URI the two results are not
    // equal.
    return
      new DependentURI(uri, TYPE.EUFORM, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a page alias as a dependency of
   * a page.
   * 
   * @param uri
   *          relative URI of page alias
   * @return DependentURI instance
   */
  public static DependentURI createPageAliasDependentURI(String uri) {
    return
      new DependentURI(uri, TYPE.PAGE_ALIAS, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a data capture page link.
   * 
   * @param uri
   *          relative URI of data capture file
   * @return DependentURI instance
   */
  public static DependentURI createDataCaptureFileURI(String uri) {
	  // Data capture links are non-deployable, unlike page links.
	  return new DependentURI(uri, TYPE.DATACAPTURE_PAGE_LINK, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a action as a dependency of
   * a page or a component.
   * 
   * @param uri
   *          relative URI of action
   * @return DependentURI instance
   */

  public static DependentURI createActionURI(String uri) {
    return
      new DependentURI(uri, TYPE.ACTION, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a condition as a dependency of
   * an action.
   * 
   * @param uri
   *          relative URI of condition
   * @return DependentURI instance
   */
  public static DependentURI createConditionURI(String uri) {
    return
      new DependentURI(uri, TYPE.CONDITION, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a rule as a dependency of
   * an condition.
   * 
   * @param uri
   *          relative URI of rule
   * @return DependentURI instance
   */
  public static DependentURI createRuleURI(String uri) {
    return
      new DependentURI(uri, TYPE.RULE, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a segment as a non-deployable
   * dependency of an adaptive component.
   * 
   * @param uri
   *          relative URI of segment
   * @return DependentURI instance
   */
  public static DependentURI createDisabledSegmentURI(String uri) {
    // Segments reuse TYPE.RULE and differ from createRuleURI only in being non-deployable; equals
    // still tells the two apart.
    return
      new DependentURI(uri, TYPE.RULE, NONDEPLOYABLE_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to a sitemap page entry.
   * 
   * @param uri
   *          relative URI of page
   * @return DependentURI instance
   */
  public static DependentURI createSiteMapPageLinkURI(String uri) {
    // Sitemap entries carry their own dependency type, separate from deployable and
    // non-deployable.
    return
      new DependentURI(uri, TYPE.SITEMAP_PAGE_LINK, SITEMAP_DEPENDENCY);
  }

  /**
   * Instantiate from passed URI to an external sitemap entry.
   * 
   * @param uri
   *          external URI of sitemap entry
   * @return DependentURI instance
   */
  public static DependentURI createSiteMapExternalURI(String uri) {
    return new DependentURI(uri, TYPE.SITEMAP_EXTERNAL, SITEMAP_DEPENDENCY);
  }

  /**
   * Instantiate for passed DCR URI.
   * 
   * @param uri
   *          DCR URI
   * @return DependentURI instance
   */
  public static DependentURI createDCRURI(String uri) {
    return
      new DependentURI(uri, TYPE.DCR, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate for a site file with relative path.
   * 
   * @param uri
   *          relative URI of file
   * @return DependentURI instance
   */
  public static DependentURI createFileURI(String uri) {
    return
      new DependentURI(uri, TYPE.FILE, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate for a configuration file with relative path.
   * 
   * @param uri
   *          relative URI of file
   * @return DependentURI instance
   */
  public static DependentURI createConfigurationFileURI(String uri) {
    return
      new DependentURI(uri, TYPE.CONFIGURATION_FILE, SITEPUB_DEPENDENCY);
  }

  /**
   * Instantiate for a link that is external to source site.
   * 
   * @param uri
   *          external URI of linked item
   * @return DependentURI instance
   */
  public static DependentURI createExternalURI(String uri) {
    // External links are recorded as non-deployable.
    return
      new DependentURI(uri, TYPE.EXTERNAL, NONDEPLOYABLE_DEPENDENCY);
  }
}
