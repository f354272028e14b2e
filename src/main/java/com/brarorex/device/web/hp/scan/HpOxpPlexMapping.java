/*
 * Converts duplex settings between device PlexMode values and the server's DuplexModeEnum, pairing
 * ENABLED with DUPLEX and DISABLED with SIMPLEX.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.PlexMode;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import java.util.ArrayList;
import java.util.List;

final class HpOxpPlexMapping {

    private static final String UNSUPPORTED_SETTING_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.duplex";

    private HpOxpPlexMapping() {
    }

    static List<DuplexModeEnum> getMatchingPaperCutSettings(List<PlexMode> deviceModes) {
        final List<DuplexModeEnum> plexModes = new ArrayList<>();

        // ENABLED is listed before DISABLED whatever the input order. Other modes are ignored, and
        // an empty input gives an empty list.
        if (deviceModes.contains(PlexMode.DUPLEX)) {
            plexModes.add(DuplexModeEnum.ENABLED);
        }

        if (deviceModes.contains(PlexMode.SIMPLEX)) {
            plexModes.add(DuplexModeEnum.DISABLED);
        }

        return plexModes;
    }

    static PlexMode getMatchingDeviceSetting(final DuplexModeEnum paperCutPlex)
            throws UnsupportedScanSettingsException {
        if (paperCutPlex == DuplexModeEnum.DISABLED) {
            return PlexMode.SIMPLEX;
        }

        if (paperCutPlex == DuplexModeEnum.ENABLED ) {
            return PlexMode.DUPLEX;
        }

        // Reached for null or for any DuplexModeEnum value other than DISABLED and ENABLED.
        throw new UnsupportedScanSettingsException("Unsupported duplex mode " +
                paperCutPlex, UNSUPPORTED_SETTING_MESSAGE_KEY);
    }
}
