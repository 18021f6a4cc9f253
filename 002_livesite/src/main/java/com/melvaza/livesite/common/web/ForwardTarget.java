/*
 * Forward destination whose toString supplies the path or URL that the shown actions use.
 */
package com.melvaza.livesite.common.web;

public interface ForwardTarget {

    String toString();
}
