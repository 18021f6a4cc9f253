package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.util.ArrayList;
import java.util.List;

/**
 * This one will create a component clear key, it only includes 
 * the base component path which means component can be cleared all
 * the component with same path.
 * 
 */
public class ComponentGenericClearKeyGenerator implements ClearKeyGenerator {

    @Override
    public BaseClearKey createClearKey(EndUserSite pSite,
            RuntimePage aRuntimePage, RuntimeComponent pComponent) {
        // The site and page are ignored. The key holds the base component path alone, so it is the
        // same for every version and skin of that path.
        List<String> vals = new ArrayList<String>();
        vals.add(pComponent.getBaseComponentPath());
        return new BaseClearKey(vals);
    }

}
