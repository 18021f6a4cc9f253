package com.melvaza.livesite.rules.ui.provider;

/**
 * Provider Interface that returns list of values e.g. dropdown
 */
public interface ListProvider extends Provider {

}
