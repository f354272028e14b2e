/*
 * Maps scan resolutions between device Resolution values and the server's DPIEnum through a fixed
 * one-to-one table of five equal-axis resolutions from 100 to 600. Device options are filtered
 * against the table, and a requested value is reverse-looked-up or rejected with a resolution
 * message key.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.Resolution;
import com.brarorex.server.lang.scan.DPIEnum;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HpOxpResolutionMapping {

    private static final Map<Resolution, DPIEnum> RESOLUTION_MAP;

    private static final String UNSUPPORTED_SETTING_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.resolution";

    static {
        // EnumMap iterates in Resolution declaration order, and that order sets the order of the
        // returned list.
        final EnumMap<Resolution, DPIEnum> resolutionMap = new EnumMap<>(Resolution.class);
        resolutionMap.put(Resolution.RES_100_X_100, DPIEnum._100);
        resolutionMap.put(Resolution.RES_200_X_200, DPIEnum._200);
        resolutionMap.put(Resolution.RES_300_X_300, DPIEnum._300);
        resolutionMap.put(Resolution.RES_400_X_400, DPIEnum._400);
        resolutionMap.put(Resolution.RES_600_X_600, DPIEnum._600);

        RESOLUTION_MAP = Collections.unmodifiableMap(resolutionMap);
    }

    private HpOxpResolutionMapping() {
    }

    /**
     * Device resolutions outside the table are dropped. For example, a device offering
     * RES_200_X_200 and RES_600_X_600 yields _200 and _600.
     */
    static List<DPIEnum> getMatchingPaperCutSettings(List<Resolution> deviceModes) {
        return RESOLUTION_MAP.entrySet().stream()
                .filter(e -> deviceModes.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Checks only the table, not what the device supports. A null or unmapped value throws.
     */
    static Resolution getMatchingDeviceSetting(final DPIEnum paperCutResolution)
            throws UnsupportedScanSettingsException {
        return RESOLUTION_MAP.entrySet().stream()
                .filter(e -> e.getValue().equals(paperCutResolution))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new UnsupportedScanSettingsException("Unsupported resolution " +
                        paperCutResolution, UNSUPPORTED_SETTING_MESSAGE_KEY));
    }
}
