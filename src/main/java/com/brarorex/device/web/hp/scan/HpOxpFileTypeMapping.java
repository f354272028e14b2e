/*
 * Maps scan file formats between device FileType values and the server's FileTypeEnum, with both
 * PDF and PDF_A mapping to PDF. Device options become a de-duplicated list of server formats. A
 * requested server format is resolved back to one device type, preferring the device default and
 * checking candidates against the types supported for the chosen colour mode. isPdfFileType treats
 * both PDF variants as one group.
 */
package com.brarorex.device.web.hp.scan;

import com.hp.www.schemas.imaging.OXPd.service.scan.FileType;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HpOxpFileTypeMapping {

    private static final Map<FileType, FileTypeEnum> FILE_TYPE_MAP;
    private static final String INVALID_FILE_TYPE_COLOUR_MODE_MESSAGE_KEY =
            "device.web.validation.scan-ticket.settings.format";

    static {
        // LinkedHashMap keeps insertion order, so PDF is tried before PDF_A when no default
        // applies.
        final Map<FileType, FileTypeEnum> fileTypeMap = new LinkedHashMap<>();
        fileTypeMap.put(FileType.JPEG, FileTypeEnum.JPEG);
        fileTypeMap.put(FileType.MTIFF, FileTypeEnum.TIFF);
        fileTypeMap.put(FileType.PDF, FileTypeEnum.PDF);
        fileTypeMap.put(FileType.PDF_A, FileTypeEnum.PDF);

        FILE_TYPE_MAP = Collections.unmodifiableMap(fileTypeMap);
    }

    private HpOxpFileTypeMapping() {
    }

    /**
     * distinct matters here because two device types share one value. For example, [JPEG, PDF,
     * PDF_A] gives [JPEG, PDF].
     */
    static List<FileTypeEnum> getMatchingPaperCutSettings(List<FileType> deviceOptions) {
        return FILE_TYPE_MAP.entrySet().stream()
                .filter(e -> deviceOptions.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * paperCutColorMode appears only in the exception text. Filtering by colour mode must already
     * be reflected in supportedFileTypesWithColorMode.
     */
    static FileType getMatchingDeviceSetting(final FileTypeEnum paperCutFileType,
                                             final FileType deviceDefaultFileType,
                                             final List<FileType> supportedFileTypesWithColorMode,
                                             final ColorModeEnum paperCutColorMode)
            throws UnsupportedScanSettingsException {
        // Filter to find matching FileType based on paperCutFileType
        final List<FileType> matchingFileTypes = FILE_TYPE_MAP.entrySet().stream()
                .filter(e -> e.getValue().equals(paperCutFileType))
                .map(Map.Entry::getKey)
                .toList();

        // Check if the default file type is supported and matches the user-requested matching FileType
        if (supportedFileTypesWithColorMode.contains(deviceDefaultFileType)
                && matchingFileTypes.contains(deviceDefaultFileType)) {
            // For example, a PDF request with default PDF_A, where PDF_A is supported, returns
            // PDF_A even though PDF comes first in the table. Otherwise the first supported
            // candidate wins, and none at all throws.
            return deviceDefaultFileType;
        }

        // Return the first matching supported FileType or throw an exception
        return matchingFileTypes.stream()
                .filter(supportedFileTypesWithColorMode::contains)
                .findFirst()
                .orElseThrow(() -> new UnsupportedScanSettingsException("Unsupported file type " +
                        paperCutFileType + " and color mode " + paperCutColorMode + " combination.",
                        INVALID_FILE_TYPE_COLOUR_MODE_MESSAGE_KEY));
    }

    /**
     * Only PDF and PDF_A give true; null and every other type give false.
     */
    static boolean isPdfFileType(final FileType fileType) {
        List<FileType> pdfFileTypes = Arrays.asList(FileType.PDF_A, FileType.PDF);
        return pdfFileTypes.contains(fileType);
    }
}
