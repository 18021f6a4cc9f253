package com.melvaza.livesite.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array utilities
 */
public class ArrayUtil
{
    protected ArrayUtil()
    {
        //do not create instances
    }

    /**
     * Flatten a list of arrays of objects to an array of a base type.
     * @param <C> the ultimate base class of objects you're going to store in the returned array
     * @param proto a prototype <C>[] array to use for array class
     * @param args a list containing either objects or object arrays
     * @return a flattened list of objects, cast to <C>
     */
    @SuppressWarnings("unchecked")
    public static <C> C[] flatten(final C[] proto, final Object ... args)
    {
        final List<C> flat = new ArrayList<C>(args.length);
        for (final Object object : args)
        {
            if (object == null)
            {
                flat.add(null);
            }
            else if (object.getClass().isArray())
            {
                flat.addAll(Arrays.asList((C[])object));
            }
            else
            {
                flat.add((C)object);
            }
        }
        return flat.toArray(proto);
    }
}
