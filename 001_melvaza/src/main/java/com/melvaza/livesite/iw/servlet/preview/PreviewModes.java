package com.melvaza.livesite.iw.servlet.preview;

/**
 * Mode stored in each Seed. SeedDal.getUrl ends the URL in ".gen" for HTML_GENERATION, in "/" for
 * COMPONENT_EDIT and PAGE_TEMPLATE_EDIT_PALETTE, and in ".seed" for all others. HTML_GENERATION
 * seeds skip copying request parameters. Seeds are serialized, and enum constants serialize by
 * name, so renaming or removing one breaks reading seed files already written.
 */
public enum PreviewModes {
  /**
   * Render a specific page template and page version
   */
  PAGE,

  /**
   * Render a specific page template and page version in edit mode
   */
  TEMPLATE,
  
  /**
   * Render a specific page template (new page) in edit mode
   */
  TEMPLATE_EDIT,

  /**
   * Render a page with an updated version of a page for edit mode
   */
  PAGE_EDIT,

  /**
   * Render a specific component out of an existing page template and page version
   */
  COMPONENT,
  
  /**
   * Render a specific component out of an existing page template and page version in edit mode
   */
  COMPONENT_EDIT,
  
  /**
   * Render a specific component out of an existing or updated page template and page version in edit mode for
   * palette preview
   */
  PAGE_TEMPLATE_EDIT_PALETTE,
  
  /**
   * Render a specific page template with an updated page version in edit mode
   */
  PAGE_TEMPLATE_EDIT_PREVIEW,
  
  /**
   * Render a specific page template (new page) in preview mode
   */
  PAGE_TEMPLATE,
  
  /**
   * Renders a specific component with an uncommitted page template/page in preview mode
   */
  PAGE_COMPONENT,
  
  /**
   * Renders the intermediate view of a navigation
   */
  INTERMEDIATE_NAVIGATION,
  
  /**
   * Renders the kaleidoscope view of a navigation
   */
  KALEIDOSCOPE,
  
  /**
   * Renders the generated html of a page template and page version
   */
  HTML_GENERATION,
  
  /**
   * Renders a page template and page ignoring the http parameter tracker
   */
  EUFORM
}
