package com.melvaza.livesite.common.xml.constraints;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple {@link Map} of keys mapping to {@link Object}s.
 * May be used to share data between multiple Constraints.
 * Note: Discouraged for use.
 * Useful, perhaps, if multiple {@link Constraint}s are executed
 * for a single Node, and one wishes to pass state between individual
 * {@code Constraint}s.
 *
 */
public class ConstraintContext extends HashMap<String, Object>
implements Map<String, Object>
{
    /**  */
    public ConstraintContext()
    {
        // As a plain HashMap it accepts null keys and values and is not synchronized, so sharing
        // across threads needs outside locking.
        super();
    }

    /**
     * @param m {@link Map} of objects to copy into the newly
     * created instance
     */
    public ConstraintContext(final Map<String, ? extends Object> m)
    {
        super(m);
    }
}
