/*
 * Node-count constraint that passes when the number of nodes is at least the configured minimum;
 * for example, with a minimum of 3, a size of 2 fails and a size of 3 passes.
 */
package com.melvaza.livesite.common.xml.constraints;

public class MinRequired extends BaseNodeCountConstraint {
    public MinRequired(int minimum, String messageKey) {
        super(minimum, messageKey);
    }

    protected boolean doComparison(int size) {
        return size >= mNodeCount;
    }
}
