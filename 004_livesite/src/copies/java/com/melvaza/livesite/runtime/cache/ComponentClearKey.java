package com.melvaza.livesite.runtime.cache;

import java.util.List;

/**
 * Component Clear Key wraps a set of key components so we can clear components using variable number of parameters
 */
public class ComponentClearKey extends BaseClearKey {

    private static final long serialVersionUID = 1L;

    /**
     * Hands the key values to BaseClearKey as given and adds no fields of its own.
     */
    public ComponentClearKey(List<String> keyAttrValues) {
        super(keyAttrValues);
    }
}
