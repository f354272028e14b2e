/*
 * Resolves a request's locale for the Canon-qualified device setup: the injected DeviceResources
 * pulls the device id from the request, and CanonUtils then looks up the locale by that id.
 */
package com.brarorex.device.web.canon.resource;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.resource.DeviceLocaleResolver;
import com.brarorex.device.web.resource.DeviceResources;

import java.util.Locale;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Canon
@Component
public class CanonLocaleResolver implements DeviceLocaleResolver {
    private final DeviceResources deviceResources;
    private final CanonUtils canonUtils;

    @Autowired
    public CanonLocaleResolver(@Canon DeviceResources deviceResources, CanonUtils canonUtils) {
        this.deviceResources = deviceResources;
        this.canonUtils = canonUtils;
    }

    /**
     * The locale comes from the configuration of the device identified in the request, not from
     * browser headers, and may be null.
     */
    @Nullable
    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        long deviceId = deviceResources.extractDeviceId(request);
        // Nothing is cached here, so each call asks CanonUtils again for the device's locale.
        return canonUtils.getLocale(deviceId);
    }
}
