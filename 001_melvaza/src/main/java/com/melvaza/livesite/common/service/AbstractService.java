/*
 * Gives a service its start, stop and destroy lifecycle. startService calls initService only on
 * the first start and then marks the service running. stopService clears the running flag, and
 * destroyService stops a running service but leaves it marked initialized.
 */
package com.melvaza.livesite.common.service;

public abstract class AbstractService implements Service {

    protected boolean mServiceRunning     = false;
    protected boolean mServiceInitialized = false;

    @Override
    public void startService () {
        if (!mServiceInitialized) {
            initService();
            mServiceInitialized = true;
        }

        if (!mServiceRunning) {
            mServiceRunning = true;
        }
    }

    @Override
    public boolean isServiceRunning () {
        return mServiceRunning;
    }

    @Override
    public void stopService () {
        mServiceRunning = false;
    }

    @Override
    public void destroyService () {
        if (mServiceRunning) {
            stopService();
        }
    }
}
