/*
 * Turns a generic ScanSettings into the string key and value Properties a Sharp device takes.
 * getScanSettingsAsProperties builds the per-setting values through the convert methods, then adds
 * compression, file name and delivery destination, and last every DeviceScanSettings entry with a
 * fixed default. Each converter compares enums by identity and falls back to a single device value
 * for anything unmatched, null included. rotatePage edits the finished Properties and must run
 * after the paper size key has been set.
 */
package com.brarorex.device.web.sharposa.scan.settings;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.sharposa.SharpOsaDevicePaperSize;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

public class ScanSettingsUtil {

    private ScanSettingsUtil() {
    }

    /**
     * Gets the scan settings from the specified {@link ScanSettings} object and converts them to device properties.
     *
     * @param scanSettings           The settings for the scan job
     * @param serverJobId            The PaperCut Server job id, which is used as the scan job's filename
     * @param deliveryDestination    The destination to deliver the scanned document to
     * @param highCompressionEnabled Whether high compression is used for non black-and-white scans
     * @param pdfOption              The device PDF file type to use for PDF scans
     * @return The scan settings as properties
     */
    public static Properties getScanSettingsAsProperties(final ScanSettings scanSettings, final String serverJobId, final String deliveryDestination,
                                                         boolean highCompressionEnabled, String pdfOption) {

        // Fills resolution, color mode, paper size, rotation, file type and duplex mode before the
        // compression and delivery keys are added.
        final Properties properties = convertSettingsToProperties(scanSettings, pdfOption);

        final DeviceCompression compression;
        final DeviceCompressionRatio compressionRatio;
        // Black-and-white scans use MMR and write no compression-ratio key; any other mode uses
        // JPEG, for example GRAYSCALE with highCompressionEnabled false gives JPEG with ratio
        // MIDDLE.
        if (ColorModeEnum.BLACK_AND_WHITE == scanSettings.getColorMode()) {
            compression = DeviceCompression.MMR;
            compressionRatio = null;
        } else {
            compression = DeviceCompression.JPEG;
            compressionRatio = highCompressionEnabled ? DeviceCompressionRatio.HIGH : DeviceCompressionRatio.MIDDLE;
        }

        properties.setProperty(DeviceScanSettings.COMPRESSION.getKey(), compression.name());
        // The ratio key is only written when a ratio was chosen, so black-and-white jobs leave it
        // absent rather than empty.
        Optional.ofNullable(compressionRatio).ifPresent(cr -> properties.setProperty(DeviceScanSettings.COMPRESSION_RATIO.getKey(), cr.name()));
        // Properties.setProperty rejects null values, so serverJobId and deliveryDestination must
        // both be non-null.
        properties.setProperty(DeviceScanSettings.DELIVERY_INFO_FILE_NAME.getKey(), serverJobId);
        properties.setProperty(DeviceScanSettings.HTTP_DELIVERY_DESTINATION.getKey(), deliveryDestination);

        // Runs last, so the fixed defaults are always present; none of their keys overlaps a key
        // set above.
        Arrays.stream(DeviceScanSettings.values()).
                filter(setting -> setting.getDefaultValue() != null).
                forEach(setting -> properties.setProperty(setting.getKey(), setting.getDefaultValue()));

        return properties;
    }

    private static Properties convertSettingsToProperties(final ScanSettings scanSettings, final String pdfOption) {
        final Properties properties = new Properties();
        properties.setProperty(DeviceScanSettings.RESOLUTION.getKey(), convertResolution(scanSettings.getDpi()));
        properties.setProperty(DeviceScanSettings.COLOR_MODE.getKey(), convertColorMode(scanSettings.getColorMode()));
        properties.setProperty(DeviceScanSettings.PAPER_SIZE.getKey(), convertPaperSize(scanSettings.getPaperSize().getName(), scanSettings.getOrientation()));
        properties.setProperty(DeviceScanSettings.ROTATION.getKey(), convertRotation(scanSettings.getOrientation(), scanSettings.getPaperSize().getName()));
        properties.setProperty(DeviceScanSettings.FILE_TYPE.getKey(), convertFileType(scanSettings.getFileType(), pdfOption));
        properties.setProperty(DeviceScanSettings.DUPLEX_MODE.getKey(), convertDuplexMode(scanSettings.getDuplexMode()));
        return properties;
    }

    /**
     * Maps 100, 200 and 600 directly; any other value, including DPIEnum._400 and null, becomes
     * "300".
     */
    static String convertResolution(final DPIEnum scanJobResolution) {

        final DeviceDpi deviceResolution;
        if (scanJobResolution == DPIEnum._100) {
            deviceResolution = DeviceDpi.DPI_100;
        } else if (scanJobResolution == DPIEnum._200) {
            deviceResolution = DeviceDpi.DPI_200;
        } else if (scanJobResolution == DPIEnum._600) {
            deviceResolution = DeviceDpi.DPI_600;
        } else {
            deviceResolution = DeviceDpi.DPI_300;
        }

        return deviceResolution.getValue();
    }

    /**
     * COLOR becomes FULL_COLOR and GRAYSCALE stays GRAYSCALE; BLACK_AND_WHITE, null or any other
     * value becomes MONOCHROME, and DeviceColorMode.AUTO is never produced.
     */
    static String convertColorMode(final ColorModeEnum scanJobColorMode) {

        final DeviceColorMode deviceColorMode;
        if (scanJobColorMode == ColorModeEnum.COLOR) {
            deviceColorMode = DeviceColorMode.FULL_COLOR;
        } else if (scanJobColorMode == ColorModeEnum.GRAYSCALE) {
            deviceColorMode = DeviceColorMode.GRAYSCALE;
        } else {
            deviceColorMode = DeviceColorMode.MONOCHROME;
        }

        return deviceColorMode.name();
    }

    /**
     * A paper size name that SharpOsaDevicePaperSize recognises is replaced by its device value,
     * with true passed only for LANDSCAPE; an unrecognised name is sent through unchanged.
     */
    static String convertPaperSize(final String scanJobPaperSize, final OrientationEnum scanJobOrientation) {

        return SharpOsaDevicePaperSize.getDevicePaperSize(scanJobPaperSize)
                .map(ds -> ds.getDevicePaperSize(scanJobOrientation == OrientationEnum.LANDSCAPE))
                .orElse(scanJobPaperSize);
    }


    /**
     * Gives ROT_90 only when the name matches a size other than DEVICE_PAPER_SIZE_AUTO, the
     * orientation is PORTRAIT, and that size reports no rotation support; an unmatched name or any
     * other case gives ROT_OFF.
     */
    static String convertRotation(final OrientationEnum scanJobOrientation, final String scanJobPaperSize) {

        return SharpOsaDevicePaperSize.getDevicePaperSize(scanJobPaperSize).map(devicePaperSize -> {
            final DeviceRotation deviceRotation;
            if (devicePaperSize != SharpOsaDevicePaperSize.DEVICE_PAPER_SIZE_AUTO
                    && scanJobOrientation == OrientationEnum.PORTRAIT
                    && !devicePaperSize.isRotationSupported()) {
                deviceRotation = DeviceRotation.ROT_90;
            } else {
                deviceRotation = DeviceRotation.ROT_OFF;
            }

            return deviceRotation.name();
        }).orElse(DeviceRotation.ROT_OFF.name());
    }


    /**
     * JPEG and TIFF map directly, PDF is resolved from the configured pdfOption, and any other
     * value, null included, becomes PDFA.
     */
    static String convertFileType(final FileTypeEnum scanJobFileType, final String pdfOption) {

        final DeviceFileType deviceFileType;
        if (scanJobFileType == FileTypeEnum.JPEG) {
            deviceFileType = DeviceFileType.JPEG;
        } else if (scanJobFileType == FileTypeEnum.TIFF) {
            deviceFileType = DeviceFileType.TIFF;
        } else if (scanJobFileType == FileTypeEnum.PDF) {
            deviceFileType = DeviceFileType.getPdfFileTypeByOption(pdfOption);
        } else {
            deviceFileType = DeviceFileType.PDFA;
        }

        return deviceFileType.name();
    }


    /**
     * Only ENABLED gives DUPLEX; DISABLED or null gives SIMPLEX.
     */
    static String convertDuplexMode(final DuplexModeEnum scanJobDuplexMode) {

        return scanJobDuplexMode == DuplexModeEnum.ENABLED ? DeviceDuplexMode.DUPLEX.name() : DeviceDuplexMode.SIMPLEX.name();
    }


    /**
     * Switch property PAPER_SIZE to the landscape format (by adding "_R" suffix)
     * and change ROTATION configuration to ROT_90.
     *
     * @param properties scan properties to rotate
     */
    public static void rotatePage(Properties properties) {
        // If the paper size key is absent the value becomes "null_R", and calling this twice
        // appends a second "_R", so call it exactly once on Properties built by
        // getScanSettingsAsProperties.
        properties.put(DeviceScanSettings.PAPER_SIZE.getKey(),
                properties.get(DeviceScanSettings.PAPER_SIZE.getKey()) + "_R");
        properties.put(DeviceScanSettings.ROTATION.getKey(), DeviceRotation.ROT_90.name());
    }
}
