/* Stands in for the host application server: the scan settings of an action, each with whether the user may change it. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.tuple.Pair;
import com.brarorex.server.lang.PaperSizeEnum;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nullable;

public final class ScanActionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>> settings;

    /** Settings by mapping key; a setting not given is fixed at the host's default (paper size: the device's automatic size). */
    public ScanActionSettings(Map<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>> settings) {
        this.settings = Map.copyOf(settings);
    }

    public Pair<DuplexModeEnum, Boolean> getDuplexMode() {
        return get(DuplexModeEnum.getMappingKey(), DuplexModeEnum.DISABLED);
    }

    public Pair<ColorModeEnum, Boolean> getColorMode() {
        return get(ColorModeEnum.getMappingKey(), ColorModeEnum.COLOR);
    }

    public Pair<FileTypeEnum, Boolean> getFileType() {
        return get(FileTypeEnum.getMappingKey(), FileTypeEnum.PDF);
    }

    public Pair<DPIEnum, Boolean> getDPI() {
        return get(DPIEnum.getMappingKey(), DPIEnum._300);
    }

    public Pair<OrientationEnum, Boolean> getOrientation() {
        return get(OrientationEnum.getMappingKey(), OrientationEnum.PORTRAIT);
    }

    public Pair<SingleFileEnum, Boolean> getKeepSingleFile() {
        return get(SingleFileEnum.getMappingKey(), SingleFileEnum.TRUE);
    }

    public Pair<PaperSizeEnum, Boolean> getPaperSize() {
        return get(PaperSizeEnum.getMappingKey(), PaperSizeEnum.AUTO_MIXED);
    }

    @SuppressWarnings("unchecked")
    private <E extends org.apache.commons.lang.enums.Enum> Pair<E, Boolean> get(String key, @Nullable E defaultValue) {
        Pair<?, Boolean> setting = settings.get(key);
        if (setting != null) {
            return (Pair<E, Boolean>) setting;
        }
        return defaultValue == null ? null : Pair.from(defaultValue, false);
    }
}
