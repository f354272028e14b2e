/*
 * Maps scan media sizes between device MediaSize2 values and the server's PaperSizeEnum. Several
 * sizes have both a plain and a rotated "_R" device entry for one server size. Listing collapses
 * such pairs into one server size. Resolving takes the device sizes that map to the requested size
 * and that the device supports, then picks the one whose rotation matches the orientation, falling
 * back to the first candidate. Unsupported requests throw UnsupportedScanSettingsException with a
 * media-size message key.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.MediaOrientation;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaSize2;
import com.brarorex.server.lang.PaperSizeEnum;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HpOxpImageSizeMapping {

    private static final Map<MediaSize2, PaperSizeEnum> IMAGE_SIZE_MAP;

    private static final String UNSUPPORTED_SETTING_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.media-size";

    // Suffix used by HP MediaSize2 for rotated (landscape) paper sizes
    public static final String ROTATED_SUFFIX = "_R";

    static {
        // EnumMap order follows MediaSize2 declaration order, and that order decides which
        // candidate counts as first when resolving.
        final EnumMap<MediaSize2, PaperSizeEnum> imageSizeMap = new EnumMap<>(MediaSize2.class);
        imageSizeMap.put(MediaSize2.A_3, PaperSizeEnum.A3);
        // Report both A4 and A4_R as A4; matching order handles orientation selection
        imageSizeMap.put(MediaSize2.A_4, PaperSizeEnum.A4);
        imageSizeMap.put(MediaSize2.A_4_R, PaperSizeEnum.A4);
        imageSizeMap.put(MediaSize2.A_5, PaperSizeEnum.A5);
        imageSizeMap.put(MediaSize2.B_4, PaperSizeEnum.B4);
        imageSizeMap.put(MediaSize2.B_5, PaperSizeEnum.B5);
        imageSizeMap.put(MediaSize2.B_5_R, PaperSizeEnum.B5);
        imageSizeMap.put(MediaSize2.B_6, PaperSizeEnum.B6);
        imageSizeMap.put(MediaSize2.EXEC, PaperSizeEnum.EXECUTIVE);
        imageSizeMap.put(MediaSize2.INCH_8_POINT_5_X_13, PaperSizeEnum.FOLIO);
        imageSizeMap.put(MediaSize2.INCH_12_X_18, PaperSizeEnum.SIZE_12X18);
        imageSizeMap.put(MediaSize2.K_8, PaperSizeEnum.SIZE_8K);
        imageSizeMap.put(MediaSize2.K_16, PaperSizeEnum.SIZE_16K);
        imageSizeMap.put(MediaSize2.LEDGER, PaperSizeEnum.SIZE_11X17);
        imageSizeMap.put(MediaSize2.LEGAL, PaperSizeEnum.LEGAL);
        imageSizeMap.put(MediaSize2.LETTER, PaperSizeEnum.LETTER);
        imageSizeMap.put(MediaSize2.LETTER_R, PaperSizeEnum.LETTER);
        imageSizeMap.put(MediaSize2.STATEMENT, PaperSizeEnum.STATEMENT);
        imageSizeMap.put(MediaSize2.STATEMENT_R, PaperSizeEnum.STATEMENT);
        imageSizeMap.put(MediaSize2.MIXED_A_3_A_4, PaperSizeEnum.HP_AUTO_A3_A4);
        imageSizeMap.put(MediaSize2.MIXED_LETTER_LEGAL, PaperSizeEnum.HP_AUTO_LETTER_LEGAL);

        IMAGE_SIZE_MAP = Collections.unmodifiableMap(imageSizeMap);
    }

    private HpOxpImageSizeMapping() {
    }

    /**
     * Pairs collapse through distinct. For example, [A_4, A_4_R, LETTER] gives [A4, LETTER], and
     * sizes absent from the table are dropped.
     */
    static List<PaperSizeEnum> getMatchingPaperCutSettings(List<MediaSize2> deviceOptions) {
        return IMAGE_SIZE_MAP.entrySet().stream()
                .filter(e -> deviceOptions.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Orientation is used only in a comparison with LANDSCAPE, so PORTRAIT and null both select
     * unrotated names.
     */
    static MediaSize2 getMatchingDeviceSetting(final PaperSizeEnum paperSize,
                                               final List<MediaSize2> deviceSupportedPaperSizes,
                                               final MediaOrientation mediaOrientation)
            throws UnsupportedScanSettingsException {

        final boolean rotatedPaperSizeNeeded = mediaOrientation == MediaOrientation.LANDSCAPE;

        // Both filters are needed, because the table lists sizes that a given device may not
        // support.
        final List<MediaSize2> matchingPaperSizes = IMAGE_SIZE_MAP.entrySet().stream()
                .filter(e -> e.getValue().equals(paperSize))
                .filter(e -> deviceSupportedPaperSizes.contains(e.getKey())) // match supported device paper sizes
                .map(Map.Entry::getKey)
                .toList();

        // Thrown when the size has no table entry or none of its entries is supported, for example
        // A3 on a device listing only A_4.
        if (matchingPaperSizes.isEmpty()) {
            throw new UnsupportedScanSettingsException("Media size is not supported with " +
                    paperSize + " with orientation " + mediaOrientation, UNSUPPORTED_SETTING_MESSAGE_KEY);
        }

        // Return the first matching supported paper size that matches the media orientation needed
        // e.g. for a given paper size 'A4', return 'A4_R' if rotatedPaperSizeNeeded is true
        MediaSize2 matchingMediaSizeForOutputOrientation = matchingPaperSizes.stream()
                .filter(e -> rotatedPaperSizeNeeded == e.name().endsWith(ROTATED_SUFFIX))
                .findFirst()
                .orElse(null);

        // Trace: A4 with LANDSCAPE on a device listing A_4 and A_4_R gives candidates [A_4, A_4_R]
        // and picks A_4_R, while PORTRAIT picks A_4. LANDSCAPE LEGAL has only LEGAL as a
        // candidate, so the fallback below returns it whatever the orientation.
        if (matchingMediaSizeForOutputOrientation != null) {
            return matchingMediaSizeForOutputOrientation;
        }

        // If no suitable orientation alternative is found, return the first matching paper size
        return matchingPaperSizes.getFirst();
    }
}
