package com.melvaza.livesite.model.taxonomy;

import com.melvaza.livesite.model.AbstractNamedModel;

/**
 * Class distinguishing Nodes by type
 */
public class NodeType
    extends AbstractNamedModel {
    /**
     * Adds no state of its own; a type carries only what the named model base provides.
     */
    private static final long serialVersionUID = 1L;
}
