/*
 * Handles a version 1 POST that updates a device's capabilities: the device ID from the path and
 * the decoded remove list and add map go to ExtDeviceAPI, and the reply is 200 with no body.
 */
package com.brarorex.device.api.controller;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@DeviceApiVersionOneOnlyRestController
public class DeviceCapabilitiesController {

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public DeviceCapabilitiesController(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Field visibility ANY lets Jackson fill these package-private fields directly, since the
     * class has no setters.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class DeviceCapabilitiesUpdate {

        /**
         * Left null when the JSON omits it, and passed on unchanged.
         */
        @Nullable
        List<String> remove;

        @Nullable
        Map<String, List<String>> add;
    }

    @PostMapping(
            path = "/device/capabilities/update",
            consumes = "application/json")
    public ResponseEntity<Object> setDeviceCapabilities(
            @PathVariable long deviceId, @RequestBody final DeviceCapabilitiesUpdate capabilitiesUpdate) {

        // Spring converts the deviceId path segment to a long before this method runs.
        extDeviceAPI.updateDeviceCapabilities(deviceId, capabilitiesUpdate.remove, capabilitiesUpdate.add);

        return ResponseEntity.ok().build();
    }
}
