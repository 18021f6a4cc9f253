/* Stand-in for the maker's registry service client, written from the project's callers. */
package com.melvaza.wcm.service.iwovregistry.utils;

/** A component's service id on this machine: &lt;component&gt;@localhost. */
public final class ServiceIdUtil {

    private ServiceIdUtil() {
    }

    public static String getServiceIdForComponent(String component) {
        return component + "@localhost";
    }
}
