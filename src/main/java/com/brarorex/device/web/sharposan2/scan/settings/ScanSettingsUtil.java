/*
 * Turns a server scan job into the flat key-value Properties the device expects, keyed by
 * DeviceScanSettings. getScanSettingsAsProperties first lets convertSettingsToProperties map
 * resolution, colour mode, paper size, rotation, file type and duplex through the package-private
 * convert methods. It then adds compression chosen from the colour mode, the job id as delivery
 * file name, the delivery URL and finally every fixed default. rotatePage can afterwards be
 * applied to the returned properties to switch the page to its rotated paper size. No state is
 * kept between calls.
 */
package com.brarorex.device.web.sharposan2.scan.settings;

import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.sharposan2.SharpOsaN2DevicePaperSize;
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
     * Properties rejects null values, so a null serverJobId or deliveryDestination makes
     * setProperty throw NullPointerException. A colour job with highCompressionEnabled false ends
     * with compression JPEG and compression-ratio MIDDLE; a black-and-white job gets MMR and no
     * compression-ratio key at all.
     */
    public static Properties getScanSettingsAsProperties(final ScanSettings scanSettings, final String serverJobId,
            final String deliveryDestination, final boolean highCompressionEnabled, final String pdfOption) {
        Properties properties = convertSettingsToProperties(scanSettings, pdfOption);

        // Configure compression settings depending on the color mode
        DeviceCompression compression;
        DeviceCompressionRatio compressionRatio;

        if (scanSettings.getColorMode() == ColorModeEnum.BLACK_AND_WHITE) {
            compression = DeviceCompression.MMR;
            // MMR does not use a compression ratio
            compressionRatio = null;
        } else {
            compression = DeviceCompression.JPEG;
            compressionRatio = highCompressionEnabled ? DeviceCompressionRatio.HIGH : DeviceCompressionRatio.MIDDLE;
        }
        properties.setProperty(DeviceScanSettings.COMPRESSION.getKey(), compression.name());
        Optional.ofNullable(compressionRatio)
                .ifPresent(cr -> properties.setProperty(DeviceScanSettings.COMPRESSION_RATIO.getKey(), cr.name()));

        properties.setProperty(DeviceScanSettings.DELIVERY_INFO_FILE_NAME.getKey(), serverJobId);
        properties.setProperty(DeviceScanSettings.HTTP_DELIVERY_DESTINATION.getKey(), deliveryDestination);

        // Add default settings
        Arrays.stream(DeviceScanSettings.values()).filter(setting -> setting.getDefaultValue() != null)
                .forEach(setting -> properties.setProperty(setting.getKey(), setting.getDefaultValue()));

        // The fixed defaults were written last, but their keys differ from every key set above, so
        // no job-derived value is overwritten.
        return properties;
    }

    /**
     * The paper size name and the orientation feed both the paper size entry and the rotation
     * entry.
     */
    private static Properties convertSettingsToProperties(final ScanSettings scanSettings, final String pdfOption) {
        Properties properties = new Properties();

        properties.setProperty(DeviceScanSettings.RESOLUTION.getKey(), convertResolution(scanSettings.getDpi()));
        properties.setProperty(DeviceScanSettings.COLOR_MODE.getKey(), convertColorMode(scanSettings.getColorMode()));
        properties.setProperty(DeviceScanSettings.PAPER_SIZE.getKey(),
                convertPaperSize(scanSettings.getPaperSize().getName(), scanSettings.getOrientation()));
        properties.setProperty(DeviceScanSettings.ROTATION.getKey(),
                convertRotation(scanSettings.getOrientation(), scanSettings.getPaperSize().getName()));
        properties.setProperty(DeviceScanSettings.FILE_TYPE.getKey(),
                convertFileType(scanSettings.getFileType(), pdfOption));
        properties.setProperty(DeviceScanSettings.DUPLEX_MODE.getKey(), convertDuplexMode(scanSettings.getDuplexMode()));

        return properties;
    }

    /**
     * Only 100, 200 and 600 are mapped directly; every other value, null included, falls back to
     * 300. For example DPIEnum._600 gives "600" and DPIEnum._300 reaches the else branch.
     */
    static String convertResolution(final DPIEnum scanJobResolution) {
        DeviceDpi deviceResolution;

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
     * COLOR maps to FULL_COLOR and GRAYSCALE to GRAYSCALE; any other value, including
     * BLACK_AND_WHITE or null, becomes MONOCHROME. The constant name is the value sent.
     */
    static String convertColorMode(final ColorModeEnum scanJobColorMode) {
        DeviceColorMode deviceColorMode;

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
     * Looks the server paper size name up among the device sizes and asks for its landscape or
     * portrait form, chosen only by whether the orientation is LANDSCAPE.
     */
    static String convertPaperSize(final String scanJobPaperSize, final OrientationEnum scanJobOrientation) {
        return SharpOsaN2DevicePaperSize.getDevicePaperSize(scanJobPaperSize)
                .map(ds -> ds.getDevicePaperSize(scanJobOrientation == OrientationEnum.LANDSCAPE))
                // Default to the server name if the paper size is not known
                // to the device
                .orElse(scanJobPaperSize);
    }

    /**
     * Returns ROT_90 only when the size is known to the device, is not the automatic size, the job
     * is portrait and the size lacks rotation support. An unknown size, a landscape job or a null
     * orientation gives ROT_OFF.
     */
    static String convertRotation(final OrientationEnum scanJobOrientation, final String scanJobPaperSize) {
        return SharpOsaN2DevicePaperSize.getDevicePaperSize(scanJobPaperSize).map(devicePaperSize -> {
            // Paper sizes without rotation support need an explicit rotation
            // value for portrait jobs
            if (!devicePaperSize.equals(SharpOsaN2DevicePaperSize.DEVICE_PAPER_SIZE_AUTO)
                    && scanJobOrientation == OrientationEnum.PORTRAIT
                    && !devicePaperSize.isRotationSupported()) {
                return DeviceRotation.ROT_90.name();
            }

            return DeviceRotation.ROT_OFF.name();
        }).orElse(DeviceRotation.ROT_OFF.name());
    }

    /**
     * JPEG and TIFF map one-to-one, and PDF is refined by pdfOption through
     * getPdfFileTypeByOption. Any other type, null included, becomes PDFA.
     */
    static String convertFileType(final FileTypeEnum scanJobFileType, final String pdfOption) {
        DeviceFileType deviceFileType;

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
     * Only ENABLED gives DUPLEX; any other value, null included, gives SIMPLEX.
     */
    static String convertDuplexMode(final DuplexModeEnum scanJobDuplexMode) {
        return scanJobDuplexMode == DuplexModeEnum.ENABLED ? DeviceDuplexMode.DUPLEX.name()
                : DeviceDuplexMode.SIMPLEX.name();
    }

    /**
     * Marks the paper size as rotated by appending "_R" to it and sets the
     * rotation to 90 degrees.
     */
    public static void rotatePage(final Properties properties) {
        // A second call turns "A4_R" into "A4_R_R", so the change is not idempotent. If no paper
        // size was set, get returns null and the value becomes "null_R".
        properties.put(DeviceScanSettings.PAPER_SIZE.getKey(),
                properties.get(DeviceScanSettings.PAPER_SIZE.getKey()) + "_R");
        properties.put(DeviceScanSettings.ROTATION.getKey(), DeviceRotation.ROT_90.name());
    }
}
