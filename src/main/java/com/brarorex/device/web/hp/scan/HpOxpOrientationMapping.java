/*
 * Converts page orientation between device MediaOrientation values and the server's
 * OrientationEnum using explicit checks instead of a table.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.MediaOrientation;
import com.brarorex.server.lang.scan.OrientationEnum;

import java.util.ArrayList;
import java.util.List;

final class HpOxpOrientationMapping {

    private static final String UNSUPPORTED_SETTING_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.orientation";

    private HpOxpOrientationMapping() {
    }

    static List<OrientationEnum> getMatchingPaperCutSettings(List<MediaOrientation> deviceOptions) {
        final List<OrientationEnum> orientations = new ArrayList<>();

        // Landscape is added before portrait whatever the device list order. Other device values
        // are ignored, and an empty input gives an empty list.
        if (deviceOptions.contains(MediaOrientation.LANDSCAPE)) {
            orientations.add(OrientationEnum.LANDSCAPE);
        }

        if (deviceOptions.contains(MediaOrientation.PORTRAIT)) {
            orientations.add(OrientationEnum.PORTRAIT);
        }

        return orientations;
    }

    static MediaOrientation getMatchingDeviceSetting(final OrientationEnum paperCutOrientation)
            throws UnsupportedScanSettingsException {

        if (paperCutOrientation == OrientationEnum.PORTRAIT) {
            return MediaOrientation.PORTRAIT;
        }

        if (paperCutOrientation == OrientationEnum.LANDSCAPE) {
            return MediaOrientation.LANDSCAPE;
        }

        // Reached for null or for any OrientationEnum value other than PORTRAIT and LANDSCAPE.
        throw new UnsupportedScanSettingsException("Unsupported media orientation " +
                paperCutOrientation, UNSUPPORTED_SETTING_MESSAGE_KEY);
    }
}
