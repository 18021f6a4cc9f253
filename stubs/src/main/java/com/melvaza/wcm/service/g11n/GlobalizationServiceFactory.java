/* Stand-in for the maker's globalization service, written from the project's callers; it works on the content server stand-in's files and their G11N extended attributes. */
package com.melvaza.wcm.service.g11n;

import com.melvaza.cssdk.common.CSClient;

public final class GlobalizationServiceFactory {

    private GlobalizationServiceFactory() {
    }

    public static GlobalizationService getInstance(CSClient client) {
        return new GlobalizationService(client);
    }
}
