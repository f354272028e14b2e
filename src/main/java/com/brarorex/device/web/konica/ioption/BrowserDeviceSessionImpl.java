/*
 * Device session for Konica panels whose screens run in a browser, built on the shared session
 * base class. It holds per-login state: a scan-to-home flag, sets of selected, no-account and
 * to-release print job ids, pending print setting updates and remembered checkbox values, some of
 * which clearLoginData resets after calling the base. On a network card read it lets the base
 * class handle the card, then points the device's authentication application at a login URL
 * carrying the card number. Device capabilities are built from the device's reported info and
 * pushed to the external device API in one map.
 */
package com.brarorex.device.web.konica.ioption;

import com.konicaminolta.service.extopenapi.CmTypeScanFunctionInformation;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetDeviceInfo;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.helper.AppReqScanJobHelper;
import com.brarorex.device.web.konica.service.LookAndFeel;
import com.brarorex.device.web.konica.session.DeviceSessionImpl;
import com.brarorex.device.web.konica.session.KMDeviceUserStore;
import com.brarorex.device.web.konica.session.KMSessionStore;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.SupportsLanguageSelection;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;
import com.brarorex.server.lang.service.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserDeviceSessionImpl extends DeviceSessionImpl {

    private static final Logger logger = LoggerFactory.getLogger(BrowserDeviceSessionImpl.class);

    private final KonicaSoapOutboundBrowser _device;
    /**
     * Number of the device's authentication application, read once from the outbound connection
     * and used as the target of each URL change on card reads.
     */
    private final short _authAppNo;
    private final LookAndFeel _lookAndFeel;
    private boolean scanAppToHome;
    /**
     * The getters return these live sets, so callers change session state by adding to or removing
     * from them directly.
     */
    private final Set<String> selectedPrintJobs = new HashSet<>();
    private final Set<String> printJobsNoAccount = new HashSet<>();
    private final Set<String> printJobsToRelease = new HashSet<>();
    private PrintSettingUpdates printJobUpdates = PrintSettingUpdates.builder().build();
    /**
     * Remembered checkbox states by key; keys survive clearLoginData and only their values are
     * reset to false.
     */
    private final Map<String, Boolean> checkboxMemory = new HashMap<>();

    public BrowserDeviceSessionImpl(ExtDeviceAPI extDeviceApi,
                                    ExtDeviceReleaseAPI extDeviceReleaseApi,
                                    KMSessionStore sessionStore,
                                    KMDeviceUserStore deviceUserStore,
                                    long deviceID,
                                    String debugName,
                                    KMDeviceManager.StatusCallback statusCallback,
                                    Set<PreAuthResult> authScreens,
                                    KMExtDeviceConfig config,
                                    KonicaSoapOutboundBrowser soapOutbound,
                                    KMExtDevice kmExtDevice,
                                    ConfigManager configManager) {
        super(extDeviceApi, extDeviceReleaseApi, deviceID, debugName, statusCallback, authScreens, config,
                soapOutbound, configManager, kmExtDevice, sessionStore, deviceUserStore);

        // Same object passed to the base constructor as the outbound connection, kept here with
        // its browser-specific type.
        _device = soapOutbound;
        _authAppNo = soapOutbound.getAuthAppNo();
        _lookAndFeel = kmExtDevice.getLookAndFeel(soapOutbound, config);
    }

    @Override
    protected void clearLoginData() {
        super.clearLoginData();
        // Only the scan flag, the selected and no-account job sets and checkbox values are reset
        // here; the to-release set and print setting updates keep their values.
        scanAppToHome = false;
        selectedPrintJobs.clear();
        printJobsNoAccount.clear();
        // put on an existing key only replaces its value, so this loop does not structurally
        // change the map while iterating keySet; afterwards getCheckboxMemory returns false for
        // these keys instead of the caller's default.
        for (String key : checkboxMemory.keySet()) {
            setCheckboxMemory(key, Boolean.FALSE);
        }
    }

    @Override
    public synchronized void networkCardRead(final String cardNo) throws ServiceException {
        // A failure in the base card handling is only logged, so the device URL is still changed
        // below.
        try {
            super.networkCardRead(cardNo);
        } catch (ServiceException e) {
            logger.debug("Failed to handle networkCardRead: {}", String.valueOf(e));
        }

        try {
            // The card number is appended as given, e.g. card 1234 gives the login URL followed by
            // "?cardNo=1234&logLogin=false".
            String url = _device.getDeviceUrl("login") + "?cardNo=" + cardNo + "&logLogin=false";
            logger.debug("Change device URL to: {}", url);
            _device.changeURL(_authAppNo, url);
        } catch (SetupException e) {
            // Only a failed URL change reaches the caller, as a ServiceException wrapping the
            // SetupException.
            throw new ServiceException(getDisplayName() + "Failed to process card read: " + cardNo, e);
        }
    }

    @Override
    public LookAndFeel getLookAndFeel() {
        return _lookAndFeel;
    }

    @Override
    public KonicaSoapOutboundBrowser getDevice() {
        return _device;
    }

    @Override
    protected void setDeviceCapabilities(KMExtDevice kmExtDevice) {
        final String METHOD_NAME ="setDeviceCapabilities";
        logger.debug("setDeviceCapabilities: Started");

        // Keyed by each capability enum's mapping key; each value lists the options offered for
        // that capability.
        Map<String, List<? extends Enum>> capabilities = new HashMap<>();
        TypeAppResExtGetDeviceInfo deviceInfo = kmExtDevice.getDeviceInfo();
        // Without device info nothing is reported and the scanning-supported flag in the device
        // config is left unchanged.
        if(deviceInfo == null){
            logger.error("{}: No TypeAppResExtGetDeviceInfo info for device {}", METHOD_NAME, getDeviceID());
            return;
        }
        String unsupportedScannerReason = kmExtDevice.checkDeviceForScanSupport();
        // An empty reason means the device can scan; any other text disables integrated scanning
        // and is logged.
        if (!unsupportedScannerReason.isEmpty()) {
            logger.info("{}: device does not support scanning. Integrated scanning will be disabled for device {}. Reason: {}", METHOD_NAME, getDeviceID(), unsupportedScannerReason);
            // Anonymous ArrayList subclass holding the single FALSE value.
            capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), new ArrayList<Enum>(1) {{
                add(IntegratedScanSupportedEnum.FALSE);
            }});
            getDeviceConfig().setScanningSupportedByDevice(false);
        } else {
            // The supported flag is set to true even when setScanningCapabilities returns early on
            // missing scan info.
            setScanningCapabilities(deviceInfo, capabilities, METHOD_NAME);
            getDeviceConfig().setScanningSupportedByDevice(true);
        }
        //add new capability sets here.
        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(), Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));
        capabilities.put(SupportsLanguageSelection.getMappingKey(), Collections.singletonList(SupportsLanguageSelection.TRUE));
        // Every capability collected above goes to the external device API in this single call.
        getExtDeviceApi().setDeviceCapabilities(getDeviceID(), capabilities);
    }

    /**
     * Translates the device's reported scan options into server enums by reverse lookup in the
     * AppReqScanJobHelper maps and adds them to capabilities; METHOD_NAME only prefixes log lines.
     */
    protected void setScanningCapabilities(TypeAppResExtGetDeviceInfo deviceInfo, Map<String, List<? extends Enum>> capabilities, String METHOD_NAME){
        CmTypeScanFunctionInformation scanInfo = deviceInfo.getScanFunctionInformation();
        // Returning here leaves every scan key, IntegratedScanSupportedEnum included, out of the
        // map.
        if(scanInfo == null){
            logger.error("{}: No TypeScanFunctionInformation info for device {}", METHOD_NAME, getDeviceID());
            return;
        }
        capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), new ArrayList<>(List.of(IntegratedScanSupportedEnum.TRUE)));

        // Each reported list is optional: a missing list leaves its key out, while an empty one
        // stores an empty list.
        if (scanInfo.getResolutionList() != null) {
            // Capacity equals the number of mapped DPI values, the most that can be added unless
            // the device repeats a code.
            ArrayList<DPIEnum> dpiList = new ArrayList<>(AppReqScanJobHelper.RESOLUTION_SETTING.size());
            for (short setting : scanInfo.getResolutionList().getResolution()) {
                // Skipped before lookup, so 200x100 never appears among offered DPI values even if
                // a mapping exists for it.
                if (setting == OpenApiMessageSpec.ResolutionSettings._200_100.getValue()) {
                    //skip the non-uniform 200x100 resolution
                    continue;
                }
                // Codes unknown to ResolutionSettings come back null and are dropped.
                OpenApiMessageSpec.ResolutionSettings resolutionSetting = OpenApiMessageSpec.ResolutionSettings.getEnum(setting);
                if (resolutionSetting != null) {
                    // Reverse lookup: the first DPIEnum in the map's iteration order whose setting
                    // matches is added, so one device code yields at most one DPI value.
                    for (Map.Entry<DPIEnum, OpenApiMessageSpec.ResolutionSettings> entry : AppReqScanJobHelper.RESOLUTION_SETTING.entrySet()) {
                        if (resolutionSetting == entry.getValue()) {
                            dpiList.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
            capabilities.put(DPIEnum.getMappingKey(), dpiList);
        }
        if(scanInfo.getColorModeList() != null) {
            ArrayList<ColorModeEnum> colorList = new ArrayList<>(AppReqScanJobHelper.COLOR_SETTING.size());
            // Same reverse lookup as for resolutions: device code to ColorSettingValue to
            // ColorModeEnum, dropping unknown codes.
            for (short setting : scanInfo.getColorModeList().getColorMode()) {
                OpenApiMessageSpec.ColorSettingValue value = OpenApiMessageSpec.ColorSettingValue.getEnum(setting);
                if (value != null) {
                    for (Map.Entry<ColorModeEnum, OpenApiMessageSpec.ColorSettingValue> entry : AppReqScanJobHelper.COLOR_SETTING.entrySet()) {
                        if (value == entry.getValue()) {
                            colorList.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
            capabilities.put(ColorModeEnum.getMappingKey(), colorList);
        }
        if(scanInfo.getFileTypeList() != null) {
            ArrayList<FileTypeEnum> fileTypeList = new ArrayList<>(AppReqScanJobHelper.FILE_TYPE_SETTING.size());
            // Same reverse lookup for file types, through FileTypeSettingValue to FileTypeEnum.
            for(short setting : scanInfo.getFileTypeList().getFileType()) {
                OpenApiMessageSpec.FileTypeSettingValue value = OpenApiMessageSpec.FileTypeSettingValue.getEnum(setting);
                if(value != null) {
                    for(Map.Entry<FileTypeEnum, OpenApiMessageSpec.FileTypeSettingValue> entry : AppReqScanJobHelper.FILE_TYPE_SETTING.entrySet()) {
                        if(value == entry.getValue()) {
                            fileTypeList.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
            capabilities.put(FileTypeEnum.getMappingKey(), fileTypeList);
        }
        // Duplex and orientation are not read from the device; both options of each are always
        // offered.
        capabilities.put(DuplexModeEnum.getMappingKey(), new ArrayList<>(List.of(DuplexModeEnum.DISABLED, DuplexModeEnum.ENABLED)));
        capabilities.put(OrientationEnum.getMappingKey(), new ArrayList<>(List.of(OrientationEnum.PORTRAIT, OrientationEnum.LANDSCAPE)));
        // Paper sizes are every key of the fixed form size mapping, independent of what the device
        // reports.
        ArrayList<PaperSizeEnum> paperSizeList = new ArrayList<>(AppReqScanJobHelper.FIXED_FORM_SIZE_SETTING.size());
        paperSizeList.addAll(AppReqScanJobHelper.FIXED_FORM_SIZE_SETTING.keySet());
        capabilities.put(PaperSizeEnum.getMappingKey(), paperSizeList);
        capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));
    }

    @Override
    public boolean isScanAppToHome() {
        return scanAppToHome;
    }

    @Override
    public void setScanAppToHome(final boolean scanAppToHome) {
        this.scanAppToHome = scanAppToHome;
    }

    @Override
    public Set<String> getSelectedPrintJobs() { return selectedPrintJobs; }

    @Override
    public Set<String> getPrintJobsWithNoAccount() { return printJobsNoAccount; }

    @Override
    public Set<String> getPrintJobsToRelease() { return printJobsToRelease; }

    /**
     * Builds a new set on each call holding the ids found in both the no-account and to-release
     * sets, e.g. {a, b} and {b, c} give {b}.
     */
    @Override
    public Set<String> getPrintJobsToReleaseWithNoAccount() { return printJobsNoAccount.stream().filter(printJobsToRelease::contains).collect(
            Collectors.toSet()); }

    @Override
    public PrintSettingUpdates getPrintJobUpdates() {
        return printJobUpdates;
    }

    @Override
    public void setPrintJobUpdates(PrintSettingUpdates printJobUpdates) {
        this.printJobUpdates = printJobUpdates;
    }

    @Override
    public boolean getCheckboxMemory(final String key, final boolean defaultValue) {
        // The default is used only for keys never stored in this session.
        return checkboxMemory.getOrDefault(key, defaultValue);
    }

    @Override
    public void setCheckboxMemory(final String key, final Boolean value) {
        checkboxMemory.put(key, value);
    }
}
