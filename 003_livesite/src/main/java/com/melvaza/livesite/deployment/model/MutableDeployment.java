/*
 * Adds parameter setters to the read-only Deployment view.
 */
package com.melvaza.livesite.deployment.model;

import java.util.Map;

/**
 * A mutable deployment.
 */
public interface MutableDeployment extends Deployment
{
    void setParameter(String key, Object value);

    void setParameters(Map params);
}
