package com.melvaza.livesite.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a mechanism to (optimally) cache objects which are identical.
 *
 * Using the Flyweight design pattern, if cache to hold a single instance of objects which are identical.
 *
 */
public abstract class FlyweightCache<F>
{
    /** Flyweights */
    protected final Map<String, F> mFlyweights = new HashMap<String, F>();

    /**
     * Get or create the flyweight for the argument. Flyweights are identified by the flyweightContent,
     * created using {@link #create(java.lang.String)} after checking if it already exists, and automatically interned.
     *
     * @param flyweightContent content used to identify the flyweight
     * @return the flyweight, which is created if it didn't already exist.
     */
    public F get(String flyweightContent)
    {
        flyweightContent.hashCode(); //npe check

        F flyweight;
        synchronized (mFlyweights)
        {
            flyweight = mFlyweights.get(flyweightContent);
        }

        if (flyweight == null)
        {
            //intern the content
            flyweightContent = new String(flyweightContent).intern();

            flyweight = this.create(flyweightContent);

            synchronized (mFlyweights)
            {
                final F currentFlyweight = mFlyweights.get(flyweightContent);
                if (currentFlyweight == null)
                {
                    mFlyweights.put(flyweightContent, flyweight);
                }
                else
                {
                    flyweight = currentFlyweight;
                }
            }
        }
        return flyweight;
    }


    /**
     * Create a new flyweight instance, identified by the flyweightContent.
     *
     * It is guaranteed (the content is interned) that the same String instance will be passed into this create
     * each time a new instance needs to be created. For this reason a fast identity (==) comparison can be used
     * if you have some cache-able intermediary objects which depend on flyweightContent.
     *
     * @param flyweightContent the content used to identify the flyweight
     * @return the newly instanciated flyweight
     */
    protected abstract F create(final String flyweightContent);

}
