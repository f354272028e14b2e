/*
 * Holds the chosen options of a scan job as enum fields with plain accessors, and turns them into
 * a flat map of strings. Every value starts as null, or false for the flag, and stays that way
 * until set. merge overwrites every field from another settings object. getJobSettings maps each
 * enum to its name and writes NULL_JOB_SETTING_VALUE for any unset one. The fields are protected
 * so that subclasses can read them directly, as ScanSettingsImpl does in its toString.
 */
package com.brarorex.device.web.scan;

import com.google.common.collect.ImmutableMap;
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

public class ScanJobSettingsImpl implements ScanJobSettings {

    /**
     * Written for any unset option in getJobSettings, so every key is present in the map even when
     * its option was never chosen.
     */
    private static final String NULL_JOB_SETTING_VALUE = "";
    private static final long serialVersionUID = -1882631791258316853L;
    protected DuplexModeEnum duplexMode;
    protected ColorModeEnum colorMode;
    
    /**
     * Stores the selected type; getFileType converts it with getMfdType on each call, while
     * getSelectedFileType returns it unchanged.
     */
    protected FileTypeEnum fileType;
    protected DPIEnum dpi;
    protected OrientationEnum orientation;
    protected PaperSizeEnum paperSize;
    protected SingleFileEnum keepSingleFile;
    protected ClockwiseRotationEnum clockwiseRotation;
    /**
     * Defaults to false and, unlike the enum options, is not written to the getJobSettings map.
     */
    protected boolean forceScanPrompt;

    @Override
    public DuplexModeEnum getDuplexMode() {
        return duplexMode;
    }

    @Override
    public void setDuplexMode(final DuplexModeEnum duplexMode) {
        this.duplexMode = duplexMode;
    }

    @Override
    public ColorModeEnum getColorMode() {
        return colorMode;
    }

    @Override
    public void setColorMode(final ColorModeEnum colorMode) {
        this.colorMode = colorMode;
    }

    @Override
    public FileTypeEnum getFileType() {
        // Derived on every call from the selected type, so it requires setSelectedFileType to have
        // been called first.
        return fileType.getMfdType();
    }

    @Override
    public FileTypeEnum getSelectedFileType() {
        return this.fileType;
    }

    @Override
    public void setSelectedFileType(FileTypeEnum fileType) {
        this.fileType = fileType;
    }

    @Override
    public DPIEnum getDpi() {
        return dpi;
    }

    @Override
    public void setDpi(final DPIEnum dpi) {
        this.dpi = dpi;
    }

    @Override
    public OrientationEnum getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(final OrientationEnum orientation) {
        this.orientation = orientation;
    }

    @Override
    public PaperSizeEnum getPaperSize() {
        return paperSize;
    }

    @Override
    public void setPaperSize(final PaperSizeEnum paperSize) {
        this.paperSize = paperSize;
    }

    @Override
    public void setKeepSingleFile(final SingleFileEnum keepSingleFile) {
        this.keepSingleFile = keepSingleFile;
    }

    @Override
    public SingleFileEnum getKeepSingleFile() {
        return this.keepSingleFile;
    }

    @Override
    public void setClockwiseRotation(final ClockwiseRotationEnum clockwiseRotation) {
        this.clockwiseRotation = clockwiseRotation;
    }

    @Override
    public ClockwiseRotationEnum getClockwiseRotation() {
        return clockwiseRotation;
    }

    @Override
    public void setForceScanPrompt(boolean forceScanPrompt) {
        this.forceScanPrompt = forceScanPrompt;
    }

    @Override
    public boolean isForceScanPrompt() {
        return forceScanPrompt;
    }

    /**
     * Copies all nine options from other, including nulls and false, so afterwards this object
     * matches other rather than combining with it. It reads getSelectedFileType, not getFileType,
     * so the raw selection is carried over unconverted.
     */
    @Override
    public void merge(final ScanJobSettings other) {
        setDuplexMode(other.getDuplexMode());
        setColorMode(other.getColorMode());
        setSelectedFileType(other.getSelectedFileType());
        setDpi(other.getDpi());
        setOrientation(other.getOrientation());
        setPaperSize(other.getPaperSize());
        setKeepSingleFile(other.getKeepSingleFile());
        setClockwiseRotation(other.getClockwiseRotation());
        setForceScanPrompt(other.isForceScanPrompt());
    }

    /**
     * Builds an immutable map with eight entries, one per enum option, each keyed by that enum's
     * mapping key and valued by nameOf. Guava's builder throws on build if two keys are equal, so
     * every mapping key must be distinct, and the entries keep the order of the put calls.
     * Example: with only dpi set, the DPI key holds that constant's name and the other seven keys
     * hold NULL_JOB_SETTING_VALUE.
     */
    @Override
    public Map<String, String> getJobSettings() {
        return ImmutableMap.<String, String>builder()
                .put(DuplexModeEnum.getMappingKey(), nameOf(getDuplexMode()))
                .put(ColorModeEnum.getMappingKey(), nameOf(getColorMode()))
                .put(FileTypeEnum.getMappingKey(), nameOf(getSelectedFileType()))
                .put(DPIEnum.getMappingKey(), nameOf(getDpi()))
                .put(OrientationEnum.getMappingKey(), nameOf(getOrientation()))
                .put(PaperSizeEnum.getMappingKey(), nameOf(getPaperSize()))
                .put(SingleFileEnum.getMappingKey(), nameOf(getKeepSingleFile()))
                .put(ClockwiseRotationEnum.getMappingKey(), nameOf(getClockwiseRotation()))
                .build();
    }

    /**
     * Accepts any commons-lang Enum, so one helper serves all eight option types; null becomes
     * NULL_JOB_SETTING_VALUE instead of throwing.
     */
    private String nameOf(@Nullable final org.apache.commons.lang.enums.Enum setting) {
        return Optional.ofNullable(setting).map(org.apache.commons.lang.enums.Enum::getName).orElse(NULL_JOB_SETTING_VALUE);
    }

    @Override
    public String toString() {
        return "ScanJobSettingsImpl{"
                + "duplexMode=" + duplexMode
                + ", colorMode=" + colorMode
                + ", fileType=" + fileType
                + ", dpi=" + dpi
                + ", orientation=" + orientation
                + ", paperSize=" + paperSize
                + ", keepSingleFile=" + keepSingleFile
                + ", clockwiseRotation=" + clockwiseRotation
                + ", forceScanPrompt=" + forceScanPrompt
                + '}';
    }
}
