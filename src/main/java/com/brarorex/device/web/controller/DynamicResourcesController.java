/*
 * Base for controllers that serve per-device dynamic resources: it holds the device API and
 * defines the URL prefix and the pattern for everything beneath it.
 */
package com.brarorex.device.web.controller;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

/**
 * Dynamic resources controller.
 */
public abstract class DynamicResourcesController {

    public static final String DYNAMIC_RESOURCES_PREFIX = "/dynamic-resources";
    public static final String DYNAMIC_RESOURCES_PATH_PATTERN = DYNAMIC_RESOURCES_PREFIX + "/*/**";

    protected DynamicResourcesController(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    protected ExtDeviceAPI extDeviceAPI;

}
