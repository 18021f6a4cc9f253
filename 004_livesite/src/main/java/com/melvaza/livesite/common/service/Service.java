package com.melvaza.livesite.common.service;

/**
 * Life cycle of an application service: initialised once, then started, stopped and destroyed
 * by the application context that holds it.
 */
public interface Service {

    public void initService();

    public void startService();

    public boolean isServiceRunning();

    public void stopService();

    public void destroyService();

    public String getServiceDescription();
}
