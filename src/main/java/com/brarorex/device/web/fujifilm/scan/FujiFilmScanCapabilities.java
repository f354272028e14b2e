/*
 * Turns a device's list of named scan attributes into the colour modes, duplex modes, file types,
 * paper sizes and resolutions held by the ScanCapabilities base. The constructor first seeds
 * black-and-white, grayscale and duplex-disabled. filterAttributes then sends each attribute, by
 * exact name, to a small parser that adds to the inherited collections. The MaxPaperSize attribute
 * also records maxPaperSize, which getPaperSizesByMaxSize reads to choose every size that fits
 * within it. isScanningSupported asks DeviceCapabilitiesUtil whether the collected values are
 * enough to scan.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.fujifilm.fb._2021._04.ssm.management.statusconfig.Attribute;
import com.brarorex.device.web.scan.DeviceCapabilitiesUtil;
import com.brarorex.device.web.scan.ScanCapabilities;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FujiFilmScanCapabilities extends ScanCapabilities implements Serializable {

    private static final long serialVersionUID = -6677245728703976610L;

    public static final String JPEG = "JPEG";
    public static final String JFIF = "JFIF";
    public static final String COLOR = "color";
    public static final String TRUE = "true";
    public static final String FILE_FORMAT_VERSION_SEPARATOR = " ";
    public static final String FILE_FORMAT_VALUE_SEPARATOR = ";\\s*";
    public static final String RES_VALUE_UNIT_SEPARATOR = " ";
    /**
     * Multiplier applied to both maximum dimensions so that slightly larger sizes still qualify; a
     * width of 210 mm becomes a bound of 216.3 mm.
     */
    private static final double PAPER_SIZE_DIMENSION_TOLERANCE = 1.03;

    /**
     * Null until a MaxPaperSize attribute is handled, and also null if PaperSizeEnum.getEnum
     * returns null for its value; in both cases getPaperSizesByMaxSize falls back to the default
     * size list.
     */
    private PaperSizeEnum maxPaperSize;

    /**
     * Matched exactly and case-sensitively against Attribute.getName(); filterAttributes ignores
     * any other name.
     */
    public enum AttributeName {
        COLOR_MODE("ColorMode"),
        DUPLEX("Duplex"),
        FILE_FORMAT("FileFormat"),
        MAX_PAPER_SIZE("MaxPaperSize"),
        RESOLUTION("Resolution"),
        AUTO_COLOR_SELECTION("AutoColorSelection");

        private final String value;

        AttributeName(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public FujiFilmScanCapabilities(final List<Attribute> attributes) {
        // Fujifilm does not report black and white or gray as an option, but assumes it is supported
        getColorModes().add(ColorModeEnum.BLACK_AND_WHITE);
        getColorModes().add(ColorModeEnum.GRAYSCALE);
        getDuplexModes().add(DuplexModeEnum.DISABLED);
        // Runs after the defaults are seeded, so reported attributes can only add modes and never
        // remove the assumed ones.
        filterAttributes(attributes);
    }

    protected void filterAttributes(final List<Attribute> attributes) {
        // Attributes are handled independently and in list order; a repeated name adds its results
        // again, and for MaxPaperSize the last value sets maxPaperSize.
        attributes.forEach(attribute -> {
            if (attribute.getName().equals(AttributeName.COLOR_MODE.getValue())) {
                if (isFullColorSupported(attribute.getValue())) {
                    getColorModes().add(ColorModeEnum.COLOR);
                }
            } else if (attribute.getName().equals(AttributeName.AUTO_COLOR_SELECTION.getValue())) {
                if (isAutoColorSupported(attribute.getValue())) {
                    getColorModes().add(ColorModeEnum.AUTO);
                }
            } else if (attribute.getName().equals(AttributeName.DUPLEX.getValue())) {
                if (isDuplexModeSupported(attribute.getValue())) {
                    getDuplexModes().add(DuplexModeEnum.ENABLED);
                }
            } else if (attribute.getName().equals(AttributeName.FILE_FORMAT.getValue())) {
                Set<FileTypeEnum> fileTypeEnumSet = getFileTypes(attribute.getValue());
                // Drops a null entry from the parsed set before it is merged into the shared file
                // types.
                fileTypeEnumSet.remove(null);
                getFileTypes().addAll(fileTypeEnumSet);
            } else if (attribute.getName().equals(AttributeName.MAX_PAPER_SIZE.getValue())) {
                maxPaperSize = PaperSizeEnum.getEnum(attribute.getValue());
                getPaperSizes().addAll(getPaperSizesByMaxSize());
            }  else if (attribute.getName().equals(AttributeName.RESOLUTION.getValue())) {
                getDpis().addAll(getResolutions(attribute.getValue()));
            }
        });
    }

    /**
     * Only the exact value "color" enables full colour; a null value gives false because equals is
     * called on the constant.
     */
    protected boolean isFullColorSupported(final String value) {
        return FujiFilmScanCapabilities.COLOR.equals(value);
    }

    protected boolean isAutoColorSupported(final String value) {
        return FujiFilmScanCapabilities.TRUE.equals(value);
    }

    /**
     * Uses the same exact "true" test as auto colour, so any other value leaves only the disabled
     * duplex default.
     */
    protected boolean isDuplexModeSupported(final String value) {
        return FujiFilmScanCapabilities.TRUE.equals(value);
    }

    /**
     * Splits on semicolons with optional whitespace, keeps the first space-separated token of each
     * entry and maps JFIF to JPEG; for "PDF 1.4; JFIF 1.02" the tokens passed to
     * FileTypeEnum.getEnum are PDF and JPEG.
     */
    protected Set<FileTypeEnum> getFileTypes(final String value) {
        return Stream.of(value.split(FILE_FORMAT_VALUE_SEPARATOR))
                .map(fileTypeVer -> {
                    String fileTypeStr = fileTypeVer.trim().
                            split(FILE_FORMAT_VERSION_SEPARATOR)[0];
                    return FileTypeEnum.getEnum(fileTypeStr.equals(JFIF) ? JPEG : fileTypeStr);
                })
                .collect(Collectors.toSet());
    }

    /**
     * The lambda's parameter is the same value as maxPaperSize; the result is the set of sizes
     * that DeviceCapabilitiesUtil finds within the widened width and height.
     */
    protected Set<PaperSizeEnum> getPaperSizesByMaxSize() {
        return Optional.ofNullable(maxPaperSize)
                .map(paperSize -> {
                    // using a PAPER_SIZE_DIMENSION_TOLERANCE as a buffer to catch any potential edge cases
                    double maxWidth = maxPaperSize.getWidthMM() * PAPER_SIZE_DIMENSION_TOLERANCE;
                    double maxHeight = maxPaperSize.getHeightMM() * PAPER_SIZE_DIMENSION_TOLERANCE;
                    return DeviceCapabilitiesUtil.getPaperSizesByDimension(maxWidth, maxHeight);
                })
                .orElseGet(this::getAllSupportedPaperSizes);
    }

    /**
     * Takes the number before the first space, so "600 dpi" gives getResolutionsByRange(200, 600);
     * a value that does not start with an integer makes parseInt throw NumberFormatException.
     */
    protected Set<DPIEnum> getResolutions(final String value) {
        return DeviceCapabilitiesUtil.getResolutionsByRange(200,
                Integer.parseInt(value.split(RES_VALUE_UNIT_SEPARATOR)[0]));
    }

    /**
     * Add all current supported paper sizes.
     *
     * @return FB supported scan paper sizes
     */
    protected Set<PaperSizeEnum> getAllSupportedPaperSizes() {
        Set<PaperSizeEnum> defaultScanPaperSizes = new HashSet<>();
        defaultScanPaperSizes.addAll(PaperSizeEnum.ISO_216_STANDARD_COMMON_PAPER_SIZES);
        defaultScanPaperSizes.addAll(PaperSizeEnum.NORTH_AMERICA_STANDARD_COMMON_PAPER_SIZES);
        return defaultScanPaperSizes;
    }

    public boolean isScanningSupported() {
        return DeviceCapabilitiesUtil.isScanningSupported(getPaperSizes(), getFileTypes(), getColorModes(), getDpis());
    }

    public PaperSizeEnum getMaxPaperSize() {
        return maxPaperSize;
    }

}
