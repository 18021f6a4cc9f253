/*
 * Combines a list of locale determiners into one. It asks each determiner in list order and keeps
 * the first non-null locale, which it passes through found before returning. The list belongs to
 * this object and is filled by copying, and the class refuses to be configured from request
 * parameters.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.LocaleDeterminer;
import com.melvaza.livesite.runtime.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BaseLocaleDeterminer extends AbstractLocaleDeterminer {

    protected List<LocaleDeterminer> mDeterminers;
    
    {
        // The instance initializer runs before any constructor body, so setDeterminers always
        // finds a list to clear.
        mDeterminers = new ArrayList<LocaleDeterminer>();
    }
    
    public BaseLocaleDeterminer() {
        super();
    }

    public BaseLocaleDeterminer(List<LocaleDeterminer> determiners) {
        this();
        setDeterminers(determiners);
    }

    public BaseLocaleDeterminer(LocaleDeterminer... determiners) {
        this(Arrays.asList(determiners));
    }

    /**
     * Cannot be configured as a controller. 
     */
    @Override
    public void initFromParameters(RequestContext context) {
        throw new UnsupportedOperationException("BaseLocaleDeterminer can't be configured as a controller.");
    }

    public Locale getLocale(RequestContext context) {
        Locale locale = null;
        for (LocaleDeterminer determiner : mDeterminers) {
            locale = determiner.getLocale(context);
            if (null != locale) {
                break;
            }
        }
        // If the list is empty or every determiner returns null, found is called with null.
        return found(locale, context);
    }
    
    public List<LocaleDeterminer> getDeterminers() {
        return mDeterminers;
    }
    
    public void setDeterminers(List<LocaleDeterminer> determiners) {
        mDeterminers.clear();
        // Copying keeps later changes to the caller's list, or to a fixed-size list from the
        // varargs constructor, out of this chain.
        mDeterminers.addAll(determiners);
    }
    
    @Override
    public String toString() {
        return super.toString() + ":determiners=" + mDeterminers;
    }
}
