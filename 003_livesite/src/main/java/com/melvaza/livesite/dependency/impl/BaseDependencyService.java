/*
 * Dependency service that holds a configured set of dependency processors and the bean id of a
 * CSClient. process here returns null and does not run the processors. getClient fetches the
 * client from the Spring application context by the configured id on each call.
 */
package com.melvaza.livesite.dependency.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.service.AbstractService;
import com.melvaza.livesite.dependency.DependencyProcessor;
import com.melvaza.livesite.dependency.DependencyService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.system.Version;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseDependencyService extends AbstractService implements DependencyService {
    protected final Log mLogger = LogFactory.getLog(getClass());
    private Set<DependencyProcessor> mDependencyProcessors;
    private String mClientId;

    public void initService() {
    }

    public String getServiceDescription() {
        // The service description includes the product version reported by Version.
        return "DependencyService v"+Version.getProductVersion();
    }
    
    public Set<DependencyProcessor> getDependencyProcessors() {
        return mDependencyProcessors;
    }

    public void setDependencyProcessors(Set<DependencyProcessor> processors) {
        mDependencyProcessors = processors;
    }
    
    public Set<CSFile> process(CSFile file) {
        return null;
    }

    public CSClient getClient() {
        // The bean is looked up on every call, so setClientId must have been called first. A bean
        // under that id that is not a CSClient fails with a ClassCastException.
        return (CSClient)ApplicationContextUtils.getApplicationContext().getBean(mClientId);
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }
}
