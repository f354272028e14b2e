package com.brarorex.device.web.canon.resource;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.resource.DefaultDeviceResources;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * TODO Consider moving this configuration somewhere else. Resource configuration should probably be done in
 * {@link com.brarorex.device.web.resource.DeviceStyle} implementations, something like {@link com.brarorex.device.web.resource.DeviceStyleBundle}.
 */
@Canon
@Component
public class CanonDeviceResources extends DefaultDeviceResources {

    /**
     * Takes the Canon-qualified module, not the default one.
     */
    @Autowired
    public CanonDeviceResources(
            @Canon final com.brarorex.device.web.Module module
    ) {
            super(module);
    }

    @Override
    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        // Replaces the default script list instead of extending it. Canon pages load only
        // common.js, and the request is not consulted.
        return Collections.singletonList("/device-web/js/canon/common.js");
    }
}
