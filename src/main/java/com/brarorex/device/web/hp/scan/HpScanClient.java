/*
 * Wraps a device scan proxy to read the scanner's capabilities and to start and cancel scan jobs.
 * getDeviceCapabilities turns the device's basic options profile into lists of server-side setting
 * enums, keyed by each enum's mapping key. createScanJob checks the scanner status and builds a
 * ticket through createScanTicket and createBasicOptions. It then has the device validate the
 * ticket, starts the job and posts a ScanJobCreatedEvent so HpScanEventService can track it. The
 * transmission mode is looked up once and cached in this instance, and the profile,
 * default-options and ticket calls all use that cached mode.
 */
package com.brarorex.device.web.hp.scan;

import biz.papercut.pcng.util.Messages;

import com.google.common.collect.ImmutableList;
import com.hp.www.oxpd.helpers.IScanProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.ThreeStateBoolean;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeoutAndRetry;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptions2;
import com.hp.www.schemas.imaging.OXPd.service.scan.BasicOptionsProfile2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ColorMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.DestinationTypesByTransmissionMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileOptions;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileType;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileTypes;
import com.hp.www.schemas.imaging.OXPd.service.scan.FileTypesByColorMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.JobAssemblyMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaOrientation;
import com.hp.www.schemas.imaging.OXPd.service.scan.MediaSize2;
import com.hp.www.schemas.imaging.OXPd.service.scan.PlexMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.ProgressDialogMode;
import com.hp.www.schemas.imaging.OXPd.service.scan.Resolution;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicket2;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanTicketValidation;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScannerStatus;
import com.hp.www.schemas.imaging.OXPd.service.scan.TransmissionMode;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.device.web.scan.ScanJobCreatedEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.Exceptions;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpScanClient {

    private static final Logger logger = LoggerFactory.getLogger(HpScanClient.class);

    private static final String INVALID_SETTINGS_MESSAGE_KEY = "device.web.validation.scan-ticket.settings";
    private static final String SCANNER_BUSY_MESSAGE_KEY = "device.web.validation.scan-ticket.device-busy-error";
    private static final String SCANNER_OFFLINE_MESSAGE_KEY = "hp-oxpd.scan.offline";
    private static final String SCAN_SERVICE_NAME = "papercut-scan";

    /**
     * Null until the first getSelectedTransmissionMode call, then reused for the life of this
     * client, so every ticket it builds carries the same mode.
     */
    private TransmissionMode selectedTransmissionMode;

    private final IScanProxy scanProxy;
    private final EventBus eventBus;

    public HpScanClient(final HpDeviceAdminDetails adminDetails, final EventBus eventBus,
            final OXPdDiscoveryTree discoveryTree, final HpOxpUtils oxpdUtils) {

        // The proxy is created once per client from the discovery tree and admin details, and
        // every device call in this class goes through it.
        this.scanProxy = oxpdUtils.createScanProxy(discoveryTree, adminDetails);
        this.eventBus = eventBus;
    }

    /**
     * Each list holds only the server-side values the mapping classes match from the device's
     * profile for the cached transmission mode, wrapped in immutable copies. Single-file output is
     * not read from the device and is reported as TRUE only. A device fault is logged and rethrown
     * through Exceptions.friendlier, so callers get an unchecked exception rather than
     * OXPdFaultException.
     */
    public Map<String, List<org.apache.commons.lang.enums.Enum>> getDeviceCapabilities() {

        try {
            BasicOptionsProfile2 basicOptionsProfile = this.scanProxy
                    .GetBasicOptionsProfile2(getSelectedTransmissionMode());
            List<DuplexModeEnum> plexModes = HpOxpPlexMapping
                    .getMatchingPaperCutSettings(basicOptionsProfile.getPlexModes().getPlexMode());
            List<OrientationEnum> orientations = HpOxpOrientationMapping
                    .getMatchingPaperCutSettings(basicOptionsProfile.getMediaOrientations().getMediaOrientation());
            List<DPIEnum> resolutions = HpOxpResolutionMapping
                    .getMatchingPaperCutSettings(basicOptionsProfile.getResolutions().getResolution());
            List<PaperSizeEnum> imageSizes = HpOxpImageSizeMapping
                    .getMatchingPaperCutSettings(basicOptionsProfile.getMediaSizes().getMediaSize2());
            // Color modes come from the file-types-by-color-mode table, not from a separate list
            // in the profile.
            List<ColorModeEnum> colorModes = HpOxpColourModeMapping
                    .getMatchingPaperCutSettings(getAvailableColorModes(basicOptionsProfile));
            List<FileTypeEnum> fileTypes = HpOxpFileTypeMapping
                    .getMatchingPaperCutSettings(getAvailableFileTypes(basicOptionsProfile));

            Map<String, List<org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
            capabilities.put(DuplexModeEnum.getMappingKey(), ImmutableList.copyOf(plexModes));
            capabilities.put(OrientationEnum.getMappingKey(), ImmutableList.copyOf(orientations));
            capabilities.put(DPIEnum.getMappingKey(), ImmutableList.copyOf(resolutions));
            capabilities.put(PaperSizeEnum.getMappingKey(), ImmutableList.copyOf(imageSizes));
            capabilities.put(ColorModeEnum.getMappingKey(), ImmutableList.copyOf(colorModes));
            capabilities.put(FileTypeEnum.getMappingKey(), ImmutableList.copyOf(fileTypes));
            capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));

            logger.debug("Device capabilities:{}", capabilities);

            return capabilities;
        } catch (OXPdFaultException ex) {
            logger.error("Error while reading device capabilities");
            throw Exceptions.friendlier(ex, "Error while reading device capabilities");
        }
    }

    /**
     * Passes straight through to the device, and faults reach the caller unchanged.
     */
    void cancelScanJob(final String uiContextId, final String scanJobId) throws OXPdFaultException {
        scanProxy.CancelScanJob(uiContextId, scanJobId);
    }

    /**
     * Status is checked before any ticket is built, and each refusal carries a localized message.
     * Validation failures arrive as UnsupportedScanSettingsException and become
     * ScanJobStartFailedException with the text for that exception's message key. Device faults
     * also become ScanJobStartFailedException, so callers handle only that type.
     */
    HpScanJob createScanJob(final ScanSettings scanSettings, final long deviceId, final String username,
            final String serverJobId, final String destinationUri, final String callbackUri,
            final String uiContextId) throws ScanJobStartFailedException {

        logger.debug("Starting scan job {} with uiContextId {} on device {}", serverJobId, uiContextId, deviceId);

        try {
            ScannerStatus scannerStatus = scanProxy.GetScannerStatus();
            logger.debug("Scanner status: {}", scannerStatus);

            // Busy is tested before online, so a scanner that is both busy and offline is reported
            // as busy.
            if (scannerStatus.isIsBusy()) {
                logger.debug("Canceled the scan job {} because scanner is busy on device {}", serverJobId, deviceId);
                throw new ScanJobStartFailedException(
                        Messages.getString(MessagesPackage.class, SCANNER_BUSY_MESSAGE_KEY));
            } else if (!scannerStatus.isIsOnline()) {
                logger.debug("Cancel the scan job {} because scanner is offline on device {}", serverJobId, deviceId);
                throw new ScanJobStartFailedException(
                        Messages.getString(HpMessagesPackage.class, SCANNER_OFFLINE_MESSAGE_KEY));
            }

            ScanTicket2 scanTicket = createScanTicket(deviceId, serverJobId, scanSettings, destinationUri,
                    callbackUri);
            // Validation runs before StartScanJob2, so a ticket the device rejects is never
            // started as a job.
            validateScanTicket(scanTicket, serverJobId);
            // The server context id is built from the fixed service name and the device id.
            String serverContextId = new HpServerContextId(SCAN_SERVICE_NAME, deviceId).value();
            String jobId = scanProxy.StartScanJob2(uiContextId, serverContextId, scanTicket);

            logger.debug("Started scan job {} with id {} on device {}", serverJobId, jobId, deviceId);

            // This uses the status read before the job started. Only an explicit TRUE selects the
            // feeder, so FALSE or any other three-state value falls back to the platen.
            boolean isPaperInFeeder = ThreeStateBoolean.TRUE == scannerStatus.getIsPaperInAdf();
            ScanInputSource source = isPaperInFeeder ? ScanInputSource.FEEDER : ScanInputSource.PLATEN;

            HpScanJob job = new HpScanJob(deviceId, jobId, username, serverJobId, source, scanSettings.getFileType());
            // Posting this event makes HpScanEventService cache the job under its device job id.
            // Later device callbacks look the job up there, and a callback whose job isn't cached
            // posts nothing.
            eventBus.post(new ScanJobCreatedEvent(job));
            return job;
        } catch (final UnsupportedScanSettingsException un) {
            logger.error("Unsupported scan settings {}:{} on device {}", serverJobId, un.getMessage(), deviceId);
            throw new ScanJobStartFailedException(Messages.getString(MessagesPackage.class, un.getMessageKey()));
        } catch (OXPdFaultException e) {
            logger.error("Failed to start scan job {}:{} on device {}", serverJobId, e, deviceId);
            throw new ScanJobStartFailedException((Exception) null);
        }
    }

    /**
     * Builds the basic options first, then asks the device for default file options matching the
     * chosen file type and color mode, and combines both with the destination and callback
     * resources. Example: a scanId of 42 names the file scanfile_42.
     */
    ScanTicket2 createScanTicket(final long deviceId, final String scanId, final ScanSettings scanSettings,
            final String destinationUri, final String callbackUri)
            throws OXPdFaultException, UnsupportedScanSettingsException {

        TransmissionMode transmissionMode = getSelectedTransmissionMode();
        logger.debug("Transmission mode selected for the job {} on device {}:{}", scanId, deviceId, transmissionMode);

        BasicOptions2 basicOptions = createBasicOptions(deviceId, scanSettings, transmissionMode);
        logger.debug("Scan options for the job {} on device {}:{}", scanId, deviceId, basicOptions);
        FileOptions fileOptions = createFileOptions(basicOptions.getFileType(), basicOptions.getColorMode());
        logger.debug("File options for the job {}:{}", scanId, fileOptions);

        // The two resources share the lower request limit of 2. They differ in URI, in binding
        // (plain for the destination, SOAP 1.2 for the callback), in the fifth argument (120
        // against 5) and in the last request limit (10 against 4).
        final int contentAccessRequestLimit = 10;
        final int defaultContentAccessRequestLimit = 2;

        WebResourceWithTimeoutAndRetry destination = new WebResourceWithTimeoutAndRetry(destinationUri, Binding.PLAIN,
                null, 60, 120, defaultContentAccessRequestLimit, contentAccessRequestLimit);

        final int callbackRequestLimit = 4;
        WebResourceWithTimeoutAndRetry callback = new WebResourceWithTimeoutAndRetry(callbackUri, Binding.SOAP_12,
                null, 60, 5, defaultContentAccessRequestLimit, callbackRequestLimit);

        // getSelectedTransmissionMode returns the value cached by the call at the top of this
        // method, so the ticket's mode matches the one its options were built for.
        ScanTicket2 scanTicket = new ScanTicket2(basicOptions, callback, destination, fileOptions, null,
                "scanfile_" + scanId, getSelectedTransmissionMode());
        return scanTicket;
    }

    private FileOptions createFileOptions(final FileType fileType, final ColorMode colorMode)
            throws OXPdFaultException {
        return this.scanProxy.GetDefaultFileOptions(fileType, colorMode);
    }

    /**
     * Starts from the device's default options for the mode. It then overwrites file type, color
     * mode, resolution, plex mode, orientation and media size with values mapped from the scan
     * settings, and keeps the other defaults. Orientation is mapped first because media size
     * matching takes it, along with the device's listed media sizes.
     */
    private BasicOptions2 createBasicOptions(final long deviceId, final ScanSettings scanSettings,
            final TransmissionMode transmissionMode) throws OXPdFaultException, UnsupportedScanSettingsException {

        BasicOptionsProfile2 basicOptionsProfile = this.scanProxy.GetBasicOptionsProfile2(transmissionMode);
        BasicOptions2 basicOptions = this.scanProxy.GetDefaultBasicOptions2(transmissionMode);
        logger.debug("Default basic options of the device {}: {}", deviceId, basicOptions);
        logger.debug("Available basic options of the device {}: {}", deviceId, basicOptionsProfile);

        MediaOrientation mediaOrientation = HpOxpOrientationMapping
                .getMatchingDeviceSetting(scanSettings.getOrientation());
        ColorMode colorMode = HpOxpColourModeMapping.getMatchingDeviceSetting(scanSettings.getColorMode());
        MediaSize2 mediaSize = HpOxpImageSizeMapping.getMatchingDeviceSetting(scanSettings.getPaperSize(),
                basicOptionsProfile.getMediaSizes().getMediaSize2(), mediaOrientation);
        List<FileTypesByColorMode> availableFileTypesByColorModes = basicOptionsProfile.getFileTypesByColorModes()
                .getFileTypesByColorMode();
        // Only the file types the profile lists for the chosen color mode are passed to the
        // mapping, together with the device's default file type and the requested color mode.
        // Example: if types A and B are listed for one mode and only A for another, a request in
        // the second mode passes just A.
        List<FileType> supportedFileTypesWithColorMode = availableFileTypesByColorModes.stream()
                .filter(fileTypesByColorMode -> fileTypesByColorMode.getColorMode() == colorMode)
                .map(FileTypesByColorMode::getFileTypes).map(FileTypes::getFileType).flatMap(Collection::stream)
                .distinct().collect(Collectors.toList());
        FileType fileType = HpOxpFileTypeMapping.getMatchingDeviceSetting(scanSettings.getFileType(),
                basicOptions.getFileType(), supportedFileTypesWithColorMode,
                scanSettings.getColorMode());
        Resolution resolution = HpOxpResolutionMapping.getMatchingDeviceSetting(scanSettings.getDpi());
        PlexMode plexMode = HpOxpPlexMapping.getMatchingDeviceSetting(scanSettings.getDuplexMode());

        basicOptions.setFileType(fileType);
        basicOptions.setColorMode(colorMode);
        basicOptions.setResolution(resolution);
        basicOptions.setPlexMode(plexMode);
        basicOptions.setMediaOrientation(mediaOrientation);
        basicOptions.setMediaSize(mediaSize);

        // Job assembly and the progress dialog are switched off only when the profile lists OFF.
        // Otherwise the device defaults for them stay in place.
        if (basicOptionsProfile.getJobAssemblyModes().getJobAssemblyMode().contains(JobAssemblyMode.OFF)) {
            basicOptions.setJobAssemblyMode(JobAssemblyMode.OFF);
        }
        if (basicOptionsProfile.getProgressDialogModes().getProgressDialogMode().contains(ProgressDialogMode.OFF)) {
            basicOptions.setProgressDialogMode(ProgressDialogMode.OFF);
        }

        return basicOptions;
    }

    /**
     * The device decides validity. Any invalid result becomes UnsupportedScanSettingsException
     * with the generic invalid-settings key, and the whole validation object goes into the
     * exception text for the logs.
     */
    void validateScanTicket(final ScanTicket2 scanTicket, final String scanId)
            throws OXPdFaultException, UnsupportedScanSettingsException {

        ScanTicketValidation validation = this.scanProxy.ValidateScanTicket2(scanTicket);
        logger.debug("Scan ticket validation for the job {}: {}", scanId, validation);
        if (!validation.isIsScanTicketValid()) {
            throw new UnsupportedScanSettingsException("Scan setting validation failed. " + validation,
                INVALID_SETTINGS_MESSAGE_KEY);
        }
    }

    /**
     * Returns the union of file types across every color mode in the profile, with duplicates
     * removed and first-seen order kept. It feeds the capability list only; ticket building
     * filters by color mode instead.
     */
    private List<FileType> getAvailableFileTypes(final BasicOptionsProfile2 basicOptionsProfile) {
        return basicOptionsProfile
                .getFileTypesByColorModes()
                .getFileTypesByColorMode()
                .stream()
                .map(FileTypesByColorMode::getFileTypes)
                .map(FileTypes::getFileType)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns the distinct color modes in the order they appear in the file-type table. A mode
     * with no entry in that table is not reported.
     */
    private List<ColorMode> getAvailableColorModes(final BasicOptionsProfile2 basicOptionsProfile) {
        return basicOptionsProfile
                .getFileTypesByColorModes()
                .getFileTypesByColorMode()
                .stream()
                .map(FileTypesByColorMode::getColorMode)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Reads the transmission mode profile from the device only on the first call; later calls
     * return the cached value without contacting the device. IMAGE is chosen whenever JOB is
     * absent, including when the device lists no modes.
     */
    TransmissionMode getSelectedTransmissionMode() throws OXPdFaultException {
        if (this.selectedTransmissionMode == null) {
            List<TransmissionMode> availableModes =
                    scanProxy.GetTransmissionModeProfile()
                        .getDestinationTypesByTransmissionModes()
                        .getDestinationTypesByTransmissionMode()
                        .stream()
                        .map(DestinationTypesByTransmissionMode::getTransmissionMode)
                        .distinct()
                        .toList();

            // Prefer the JOB transmission mode when the device offers it, otherwise fall back to IMAGE.
            if (availableModes.contains(TransmissionMode.JOB)) {
                this.selectedTransmissionMode = TransmissionMode.JOB;
            } else {
                this.selectedTransmissionMode = TransmissionMode.IMAGE;
            }
        }
        return this.selectedTransmissionMode;
    }

}
