/*
 * Device web resources for Sharp OSA N2 and Toshiba eConnect N2 devices. They pull the device id
 * out of request paths under either prefix and pick the JavaScript files from the state of the
 * device session that SharpOsaN2Manager holds.
 */
package com.brarorex.device.web.sharposan2.resource;

import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.resource.DefaultDeviceResources;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2ServerConstants;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

public class SharpOsaN2BaseDeviceResources extends DefaultDeviceResources {

    private final SharpOsaN2Manager sharpOsaN2Manager;

    public SharpOsaN2BaseDeviceResources(com.brarorex.device.web.Module module, SharpOsaN2Manager sharpOsaN2Manager) {
        super(module);
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Strips whichever prefix matches, then everything from the next slash on, and parses the
     * rest. For example, /device-web/sharp-osa-n2/123/login becomes 123/login, then 123. A path
     * with neither prefix, or with a non-numeric or too large segment, throws a
     * NumberFormatException, which is reported as -1.
     */
    public long extractDeviceId(HttpServletRequest req) {
        try {
            String uri = req.getRequestURI();
            String deviceIdAsString = uri
                    .replaceFirst("^\\" + fullUriSharpPrefix(), "")
                    .replaceFirst("^\\" + fullUriToshibaPrefix(), "")
                    .replaceFirst("\\/.*", "");
            return Long.parseLong(deviceIdAsString);
        } catch (NumberFormatException ex) {
            // fall-through
        }
        return -1L;
    }

    @Override
    public List<String> getJavaScriptSources(HttpServletRequest request) {
        // The parent's scripts are used only when a session exists and has native card reader
        // authentication enabled. With no session, or with that option off, the list holds just
        // the keyboard helper script.
        return DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
                .filter(DeviceSession::isNativeCardReaderAuthenticationEnabled)
                .map(session -> super.getJavaScriptSources(request))
                .orElse(ImmutableList.of(SharpOsaN2ServerConstants.KEYBOARD_HELPER_SCRIPT));
    }

    public String getExpectedUserAgent() {
        return "NetFront";
    }

    private String fullUriSharpPrefix() {
        return "/device-web/sharp-osa-n2/";
    }

    private String fullUriToshibaPrefix() {
        return "/device-web/toshiba-econnect-n2/";
    }

}
