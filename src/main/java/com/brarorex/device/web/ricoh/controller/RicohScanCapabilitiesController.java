/*
 * Receives the scan capabilities a device posts as JSON and stores them against that device on the
 * server. The raw map is wrapped in RicohScanCapabilities, and each capability's enum values are
 * flattened to their names. When the device reports neither resolutions nor file types, integrated
 * scanning is also marked as unsupported. The result goes to ExtDeviceAPI.updateDeviceCapabilities
 * in one call.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.ricoh.scan.RicohScanCapabilities;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * MVC controller for scan capabilities detection requests of Ricoh devices.
 * This endpoint receives the scan capabilities from the device via POST
 * request and saves the scan capabilities and supported integrated scan value
 * to the device.
 */
@RicohController
public class RicohScanCapabilitiesController {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanCapabilitiesController.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public RicohScanCapabilitiesController(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Spring binds the JSON request body to a plain Map; only requests with a JSON content type
     * match this mapping.
     */
    @PostMapping(value = "/{deviceId}/scan-caps", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> receiveScanCaps(@PathVariable("deviceId") @DeviceId final long deviceId,
                                                  @RequestBody final Map<String, Object> scanCapsMap) {
        // Debug output includes the whole payload, which helps when comparing what a device sent
        // with what was stored.
        logger.debug("Received Scan Capabilities for device {}: {}", deviceId, scanCapsMap);
        final RicohScanCapabilities caps = new RicohScanCapabilities(scanCapsMap);
        // A new HashMap is built on each call, so adding the integrated-scan entry below never
        // touches shared state.
        final Map<String, List<String>> capabilitiesToAdd = getCapabilitiesToAdd(caps);

        // The flag is added only when both lists are empty. If dpis is [] but fileTypes holds one
        // value, no integrated-scan entry is sent and that setting is left unchanged by this
        // request.
        if (caps.getDpis().isEmpty() && caps.getFileTypes().isEmpty()) {
            capabilitiesToAdd.put(IntegratedScanSupportedEnum.getMappingKey(),
                    Collections.singletonList(IntegratedScanSupportedEnum.FALSE.getName()));
        }

        // The reply is always 200 "Received" once the update returns; an exception from parsing or
        // from the update propagates to Spring instead.
        extDeviceAPI.updateDeviceCapabilities(deviceId, null, capabilitiesToAdd);
        return new ResponseEntity<>("Received", HttpStatus.OK);
    }

    /**
     * Keeps every key and replaces each enum with its getName() value, in list order. A key mapped
     * to two enums becomes a list of their two names, and an empty list stays an empty list.
     */
    private Map<String, List<String>> getCapabilitiesToAdd(RicohScanCapabilities caps) {
        Map<String, List<String>> capabilitiesToAdd = new HashMap<>();
        for (Map.Entry<String, List<? extends Enum>> entry : caps.asMap().entrySet()) {
            List<String> values = new ArrayList<>();
            for (Enum e: entry.getValue()) {
                values.add(e.getName());
            }
            capabilitiesToAdd.put(entry.getKey(), values);
        }
        return capabilitiesToAdd;
    }
}
