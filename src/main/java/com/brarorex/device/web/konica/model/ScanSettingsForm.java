/*
 * Carries the scan options chosen on a form as eight enum-valued fields. merge overwrites them
 * from a ScanJobSettings, and getJobSettings turns them into a string map keyed by each enum
 * type's mapping key. Unset options appear in that map as a placeholder string, not as null.
 */
package com.brarorex.device.web.konica.model;

import com.google.common.collect.ImmutableMap;
import com.brarorex.device.web.scan.ScanJobSettings;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ClockwiseRotationEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class ScanSettingsForm {

    /**
     * Placeholder written into the job-settings map for any option that is null, because
     * ImmutableMap does not accept null values.
     */
    private static final String NULL_JOB_SETTING_VALUE = "";

    /**
     * Protected, so subclasses may read or assign these fields directly and bypass the setters.
     */
    protected DuplexModeEnum duplexMode;
    protected ColorModeEnum colorMode;
    protected FileTypeEnum fileType;
    protected DPIEnum dpi;
    protected OrientationEnum orientation;
    protected PaperSizeEnum paperSize;
    protected SingleFileEnum keepSingleFile;
    protected ClockwiseRotationEnum clockwiseRotation;

    public DuplexModeEnum getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(final DuplexModeEnum duplexMode) {
        this.duplexMode = duplexMode;
    }

    public ColorModeEnum getColorMode() {
        return colorMode;
    }

    public void setColorMode(final ColorModeEnum colorMode) {
        this.colorMode = colorMode;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public void setFileType(final FileTypeEnum fileType) {
        this.fileType = fileType;
    }

    public DPIEnum getDpi() {
        return dpi;
    }

    public void setDpi(final DPIEnum dpi) {
        this.dpi = dpi;
    }

    public OrientationEnum getOrientation() {
        return orientation;
    }

    public void setOrientation(final OrientationEnum orientation) {
        this.orientation = orientation;
    }

    public PaperSizeEnum getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(final PaperSizeEnum paperSize) {
        this.paperSize = paperSize;
    }

    public void setKeepSingleFile(final SingleFileEnum keepSingleFile) {
        this.keepSingleFile = keepSingleFile;
    }

    public SingleFileEnum getKeepSingleFile() {
        return keepSingleFile;
    }

    public void setClockwiseRotation(final ClockwiseRotationEnum clockwiseRotation) {
        this.clockwiseRotation = clockwiseRotation;
    }

    public ClockwiseRotationEnum getClockwiseRotation() {
        return clockwiseRotation;
    }

    /**
     * Copies all eight options, including nulls, so an option that is null in other becomes null
     * here as well. Every earlier value is replaced, not only the missing ones.
     */
    public void merge(final ScanJobSettings other) {
        setDuplexMode(other.getDuplexMode());
        setColorMode(other.getColorMode());
        setFileType(other.getFileType());
        setDpi(other.getDpi());
        setOrientation(other.getOrientation());
        setPaperSize(other.getPaperSize());
        setKeepSingleFile(other.getKeepSingleFile());
        setClockwiseRotation(other.getClockwiseRotation());
    }

    /**
     * Each entry maps an enum type's mapping key to the chosen constant's name; Guava's builder
     * throws at build() if two mapping keys are equal. For example, with only dpi set, the DPI key
     * gets its name and the other seven keys get the placeholder.
     */
    public Map<String, String> getJobSettings() {
        return ImmutableMap.<String, String>builder()
                .put(DuplexModeEnum.getMappingKey(), nameOf(getDuplexMode()))
                .put(ColorModeEnum.getMappingKey(), nameOf(getColorMode()))
                .put(FileTypeEnum.getMappingKey(), nameOf(getFileType()))
                .put(DPIEnum.getMappingKey(), nameOf(getDpi()))
                .put(OrientationEnum.getMappingKey(), nameOf(getOrientation()))
                .put(PaperSizeEnum.getMappingKey(), nameOf(getPaperSize()))
                .put(SingleFileEnum.getMappingKey(), nameOf(getKeepSingleFile()))
                .put(ClockwiseRotationEnum.getMappingKey(), nameOf(getClockwiseRotation()))
                .build();
    }

    /**
     * Takes the commons-lang Enum base type so one helper serves all eight option types; null maps
     * to NULL_JOB_SETTING_VALUE instead of failing.
     */
    private String nameOf(final @Nullable org.apache.commons.lang.enums.Enum setting) {
        return Optional.ofNullable(setting).map(org.apache.commons.lang.enums.Enum::getName)
                .orElse(NULL_JOB_SETTING_VALUE);
    }

    /**
     * Prints the raw field values, so unset options appear as "null" here, unlike the placeholder
     * used in getJobSettings.
     */
    @Override
    public String toString() {
        return "ScanSettingsForm{" +
                "duplexMode=" + duplexMode +
                ", colorMode=" + colorMode +
                ", fileType=" + fileType +
                ", dpi=" + dpi +
                ", orientation=" + orientation +
                ", paperSize=" + paperSize +
                ", keepSingleFile=" + keepSingleFile +
                ", clockwiseRotation=" + clockwiseRotation +
                '}';
    }
}
