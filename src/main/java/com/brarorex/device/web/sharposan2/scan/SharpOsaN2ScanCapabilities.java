/*
 * Fills the inherited ScanCapabilities collections with the scan options offered here: five
 * resolutions, three colour modes, three file types, both duplex modes, both orientations and
 * fourteen paper sizes. Each new instance adds these values once, in its constructor.
 */
package com.brarorex.device.web.sharposan2.scan;

import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.scan.ScanCapabilities;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;

/**
 * Only supplies values; how the collections are stored and read is left to ScanCapabilities.
 */
public class SharpOsaN2ScanCapabilities extends ScanCapabilities {


    /**
     * Adds to the collections inherited from ScanCapabilities; each new instance starts from
     * whatever the superclass constructor left in them.
     */
    public SharpOsaN2ScanCapabilities() {

        // DPI 400 is offered here, but ScanSettingsUtil.convertResolution has no 400 mapping, so a
        // 400 request reaches the device as "300".
        getDpis().addAll(ImmutableList.of(DPIEnum._100, DPIEnum._200, DPIEnum._300, DPIEnum._400, DPIEnum._600));
        // ImmutableList.of rejects null elements, so no null is ever added here; addAll hands the
        // values over in the order listed.
        getColorModes().addAll(ImmutableList.of(ColorModeEnum.COLOR, ColorModeEnum.GRAYSCALE, ColorModeEnum.BLACK_AND_WHITE));
        getFileTypes().addAll(ImmutableList.of(FileTypeEnum.PDF, FileTypeEnum.JPEG, FileTypeEnum.TIFF));
        getDuplexModes().addAll(ImmutableList.of(DuplexModeEnum.ENABLED, DuplexModeEnum.DISABLED));
        getOrientations().addAll(ImmutableList.of(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE));
        // Fourteen sizes, with AUTO_MIXED first, so a caller that iterates in order meets it
        // before any fixed size.
        getPaperSizes().addAll(ImmutableList.of(
                PaperSizeEnum.AUTO_MIXED,
                PaperSizeEnum.STATEMENT,
                PaperSizeEnum.LETTER,
                PaperSizeEnum.FOOLSCAP,
                PaperSizeEnum.LEGAL,
                PaperSizeEnum.SIZE_11X17,
                PaperSizeEnum.A5,
                PaperSizeEnum.B5,
                PaperSizeEnum.A4,
                PaperSizeEnum.B4,
                PaperSizeEnum.A3,
                PaperSizeEnum.SIZE_8K,
                PaperSizeEnum.SIZE_16K,
                PaperSizeEnum.FOLIO));
    }
}
