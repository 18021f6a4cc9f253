/*
 * Forward action that also exposes its destination as the typed target FT.
 */
package com.melvaza.livesite.common.web;

public interface TargetedForwardAction<FT extends ForwardTarget> extends ForwardAction {

    FT getTarget();
}
