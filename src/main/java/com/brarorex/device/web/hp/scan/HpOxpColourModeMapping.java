/*
 * Translates scan colour modes between the device's ColorMode values and the server's
 * ColorModeEnum through one fixed one-to-one table. One direction filters the table by what the
 * device offers. The other direction reverse-looks-up a requested mode and throws
 * UnsupportedScanSettingsException with a message key when the mode has no entry.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.ColorMode;
import com.brarorex.server.lang.scan.ColorModeEnum;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HpOxpColourModeMapping {

    private static final Map<ColorMode, ColorModeEnum> COLOR_MAP;

    private static final String UNSUPPORTED_SETTING_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.color-mode";

    static {
        // EnumMap iterates in ColorMode declaration order, and that order sets the order of the
        // list built from device options.
        final EnumMap<ColorMode, ColorModeEnum> colorMap = new EnumMap<>(ColorMode.class);
        colorMap.put(ColorMode.BLACK, ColorModeEnum.BLACK_AND_WHITE);
        colorMap.put(ColorMode.COLOR, ColorModeEnum.COLOR);
        colorMap.put(ColorMode.GRAY, ColorModeEnum.GRAYSCALE);

        COLOR_MAP = Collections.unmodifiableMap(colorMap);
    }

    private HpOxpColourModeMapping() {
    }

    /**
     * Device modes missing from the table are dropped, and an empty device list gives an empty
     * result. distinct changes nothing while each value appears once.
     */
    static List<ColorModeEnum> getMatchingPaperCutSettings(List<ColorMode> deviceOptions) {
        return COLOR_MAP.entrySet().stream()
                .filter(e -> deviceOptions.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Checks only the table, not what the device offers. A null argument matches no entry and
     * throws.
     */
    static ColorMode getMatchingDeviceSetting(final ColorModeEnum paperCutColorMode)
            throws UnsupportedScanSettingsException {
        return COLOR_MAP.entrySet().stream()
                .filter(e -> e.getValue().equals(paperCutColorMode))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new UnsupportedScanSettingsException("Unsupported color mode " +
                        paperCutColorMode, UNSUPPORTED_SETTING_MESSAGE_KEY));
    }
}
