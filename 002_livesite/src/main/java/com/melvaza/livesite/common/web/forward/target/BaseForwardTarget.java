package com.melvaza.livesite.common.web.forward.target;

import com.melvaza.livesite.common.web.ForwardTarget;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base Target implementation, provides basic storage of the path and implements the {@link #toString()}.
 */
public abstract class BaseForwardTarget
    implements ForwardTarget {
    /**
     * Logger is keyed by the runtime class, so messages from subclasses are logged under the
     * subclass name.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /** Path representation of this target. */
    protected String mTarget;

    /**
     * Constructs the Target from a String.
     *
     * @param target The path representation of the target.
     */
    protected BaseForwardTarget(String target) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Constructed from String: " + target);
        }
        mTarget = target;
    }

    /**
     * Constructs the Target from another Target.
     *
     * @param target The Target to use to construct
     *               this target from.
     */
    protected BaseForwardTarget(ForwardTarget target) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Constructed from Target: " + ((target != null) ? target.getClass().getName() + "::" + target : null));
        }
        // A null target passes the debug line above but throws NullPointerException here.
        mTarget = target.toString();
    }

    /** For extending classes that do not have a target representation. */
    protected BaseForwardTarget() {
    }

    /**
     * Returns the path representation of the Target.
     *
     * @return The path representation of the Target.
     */
    public String toString() {
        // Null when built with the no-argument constructor and no subclass assigns mTarget.
        return mTarget;
    }
}
