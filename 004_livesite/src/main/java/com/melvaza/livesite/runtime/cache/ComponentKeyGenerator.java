/*
 * Builds the cache key for the component being rendered in a request as an ordered list of strings
 * wrapped in a BaseKey. Six entries are always present, then up to four optional ones are appended
 * in a fixed order, depending on the page, variant, locale setting and registered parameters.
 */
package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for components utilizing a combination of
 * selected BasePath, selected BaseVersion, selected skinname, and the checksum
 * from getThisComponent.
 */
public class ComponentKeyGenerator implements KeyGenerator {


    protected transient Log mLogger
            = LogFactory.getLog(getClass());


    public BaseKey createKey(BaseRequestContext requestContext) {

        final UserProfile up = requestContext.getSession().getUserProfile();

        String segName = null;

        //use the first segment in the userprofile of the request context
        if (up.getSegments().size() > 0) {
            // Only the segment returned by first() counts; a profile with no segments uses the
            // default segment's name.
            segName = up.getSegments().first().getName();
        } else {
            segName = Segment.DEFAULT.getName();
        }

        List<String> vals = new ArrayList<String>();

        // The cast through Object compiles whatever getThisComponent declares; a component of
        // another type fails here with ClassCastException.
        RuntimeComponent component = (RuntimeComponent) (Object) requestContext.getThisComponent();
        
        vals.add(component.getBaseComponentPath());
        vals.add(component.getBaseComponentVersion());
        vals.add(component.getSelectedSkin());
        vals.add(component.getChecksum());
        vals.add(requestContext.getSite().getId());
        vals.add(segName);

        if (requestContext.getPage() != null) {
            vals.add(requestContext.getPage().getAllowPermalink() + "");
        }

        if(StringUtils.isNotBlank(requestContext.getVariantId()) 
            && component.hasVariantData(requestContext.getVariantId())) {
            vals.add(requestContext.getVariantId());
        }

        //if we are not ignoring locale, add in to the list
        if(!JCSCacheService.isIgnoreLocale()){
            vals.add(requestContext.getLocale().toString());
        }
        
        String parameterChecksum = component.getChecksumForRegisteredParameters(requestContext.getParameters());
        // A null or empty parameter checksum adds nothing.
        if(null != parameterChecksum && !"".equals(parameterChecksum)) {
        	vals.add(parameterChecksum);
        }

        // Example: no page, no variant, locale en_US counted and no registered parameters give
        // seven entries, the last being en_US.
        return new BaseKey(vals);
    }
}
