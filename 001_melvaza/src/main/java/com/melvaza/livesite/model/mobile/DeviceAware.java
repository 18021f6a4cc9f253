package com.melvaza.livesite.model.mobile;

import java.util.List;

public interface DeviceAware {

    /**
     * Gets the list of devices.
     */
    List<Device> getDevices();

    /**
     * Replaces the whole list of devices.
     */
    void setDevices(List<Device> devices);
}
