/* Stand-in for the maker's workflow data source interface (called by the host program), written from the project's callers. */
package com.melvaza.datasource;

import com.melvaza.datasource.core.DataSourceContext;

import java.util.Map;

/** Gives the host a map of values (e.g. for a list in a form). */
public interface MapDataSource {

    Map<String, String> execute(DataSourceContext context);
}
