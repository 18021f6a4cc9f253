package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for component clear key generator
 * The clear key should contain all the attributes which are used in the complete component cache key
 * except the invalidation attributes.
 */
public class ComponentClearKeyGenerator implements ClearKeyGenerator {

    @Override
    public BaseClearKey createClearKey(EndUserSite pSite,
                                       RuntimePage aRuntimePage,
                                       RuntimeComponent pComponent) {

        // These are the same first five values, in the same order, that ComponentKeyGenerator
        // uses. Segment, permalink flag, variant, locale and parameter checksum are left out.
        List<String> vals = new ArrayList<String>();
        vals.add(pComponent.getBaseComponentPath());
        vals.add(pComponent.getBaseComponentVersion());
        vals.add(pComponent.getSelectedSkin());
        vals.add(pComponent.getChecksum());
        vals.add(pSite.getId());

        return new BaseClearKey(vals);
    }
}
