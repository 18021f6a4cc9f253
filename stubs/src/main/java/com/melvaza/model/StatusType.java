/* Stand-in for the maker's service status model, written from the project's callers. */
package com.melvaza.model;

public enum StatusType {
    SUCCESS, ERROR
}
