package com.melvaza.livesite.model.page;

/**
 * Marker interface for runtime page components.
 */
public interface RuntimePageComponent {
}
