/*
 * Gives device modules a base for building and parsing device URIs of the form /device-web/<module
 * prefix>/<device id>/.... Unless a subclass overrides them, it adds no extra scripts, no script
 * variables and no user-agent check.
 */
package com.brarorex.device.web.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides a default based implementation for device resources.
 */
public abstract class DefaultDeviceResources implements DeviceResources {

    protected final com.brarorex.device.web.Module module;

    public DefaultDeviceResources(final com.brarorex.device.web.Module module) {
        this.module = module;
    }

    @Override
    public List<String> getJavaScriptSources(final HttpServletRequest request) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> getJavaScriptVariables(HttpServletRequest servletRequest) {
        return Map.of();
    }

    @Override
    public long extractDeviceId(final HttpServletRequest req) {
        // With prefix "scan" and URI "/device-web/scan/42/login", stripping the prefix leaves
        // "42/login", and cutting from the first slash gives 42. A URI without the prefix or with
        // a non-numeric ID ends in NumberFormatException.
        final String uri = req.getRequestURI();
        // Strip the module prefix, then everything after the device ID
        String deviceIdAsString = uri.replaceFirst("^\\" + fullUriPrefix(), "").replaceFirst("\\/.*", "");
        return Long.parseLong(deviceIdAsString);
    }

    @Override
    public String uriOfDevice(final long deviceId) {
        return fullUriPrefix() + deviceId;
    }

    @Override
    public String uriOfDevice(HttpServletRequest request) {
        return uriOfDevice(extractDeviceId(request));
    }

    @Override
    public String fullUriPrefix() {
        return "/device-web/" + module.uriPrefix() + "/";
    }

    @Override
    public String uriOfRedirectOnError(final HttpServletRequest request) {
        // For device 42 under prefix "scan", this gives "/device-web/scan/42/login?error=401".
        return uriOfDevice(request) + "/login?error=401";
    }

    @Override
    @Nullable
    public String getExpectedUserAgent() {
        return null;
    }
}
