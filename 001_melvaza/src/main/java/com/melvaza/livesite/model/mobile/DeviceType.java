/*
 * Maps each device kind to a lowercase string and back; the Jackson annotations make JSON use the
 * same strings, and unknown input yields null.
 */
package com.melvaza.livesite.model.mobile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DeviceType {

    DESKTOP("desktop"),
    PHONE("phone"),
    TABLET("tablet");

    private final String deviceString;

    DeviceType(final String deviceString) {
        this.deviceString = deviceString;
    }

    @JsonCreator
    public static DeviceType fromString(final String deviceString) {
        if (deviceString != null) {
            for (final DeviceType group : DeviceType.values()) {
                // Case is ignored, so "Phone" and "PHONE" both give PHONE.
                if (deviceString.equalsIgnoreCase(group.deviceString)) {
                    return group;
                }
            }
        }
        // Reached for null or unrecognised strings; no exception is thrown.
        return null;
    }

    @JsonValue
    @Override
    public String toString() {
        return deviceString;
    }

}
