/*
 * @Valid makes validation of this object cascade into deviceType and into each element of
 * deviceConfigOptions. applicationName carries no constraint and may be null or empty.
 */
package com.brarorex.device.api.dto.register;

import jakarta.validation.Valid;

import java.util.List;

/**
 * Registration payload of a device application: its name, the device type it brings and the
 * device config options of that type. The nested objects are validated with it.
 */
public class DeviceApplicationDto {

    private String applicationName;

    @Valid
    private DeviceTypeDto deviceType;

    /**
     * A null list is skipped by the cascade; each non-null element is checked against the
     * constraints of DeviceConfigOptionDto.
     */
    @Valid
    private List<DeviceConfigOptionDto> deviceConfigOptions;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    public DeviceTypeDto getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(final DeviceTypeDto deviceType) {
        this.deviceType = deviceType;
    }

    public List<DeviceConfigOptionDto> getDeviceConfigOptions() {
        return deviceConfigOptions;
    }

    public void setDeviceConfigOptions(final List<DeviceConfigOptionDto> deviceConfigOptions) {
        this.deviceConfigOptions = deviceConfigOptions;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and a null field prints as "null".
        return "DeviceApplicationDto{" +
                "applicationName=" + applicationName +
                ", deviceType=" + deviceType +
                ", deviceConfigOptions=" + deviceConfigOptions +
                '}';
    }
}
