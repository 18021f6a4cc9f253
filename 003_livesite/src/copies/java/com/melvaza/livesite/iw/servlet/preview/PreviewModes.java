/*
 * Lists the preview modes a Seed can hold; Seed.isMode compares a seed's mode against these
 * constants.
 */
package com.melvaza.livesite.iw.servlet.preview;

public enum PreviewModes {
    PAGE,
    TEMPLATE,
    TEMPLATE_EDIT,
    PAGE_EDIT,
    COMPONENT,
    COMPONENT_EDIT,
    PAGE_TEMPLATE_EDIT_PALETTE,
    PAGE_TEMPLATE_EDIT_PREVIEW,
    PAGE_TEMPLATE,
    PAGE_COMPONENT,
    INTERMEDIATE_NAVIGATION,
    KALEIDOSCOPE,
    HTML_GENERATION
 }
