/*
 * Serializable contract for the options of one scan job, each exposed as a getter and setter. It
 * adds a merge from another settings object and a flattened string map of the options.
 */
package com.brarorex.device.web.scan;

import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ClockwiseRotationEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;

import java.io.Serializable;
import java.util.Map;

public interface ScanJobSettings extends Serializable {

    DuplexModeEnum getDuplexMode();

    void setDuplexMode(DuplexModeEnum duplexMode);

    ColorModeEnum getColorMode();

    void setColorMode(ColorModeEnum colorMode);

    /**
     * Has no setter of its own; in ScanJobSettingsImpl it is derived from the selected file type,
     * while getSelectedFileType returns the raw choice.
     */
    FileTypeEnum getFileType();

    FileTypeEnum getSelectedFileType();

    void setSelectedFileType(FileTypeEnum fileType);

    DPIEnum getDpi();

    void setDpi(DPIEnum dpi);

    OrientationEnum getOrientation();

    void setOrientation(OrientationEnum orientation);

    PaperSizeEnum getPaperSize();

    void setPaperSize(PaperSizeEnum paperSize);

    void setKeepSingleFile(SingleFileEnum keepSingleFile);

    SingleFileEnum getKeepSingleFile();

    void setClockwiseRotation(ClockwiseRotationEnum clockwiseRotation);

    ClockwiseRotationEnum getClockwiseRotation();

    /**
     * In ScanJobSettingsImpl this copies every option from the argument, overwriting this object's
     * values even with nulls.
     */
    void merge(ScanJobSettings settings);

    /**
     * Keyed by each option enum's mapping key; ScanJobSettingsImpl leaves the force-prompt flag
     * out of this map.
     */
    Map<String, String> getJobSettings();

    void setForceScanPrompt(boolean forceScanPrompt);

    boolean isForceScanPrompt();
}
