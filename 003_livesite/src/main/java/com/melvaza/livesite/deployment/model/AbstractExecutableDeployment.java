/*
 * Lets a deployment run itself by handing itself to a DeploymentServiceAdapter and recording when
 * that call returned; the adapter must be set through setServiceAdapter before execute is called.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentServiceAdapter;

import java.util.Date;

public class AbstractExecutableDeployment extends AbstractDeployment
        implements ExecutableDeployment
{
    private static final long serialVersionUID = 1L;

    private DeploymentServiceAdapter mServiceAdapter;

    public DeploymentServiceAdapter getServiceAdapter()
    {
        return mServiceAdapter;
    }

    public void setServiceAdapter(DeploymentServiceAdapter adapter)
    {
        mServiceAdapter = adapter;
    }

    public ServiceResponse execute()
    {
        ServiceResponse response = null;
        if (mServiceAdapter != null)
        {
            response = mServiceAdapter.execute(this);
            // Stamped only after the adapter returns, so an exception from the adapter leaves the
            // previous execution time in place.
            mLastExecutionTime = new Date();
        }
        else
        {
            throw new RuntimeException("No service adapter set on deployment, unable to execute.");
        }
        return response;
    }
}
