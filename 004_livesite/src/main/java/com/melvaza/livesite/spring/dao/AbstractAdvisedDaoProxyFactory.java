/*
 * Wraps DAOs from the parent factory in Spring AOP proxies carrying the advice configured for
 * their environment id, or returns them unwrapped when that environment has no advice.
 */
package com.melvaza.livesite.spring.dao;

import com.melvaza.livesite.dao.AbstractDaoFactory;
import com.melvaza.livesite.dao.DataAccessObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aopalliance.aop.Advice;
import org.springframework.aop.framework.ProxyFactory;

public abstract class AbstractAdvisedDaoProxyFactory extends AbstractDaoFactory
{
    /**
     * Maps an environment id to a List of aopalliance Advice; it must be set before getDaoInternal
     * runs, because the lookup calls get on it directly.
     */
    private Map mAdviceMap;                // map environment keys to list of advice

    @Override
    protected DataAccessObject getDaoInternal(Class pPojoClass, String pLegacyEnvId) 
    {
        boolean noProxy = false;
        DataAccessObject dao =
            super.getDaoInternal(pPojoClass, pLegacyEnvId);

        ProxyFactory proxyFactory = null;
        List adviceList =
            (List) this.getAdviceMap().get(pLegacyEnvId);
        if ((adviceList != null) && (adviceList.size() > 0))
        {
            proxyFactory = new ProxyFactory();
            
            Iterator i = adviceList.iterator();
            while (i.hasNext())
            {
                // Advice is added in list order, which is the order the interceptors run around
                // each DAO call.
                proxyFactory.addAdvice( (Advice) i.next() );
            }
            
            proxyFactory.setTarget(dao);
            // Proxies the DAO class itself by subclassing rather than only its interfaces, so
            // callers can cast the result to the concrete DAO type.
            proxyFactory.setProxyTargetClass(true);
        }
        else
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("getDaoInternal: no advice found for environment: " +
                              pLegacyEnvId + ", returning proxyless dao.");
            }
            
            // Both a missing map entry and an empty list lead here, so the parent's DAO comes back
            // as is.
            noProxy = true;
        }
        
        // if no proxyfactory was created then return non-proxied DAO
        DataAccessObject dao1 =
            (noProxy) ? dao :
                        (DataAccessObject) proxyFactory.getProxy();
        return dao1; 

    }

    public Map getAdviceMap()
    {
        return mAdviceMap;
    }

    public void setAdviceMap(Map pAdviceMap)
    {
        mAdviceMap = pAdviceMap;
    }

}
