/*
 * Builds the scan start-job request that is sent to the device, then fills in its scan settings
 * from a map of user choices. createAppReqStartJobBody puts the body together from fixed defaults:
 * a PDF, full-colour, TOP-direction scan setting, a WebDAV upload target taken from the given URL,
 * and a control file that carries the job ticket ID. populateScanSettings is then called on that
 * body. It translates each recognised setting through the static lookup maps and overwrites only
 * the elements whose value maps, so the defaults stay for the rest. It reads the body's function
 * version, so the body must already have one, as createAppReqStartJobBody sets it.
 */
package com.brarorex.device.web.konica.helper;

import com.google.common.collect.ImmutableMap;
import com.konicaminolta.service.extopenapi.CmTypeCustomValue;
import com.konicaminolta.service.extopenapi.CmTypeImageTransferProtocolSetting;
import com.konicaminolta.service.extopenapi.CmTypeScanSetting;
import com.konicaminolta.service.extopenapi.CmTypeSslSetting;
import com.konicaminolta.service.extopenapi.CmTypeUser;
import com.konicaminolta.service.extopenapi.CmTypeValueListList;
import com.konicaminolta.service.extopenapi.ControlFileSetting;
import com.konicaminolta.service.extopenapi.JobTicket;
import com.konicaminolta.service.extopenapi.PdfEncryption;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtStartJob;
import com.konicaminolta.service.extopenapi.TypeDirectionSetting;
import com.konicaminolta.service.extopenapi.TypeDuplex;
import com.konicaminolta.service.extopenapi.TypeImageTransferProtocolSettingEncription;
import com.konicaminolta.service.extopenapi.TypeImageTransferProtocolSettingImageTransfer;
import com.konicaminolta.service.extopenapi.TypeImageTransferProtocolSettingSecurity;
import com.konicaminolta.service.extopenapi.TypeImageTransferProtocolSettingWebDavConfiguration;
import com.konicaminolta.service.extopenapi.TypeOriginalTypeSetting;
import com.konicaminolta.service.extopenapi.TypeScanSettingColorSetting;
import com.konicaminolta.service.extopenapi.TypeScanSettingFileTypeSetting;
import com.konicaminolta.service.extopenapi.TypeScanSettingResolutionSetting;
import com.konicaminolta.service.extopenapi.TypeScanSizeSetting;
import com.konicaminolta.service.extopenapi.TypeSeparateScan;
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;
import com.brarorex.device.web.konica.Application;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ColorSettingValue;
import com.brarorex.device.web.konica.OpenApiMessageSpec.DirectionSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.DuplexSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.EncryptionSettings;
import com.brarorex.device.web.konica.OpenApiMessageSpec.FileTypeSettingValue;
import com.brarorex.device.web.konica.OpenApiMessageSpec.FixedFormSize;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ImageTransferProtocolType;
import com.brarorex.device.web.konica.OpenApiMessageSpec.OriginalTypeSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.PdfEncryptionSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ProxySettings;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ResolutionSettings;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ScanJobPreview;
import com.brarorex.device.web.konica.OpenApiMessageSpec.ScanSizeSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.SeparateScanSetting;
import com.brarorex.device.web.konica.OpenApiMessageSpec.SslSetting;
import com.brarorex.device.web.konica.enums.PromptForMorePagesEnum;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.service.ConfigManager;

import java.net.URL;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used for preparing data for TypeAppReqExtStartJob scan requests.
 *
 */
@Component
public class AppReqScanJobHelper extends AppReqHelper {

    /**
     * Supplies the WebDAV password for each upload configuration; it is looked up on every call.
     */
    private final ConfigManager configManager;

    @Autowired
    public AppReqScanJobHelper(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Maps the duplex mode to the device's simplex or duplex value; a mode not in this map leaves
     * the duplex element unset.
     */
    private static final Map<DuplexModeEnum, DuplexSetting> DUPLEX_SETTING = ImmutableMap.<DuplexModeEnum, DuplexSetting>builder()
            .put(DuplexModeEnum.DISABLED, DuplexSetting.SIMPLEX)
            .put(DuplexModeEnum.ENABLED, DuplexSetting.DUPLEX)
            .build();

    /**
     * Maps the server file type to the device file type. There are only three keys, so any other
     * type gives null and the file type element is left as it was.
     */
    public static final Map<FileTypeEnum, FileTypeSettingValue> FILE_TYPE_SETTING = ImmutableMap.<FileTypeEnum, FileTypeSettingValue>builder()
            .put(FileTypeEnum.PDF, FileTypeSettingValue.PDF)
            .put(FileTypeEnum.JPEG, FileTypeSettingValue.JPEG)
            .put(FileTypeEnum.TIFF, FileTypeSettingValue.TIFF)
            .build();

    /**
     * Maps DPI to the device resolution value. A DPI with no entry keeps the existing resolution,
     * which is _200_100 in a freshly built default setting.
     */
    public static final Map<DPIEnum, ResolutionSettings> RESOLUTION_SETTING = ImmutableMap.<DPIEnum, ResolutionSettings>builder()
            .put(DPIEnum._100, ResolutionSettings._200_100)
            .put(DPIEnum._200, ResolutionSettings._200_200)
            .put(DPIEnum._300, ResolutionSettings._300_300)
            .put(DPIEnum._400, ResolutionSettings._400_400)
            .put(DPIEnum._600, ResolutionSettings._600_600)
            .build();

    /**
     * Maps the colour mode to the device colour value. BLACK later blocks the compact PDF upgrade,
     * and it is swapped for GRAYSCALE on JPEG jobs.
     */
    public static final Map<ColorModeEnum, ColorSettingValue> COLOR_SETTING = ImmutableMap.<ColorModeEnum, ColorSettingValue>builder()
            .put(ColorModeEnum.COLOR, ColorSettingValue.FULL_COLOR)
            .put(ColorModeEnum.BLACK_AND_WHITE, ColorSettingValue.BLACK)
            .put(ColorModeEnum.GRAYSCALE, ColorSettingValue.GRAYSCALE)
            .build();

    /**
     * Keyed by paper size, then by orientation. A3, 11x17 and LEGAL have only LANDSCAPE entries,
     * so a portrait request for them finds no size and no scan size is sent, unless LEGAL is
     * rotated for an A4 device.
     */
    public static final Map<PaperSizeEnum, Map<OrientationEnum, FixedFormSize>> FIXED_FORM_SIZE_SETTING = ImmutableMap
            .<PaperSizeEnum, Map<OrientationEnum, FixedFormSize>>builder()
            .put(PaperSizeEnum.A3, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.A3_SEF))
            .put(PaperSizeEnum.A4, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.A4_SEF,
                    OrientationEnum.PORTRAIT, FixedFormSize.A4_LEF))
            .put(PaperSizeEnum.A5, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.A5_SEF,
                    OrientationEnum.PORTRAIT, FixedFormSize.A5_LEF))
            .put(PaperSizeEnum.SIZE_11X17, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.SIZE_11X17_SEF))
            .put(PaperSizeEnum.LEGAL, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.LEGAL_SEF))
            .put(PaperSizeEnum.LETTER, ImmutableMap.of(
                    OrientationEnum.LANDSCAPE, FixedFormSize.LETTER_SEF,
                    OrientationEnum.PORTRAIT, FixedFormSize.LETTER_LEF))
            .build();

    /**
     * Builds a fresh default scan setting: PDF with encryption off, resolution _200_100, full
     * colour, TOP direction and the text/photo printed original type. The start-job body uses it,
     * and so does populateScanSettings when the body has no scan setting, so a change to a default
     * here affects both paths.
     */
    private CmTypeScanSetting getScanSetting() {
        CmTypeScanSetting scanSetting = new CmTypeScanSetting();
        TypeScanSettingFileTypeSetting fileTypeSetting = new TypeScanSettingFileTypeSetting();
        TypeScanSettingResolutionSetting resolutionSetting = new TypeScanSettingResolutionSetting();
        TypeScanSettingColorSetting colorSetting = new TypeScanSettingColorSetting();
        TypeDirectionSetting directionSetting = new TypeDirectionSetting();
        TypeOriginalTypeSetting originalTypeSetting = new TypeOriginalTypeSetting();

        scanSetting.setFileTypeSetting(fileTypeSetting);
        fileTypeSetting.setValue(FileTypeSettingValue.PDF.getValue());
        fileTypeSetting.setPdfEncryption(getDefaultPdfEncryption());

        scanSetting.setResolutionSetting(resolutionSetting);
        resolutionSetting.setValue(ResolutionSettings._200_100.getValue());
        colorSetting.setValue(ColorSettingValue.FULL_COLOR.getValue());
        scanSetting.setColorSetting(colorSetting);

        directionSetting.setValue(DirectionSetting.TOP.getValue());
        scanSetting.setDirectionSetting(directionSetting);

        originalTypeSetting.setValue(OriginalTypeSetting.TEXT_PHOTO_PRINTED.getValue());
        originalTypeSetting.setPhotoType((short) 1);
        scanSetting.setOriginalTypeSetting(originalTypeSetting);

        return scanSetting;
    }

    /**
     * Wraps the job ticket ID in a control file setting with an empty category node and a
     * one-entry custom value.
     */
    private ControlFileSetting getControlFileSetting(String jobTicketId) {
        ControlFileSetting controlFileSetting = new ControlFileSetting();
        JobTicket jobTicket = new JobTicket();
        jobTicket.setID(jobTicketId);
        controlFileSetting.setJobTicket(jobTicket);
        controlFileSetting.setCategoryNode("");
        controlFileSetting.setCustomValue(getCmTypeCustomValue());
        return controlFileSetting;
    }

    /**
     * Builds a custom value that holds one list with the single entry "1". Each array size is read
     * from the list after the add, so both come out as 1. The list ID and the custom value ID come
     * from separate System.currentTimeMillis() calls, so they can differ by a millisecond.
     */
    private CmTypeCustomValue getCmTypeCustomValue() {
        TypeValueListListValueList valueList = new TypeValueListListValueList();
        valueList.getValue().add("1");
        valueList.setArraySize((short) valueList.getValue().size());
        valueList.setID(String.valueOf(System.currentTimeMillis()));

        CmTypeValueListList valueListList = new CmTypeValueListList();
        valueListList.getValueList().add(valueList);
        valueListList.setArraySize((short) valueListList.getValueList().size());

        CmTypeCustomValue customValue = new CmTypeCustomValue();
        customValue.setID(String.valueOf(System.currentTimeMillis()));
        customValue.setValueListList(valueListList);
        return customValue;
    }

    /**
     * Turns the upload URL into a WebDAV transfer setting. Host and port fill the address fields,
     * the scheme chooses SSL, and the URL's file part becomes the folder. Transfer encryption and
     * proxy are always off.
     */
    private CmTypeImageTransferProtocolSetting getScanFileUploadUrlSettings(URL hostURL) {
        CmTypeImageTransferProtocolSetting setting = new CmTypeImageTransferProtocolSetting();
        TypeImageTransferProtocolSettingImageTransfer imageTransfer = new TypeImageTransferProtocolSettingImageTransfer();
        TypeImageTransferProtocolSettingSecurity security = new TypeImageTransferProtocolSettingSecurity();
        TypeImageTransferProtocolSettingEncription encryption = new TypeImageTransferProtocolSettingEncription();
        encryption.setEnable(EncryptionSettings.NOT_ENCRYPTED.getValue());
        security.setEncription(encryption);
        imageTransfer.setSecurity(security);

        TypeImageTransferProtocolSettingWebDavConfiguration webDavConfiguration = new TypeImageTransferProtocolSettingWebDavConfiguration();
        webDavConfiguration.setAddress(hostURL.getHost());
        // URL.getPort() returns -1 when the URL names no port, and that value is passed through
        // unchanged.
        webDavConfiguration.setPortNo((long) hostURL.getPort());

        CmTypeSslSetting cmTypeSslSetting = new CmTypeSslSetting();
        if ("http".equals(hostURL.getProtocol())) {
            cmTypeSslSetting.setEnable(SslSetting.NO_SSL.getValue());
        } else {
            cmTypeSslSetting.setEnable(SslSetting.SSL.getValue());
        }
        webDavConfiguration.setSslSetting(cmTypeSslSetting);

        webDavConfiguration.setProxy(ProxySettings.NO_PROXY.getValue());
        // Upload folder is taken from the path of the host URL.
        webDavConfiguration.setFolder(hostURL.getFile());
        // Fixed WebDAV user name.
        webDavConfiguration.setUser("papercut-webdav");

        // Read from the webdav.server.password configuration key each time a request is built.
        webDavConfiguration.setPassword(configManager.getString("webdav.server.password"));
        setting.setWebDavConfiguration(webDavConfiguration);

        setting.setImageTransfer(imageTransfer);
        // The type is fixed to WEB_DAV, which matches the WebDAV configuration filled in above.
        setting.setType(ImageTransferProtocolType.WEB_DAV.getValue());
        return setting;
    }

    /**
     * Assembles the complete scan start-job request. The caller supplies the registration and the
     * user. The session is built from its ID, the function version comes from the application, and
     * the scan, upload and control-file settings come from the private builders, with preview off.
     * The result is ready for populateScanSettings to refine.
     */
    public TypeAppReqExtStartJob createAppReqStartJobBody(
            Application application,
            String jobTicketId,
            ReqApplicationRegistration scanApplicationRegistration,
            CmTypeUser user,
            String sessionID,
            URL hostURL) {

        TypeAppReqExtStartJob appReqStartJob = new TypeAppReqExtStartJob();
        // This must be set, because populateScanSettings reads its major and minor numbers to
        // decide on separate scan.
        appReqStartJob.setFunctionVersion(createCmTypeFunctionVersion(application));
        appReqStartJob.setApplicationRegistration(scanApplicationRegistration);
        appReqStartJob.setSession(createCmTypeSession(sessionID));
        appReqStartJob.setUser(user);
        appReqStartJob.setStartJobType(OpenApiMessageSpec.JobType.SCAN.value);
        appReqStartJob.setScanSetting(getScanSetting());
        appReqStartJob.setImageTransferProtocolSetting(getScanFileUploadUrlSettings(hostURL));
        appReqStartJob.setControlFileSetting(getControlFileSetting(jobTicketId));
        appReqStartJob.setPreview(ScanJobPreview.NO.getValue());
        return appReqStartJob;

    }

    /**
     * Overwrites parts of the body's scan setting from string-keyed user settings. Each value is
     * read under its enum's mapping key and translated through the maps above; a missing or
     * unrecognised value leaves the existing element untouched. deviceTypeA4 turns on rotation for
     * portrait jobs, and integratedScanningCompactPdf upgrades PDF to compact PDF when the colour
     * is not black.
     */
    public void populateScanSettings(final TypeAppReqExtStartJob appReqExtStartJob,
                                     final Map<String, String> scanSettings,
                                     final boolean deviceTypeA4,
                                     final boolean integratedScanningCompactPdf) {
        // A body without a scan setting gets a fresh default one, so every later step can write
        // into setting.
        CmTypeScanSetting setting = appReqExtStartJob.getScanSetting();
        if (setting == null) {
            setting = getScanSetting();
            appReqExtStartJob.setScanSetting(setting);
        }

        // A missing or unknown duplex value gives a null key or a key that is not in
        // DUPLEX_SETTING. get then returns null, and duplex stays unset.
        DuplexSetting duplexValue = DUPLEX_SETTING.get(DuplexModeEnum.getEnum(scanSettings.get(DuplexModeEnum.getMappingKey())));
        if (duplexValue != null) {
            TypeDuplex duplex = new TypeDuplex();
            duplex.setValue(duplexValue.getValue());
            setting.setDuplex(duplex);
        }

        // The stored file type is converted with getMfdType. If the setting is missing, or either
        // step gives null, PDF is used, so a job with no file type still gets a PDF file type
        // element.
        FileTypeEnum fileTypeEnum = Optional
                .ofNullable(FileTypeEnum.getEnum(scanSettings.get(FileTypeEnum.getMappingKey())))
                .map(FileTypeEnum::getMfdType)
                .orElse(FileTypeEnum.PDF);

        FileTypeSettingValue fileTypeValue = FILE_TYPE_SETTING.get(fileTypeEnum);
        // Colour is looked up before the file type block because the compact PDF choice depends on
        // it.
        ColorSettingValue colorValue = COLOR_SETTING.get(ColorModeEnum.getEnum(scanSettings.get(ColorModeEnum.getMappingKey())));

        if (fileTypeValue != null) {
            TypeScanSettingFileTypeSetting fileType = new TypeScanSettingFileTypeSetting();
            fileType.setValue(fileTypeValue.getValue());
            // PDF output always gets encryption off. With compact PDF enabled, the value becomes
            // COMPACT_PDF unless the colour is BLACK, and a missing colour (null) also qualifies.
            // For example, flag on with GRAYSCALE gives COMPACT_PDF, while flag on with BLACK
            // stays PDF.
            if (fileTypeValue == FileTypeSettingValue.PDF || fileTypeValue == FileTypeSettingValue.COMPACT_PDF) {
                fileType.setPdfEncryption(getDefaultPdfEncryption());
                // Only apply Compact PDF for non-B&W color modes.
                if (integratedScanningCompactPdf && (colorValue != ColorSettingValue.BLACK)) {
                    fileType.setValue(FileTypeSettingValue.COMPACT_PDF.getValue());
                }
            }
            setting.setFileTypeSetting(fileType);
        }

        // This runs after the file type block, so the compact PDF check saw the original colour;
        // the swap only changes JPEG jobs.
        if ((fileTypeValue == FileTypeSettingValue.JPEG) && (colorValue == ColorSettingValue.BLACK)) {
            // JPEG scans use grayscale instead of black and white
            colorValue = ColorSettingValue.GRAYSCALE;
        }

        if (colorValue != null) {
            TypeScanSettingColorSetting color = new TypeScanSettingColorSetting();
            color.setValue(colorValue.getValue());
            setting.setColorSetting(color);
        }

        // Same pattern as above: an unmapped DPI keeps the current resolution.
        ResolutionSettings resolutionValue = RESOLUTION_SETTING.get(DPIEnum.getEnum(scanSettings.get(DPIEnum.getMappingKey())));
        if (resolutionValue != null) {
            TypeScanSettingResolutionSetting resolution = new TypeScanSettingResolutionSetting();
            resolution.setValue(resolutionValue.getValue());
            setting.setResolutionSetting(resolution);
        }
        // LANDSCAPE is passed as the fallback orientation. Paper size has no fallback, and a size
        // with no entry in FIXED_FORM_SIZE_SETTING skips the scan size block.
        final OrientationEnum orientation = OrientationEnum.getEnum(OrientationEnum.class, scanSettings.get(OrientationEnum.getMappingKey()), OrientationEnum.LANDSCAPE);
        final PaperSizeEnum paperSize = PaperSizeEnum.getEnum(scanSettings.get(PaperSizeEnum.getMappingKey()));

        Map<OrientationEnum, FixedFormSize> paperSizeValueMap = FIXED_FORM_SIZE_SETTING.get(paperSize);
        if (paperSizeValueMap != null) {
            OrientationEnum originalOrientation = orientation;
            // On an A4 device, a portrait A4, A5, LETTER or LEGAL job is looked up as LANDSCAPE.
            // For example, A4 portrait gives A4_SEF on an A4 device but A4_LEF on any other
            // device, while A3 portrait finds no entry and sends no scan size.
            if (shouldRotateForA4Device(deviceTypeA4, orientation, paperSize)) {
                originalOrientation = OrientationEnum.LANDSCAPE;
            }

            FixedFormSize paperSizeValue = paperSizeValueMap.get(originalOrientation);
            if (paperSizeValue != null) {
                TypeScanSizeSetting scanSizeSetting = new TypeScanSizeSetting();
                scanSizeSetting.setValue(ScanSizeSetting.STANDARD_SIZE.getValue());
                scanSizeSetting.setFixedFormSize(paperSizeValue.getValue());
                setting.setScanSizeSetting(scanSizeSetting);
            }
        }

        // Portrait jobs on A4 devices are scanned in landscape and rotated.
        if (shouldRotateForA4Device(deviceTypeA4, orientation, paperSize)) {
            // In the rotated case the direction becomes LEFT, replacing the default TOP; other
            // jobs keep whatever direction the setting already had.
            TypeDirectionSetting directionSetting = new TypeDirectionSetting();
            directionSetting.setValue(DirectionSetting.LEFT.getValue());
            setting.setDirectionSetting(directionSetting);
        }

        // Separate scan is sent when the body's major version is above the INTEGRATED_SCANNING_4_9
        // major, or is at least that major with a minor at least its minor. For example, one major
        // higher with minor 0 qualifies, but the same major with a lower minor does not, and then
        // no separate scan element is sent at all.
        if ((appReqExtStartJob.getFunctionVersion().getMajor() > ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9.getValue().getMajor())
                || ((appReqExtStartJob.getFunctionVersion().getMajor() >= ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9.getValue().getMajor())
                && (appReqExtStartJob.getFunctionVersion().getMinor() >= ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9.getValue().getMinor()))) {
            // Separate scan is only passed to devices supporting Integrated Scanning 4.9 or later
            TypeSeparateScan separateScan = new TypeSeparateScan();
            // ON only when the setting text exactly equals the enum name ENABLED; a missing key or
            // any other text gives OFF.
            if (PromptForMorePagesEnum.ENABLED.name().equals(scanSettings.get(PromptForMorePagesEnum.getMappingKey()))) {
                separateScan.setValue(SeparateScanSetting.ON.getValue());
            } else {
                separateScan.setValue(SeparateScanSetting.OFF.getValue());
            }
            setting.setSeparateScan(separateScan);
        }
    }

    /**
     * True only for an A4 device with a portrait job on A4, A5, LETTER or LEGAL. It is called for
     * both the scan size and the direction, so the two always agree.
     */
    private boolean shouldRotateForA4Device(boolean deviceTypeA4, OrientationEnum orientation, PaperSizeEnum paperSize) {
        return (deviceTypeA4
                && orientation == OrientationEnum.PORTRAIT
                && (paperSize == PaperSizeEnum.A4
                || paperSize == PaperSizeEnum.A5
                || paperSize == PaperSizeEnum.LETTER
                || paperSize == PaperSizeEnum.LEGAL));
    }

    /**
     * Builds a new object on each call, so each file type element gets its own encryption element,
     * always set to OFF.
     */
    private PdfEncryption getDefaultPdfEncryption() {
        PdfEncryption pdfEncryption = new PdfEncryption();
        pdfEncryption.setValue(PdfEncryptionSetting.OFF.getValue());
        return pdfEncryption;
    }
}
