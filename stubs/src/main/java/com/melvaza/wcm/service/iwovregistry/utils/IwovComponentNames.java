/* Stand-in for the maker's registry service client, written from the project's callers. */
package com.melvaza.wcm.service.iwovregistry.utils;

/** Components registered in the registry. */
public enum IwovComponentNames {
    TeamSite
}
