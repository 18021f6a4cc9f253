package com.melvaza.livesite.common.delete.model;

import java.util.List;

/**
 * The files that depend on a file about to be deleted: the file's name and, one entry per
 * dependent, the dependent's name, its folder and its modification date.
 */
public class DependencyResult {

    private final String name;
    private final List<String> dependents;
    private final List<String> locations;
    private final List<Object> modifiedDates;

    public DependencyResult(String name, List<String> dependents, List<String> locations,
            List<Object> modifiedDates) {
        this.name = name;
        this.dependents = dependents;
        this.locations = locations;
        this.modifiedDates = modifiedDates;
    }

    public String getName() {
        return name;
    }

    public List<String> getDependents() {
        return dependents;
    }

    public List<String> getLocations() {
        return locations;
    }

    public List<Object> getModifiedDates() {
        return modifiedDates;
    }
}
