/*
 * Resolves the locale for a device web request. It extracts the device id with the Sharp OSA N2
 * DeviceResources and asks SharpOsaN2Manager for that device's locale.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.brarorex.device.web.resource.DeviceLocaleResolver;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.server.lang.ext.device.Device;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SharpOsaN2
@Component
public class SharpOsaN2LocaleResolver implements DeviceLocaleResolver {

    private final SharpOsaN2Manager manager;
    private final DeviceResources resources;

    @Autowired
    public SharpOsaN2LocaleResolver(
            SharpOsaN2Manager manager, @SharpOsaN2 DeviceResources resources) {
        this.manager = manager;
        this.resources = resources;
    }

    public Locale resolveLocale(HttpServletRequest request) {
        long deviceId = resources.extractDeviceId(request);
        // Returns null, without calling the manager, when Device.isValidDeviceId rejects the id
        // extracted from the request path.
        return Device.isValidDeviceId(deviceId) ? manager.getLocale(deviceId) : null;
    }
}
