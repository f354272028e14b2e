package com.brarorex.device.web.hp.accessories;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.www.oxpd.helpers.FaultHelpers;
import com.hp.www.oxpd.helpers.IAccessoriesProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportType;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.Exceptions;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpAccessoriesClient {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAccessoriesClient.class);

    public static final String ACCESSORIES_SERVICE_NAME = "accessories";
    /**
     * Both timeouts are 120 s and are shared by the registration callbacks and the HID reading
     * callback.
     */
    public static final int ACCESSORIES_CONNECTION_TIMEOUT_SEC = 120;
    public static final int ACCESSORIES_RESPONSE_TIMEOUT_SEC = 120;

    public static final List<String> PRECONFIGURED_CARD_READERS = ImmutableList.of(
            "HP Proximity Reader (CZ208A)",
            "HP Proximity Reader (CE931A)",
            "HP Proximity Reader (CE983A)");
    /**
     * Wait at least this long between card reader commands.
     */
    public static final int MIN_CARD_READER_COMMAND_DELAY_MS = 250;

    public static final int HID_RESTART_MAX_ATTEMPT = 5;
    public static final int HID_RESTART_RETRY_MS = 5 * 1_000;
    public static final int HID_QUICK_RESTART_MAX_ATTEMPT = 2;
    public static final int HID_QUICK_RESTART_RETRY_MS = 1 * 1_000;

    protected final IAccessoriesProxy accessoriesProxy;
    protected final HpOxpUtils oxpdUtils;
    protected final HpDeviceAdminDetails adminDetails;

    private int hidRestartRetryInterval = HID_RESTART_RETRY_MS;
    private static final int hidQuickRestartRetryInterval = HID_QUICK_RESTART_RETRY_MS;

    public HpOxpAccessoriesClient(
            HpDeviceAdminDetails adminDetails,
            OXPdDiscoveryTree discoveryTree,
            HpOxpUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        this.oxpdUtils = oxpdUtils;
        this.accessoriesProxy = oxpdUtils.createAccessoriesProxy(discoveryTree, adminDetails);
    }

    /**
     * Register card readers on the device
     *
     * @param deviceId                       Device being configured
     * @param allCardReaders                 Card readers that can be configured on the device
     * @param cardReaderRegistrationOption   Type card reader config (default, override)
     */
    public void registerAllCardReaders(String callbackUrl, long deviceId, Set<HpAccessory> allCardReaders, String cardReaderRegistrationOption) {
        logger.debug("Registering card readers for deviceId: {} with cardReaderRegistrationOption: {} at {}",deviceId, cardReaderRegistrationOption, callbackUrl);
        // getting connected card readers
        if ("DEFAULT".equalsIgnoreCase(cardReaderRegistrationOption)) {
            Set<HpAccessory> connectedCardReaders = getConnectedCardReaders(deviceId);
            // With nothing connected, every owned accessory record on the device is unregistered,
            // not just the readers in allCardReaders.
            if (connectedCardReaders.isEmpty()) {
                unregisterCardReaders(deviceId);
            } else {
                // unregistering card readers which are not connected.
                Stream<HpAccessory> filteredCardReaders = allCardReaders.stream().
                        filter((cardReader) -> !connectedCardReaders.contains(cardReader));
                logger.debug("Unregistering not connected card readers for deviceId: {}", deviceId);
                filteredCardReaders.forEach((filteredCardReader) -> { 
                                    logger.debug("Unregistering HpAccessory: {} for deviceId: {}", filteredCardReader, deviceId);
                                    unregisterAccessory(filteredCardReader.getVendorId(), filteredCardReader.getProductId());
                                }
                );
            }
            // Leave a moment between card reader commands
            waitBetweenCardReaderCommands();
            // Put the card readers back again.
            registerCardReaders(deviceId,allCardReaders,callbackUrl);
            // In case if "override" option was selected, no need to unregister or check anything, just need to register exact reader
        } else if ("OVERRIDE".equalsIgnoreCase(cardReaderRegistrationOption)) {
            registerCardReaders(deviceId,allCardReaders,callbackUrl);
        }
    }

    /**
     * Register card readers on the device
     *
     * @param deviceId                       Device being configured
     * @param cardReaders                    Card readers to register
     * @param callbackUrl                    URL for OXPd to call back on
     */
    public void registerCardReaders(long deviceId, Set<HpAccessory> cardReaders, String callbackUrl) {
        logger.debug("Registering owned accessory record for deviceId: {}", deviceId);
        // Bindings are fetched once, and one callback object is shared by every record registered
        // in this call.
        Binding[] supportedBindings = accessoriesProxy.GetSupportedCallbackBindings();
        Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);
        WebResourceWithTimeout callback = new WebResourceWithTimeout(callbackUrl,
                agentBinding,
                null,
                ACCESSORIES_RESPONSE_TIMEOUT_SEC,
                ACCESSORIES_CONNECTION_TIMEOUT_SEC);

        cardReaders.forEach((accessory) -> {
            logger.debug("Registering accessory {} for deviceId: {}", accessory.toString(), deviceId);
            OwnedAccessoryRecord record = createAccessoryRecord(deviceId, accessory.getVendorId(), accessory.getProductId(),callback);
            HpOxpUtils.executeOxpdAction("Could not register " + findEnumNameOrKey(accessory) + " accessory for deviceId: " + deviceId,
                    () -> accessoriesProxy.RegisterOwnedAccessory(record));
        });
    }

    /**
     * Get the card readers currently connected to the device
     * <p>
     * If the request cannot be completed, an exception will be thrown.
     * @param deviceId                       Device being configured
     */
    public Set<HpAccessory> getConnectedCardReaders(long deviceId) {
        final Accessory[] accessories;

        logger.debug("EnumerateAccessories for deviceId: {}", deviceId);
        try {
            accessories = accessoriesProxy.EnumerateAccessories();
            logger.debug("Found accessories connected to the device {}: {}", deviceId, accessories);
        } catch (OXPdFaultException ex) {
            throw Exceptions.friendlier(ex, "Failed EnumerateAccessories for deviceId: " + deviceId);
        }

        // Every enumerated accessory is returned, not only card readers. Equal entries collapse
        // into one because the result is a Set.
        return Arrays.stream(accessories).map(HpAccessory::from)
                .collect(Collectors.toSet());
    }

    /**
     * finds name for hp accessory enum by vid and pid
     *
     * @param hpAccessory     vid and pid
     */
    public static String findEnumNameOrKey(HpAccessory hpAccessory) {
        // The first constant matching both vendor and product ID wins, in declaration order.
        // Without a match, the accessory's toString is used.
        for(HpAccessoryEnum hpAccessoryEnum : HpAccessoryEnum.values()) {
            if (hpAccessoryEnum.equals(
                    hpAccessory.getVendorId(),
                    hpAccessory.getProductId())) {
                return hpAccessoryEnum.name();
            }
        }
        return hpAccessory.toString();
    }

    /**
     * Unregister any card reader on the device
     *
     * @param deviceId                       Device being set up
     */
    protected void unregisterCardReaders(long deviceId) {
        logger.debug("Unregistering card readers for deviceId: {}", deviceId);
        try {
            final OwnedAccessoryRecord[] ownedAccessoryRecords;
            try {
                ownedAccessoryRecords = getOwnedAccessoryRecords();
            } catch (OXPdFaultException ex) {
                throw Exceptions.friendlier(ex, "Failed to get all owned accessory records");
            }

            // An empty list is only logged. The loop below then does nothing and the method
            // completes normally.
            if (ownedAccessoryRecords.length == 0) {
                logger.debug("Nothing to unregister for card readers for deviceId: {}", deviceId);
            }

            for (OwnedAccessoryRecord record : ownedAccessoryRecords) {
                logger.debug("Unregistering card reader vid: {} pid: {} for deviceId: {}", record.getVendorId(), record.getProductId(), deviceId);
                unregisterAccessory(record.getVendorId(), record.getProductId());
            }
        } catch (Exception e) {
            logger.debug("unregisterCardReaders failed: {}", e.getMessage());
            throw e;
        }
        logger.debug("Unregistering card readers complete for deviceId: {}", deviceId);
    }

    /**
     * Unregister accessory on the device
     *
     * @param vid Vendor ID for the accessory
     * @param pid Product ID for the accessory
     */
    void unregisterAccessory(int vid, int pid) {
        try {
            accessoriesProxy.UnregisterAccessory(vid, pid, null);
        } catch (OXPdFaultException ex) {
            throw Exceptions.friendlier(ex, "Could not unregister accessory: " + vid + "/" + pid);
        }
    }

    /**
     * Creates accessory record prepared to be registered.
     *
     * @param deviceId    Device being set up
     * @param vid         Vendor ID for the accessory
     * @param pid         Product ID for the accessory
     * @param callback    URL for OXPd to call back on
     * @return            Accessory record prepared
     */
    protected OwnedAccessoryRecord createAccessoryRecord(long deviceId, int vid, int pid,WebResourceWithTimeout callback) {
        OwnedAccessoryRecord ownedAccessoryRecord = new OwnedAccessoryRecord();
        ownedAccessoryRecord.setVendorId(vid);
        ownedAccessoryRecord.setProductId(pid);
        // The server context ID is built from the same service name and device ID as in
        // hidStartReading.
        String serverContextId = new HpServerContextId(ACCESSORIES_SERVICE_NAME, deviceId).value();
        ownedAccessoryRecord.setServerContextId(serverContextId);
        ownedAccessoryRecord.setSerialNumber(null);
        ownedAccessoryRecord.setCallback(callback);
        return ownedAccessoryRecord;
    }

    /**
     * Opens the hid connection with the device.
     * <p>
     * If the request cannot be completed, an exception will be thrown.
     *
     * @param accessoriesContextId OXPd context ID for accessories
     * @param deviceId       Device being configured
     */
    public void hidOpen(String accessoriesContextId, long deviceId) {
        logger.debug("hidOpen: accessoriesContextId: {} for deviceId: {}", accessoriesContextId, deviceId);
        HpOxpUtils.executeOxpdAction("Failed to open HID accessory for deviceId: " + deviceId,
                () -> accessoriesProxy.HidOpen(accessoriesContextId));
    }

    /**
     * Closes the hid connection with the device.
     * <p>
     * If the request cannot be completed, an exception will be thrown.
     *
     * @param accessoriesContextId OXPd context ID for accessories
     * @param deviceId       Device being configured
     */
    public void hidClose(String accessoriesContextId, long deviceId) {
        logger.debug("hidClose: accessoriesContextId: {} for deviceId: {}", accessoriesContextId, deviceId);
        HpOxpUtils.executeOxpdAction("Failed to close HID accessory for deviceId: " + deviceId,
                () -> accessoriesProxy.HidClose(accessoriesContextId));
    }

    /**
     * Checks if device is still reading data from a HID
     *
     * @param accessoriesContextId OXPd context ID for accessories
     * @param deviceId       Device being configured
     * @return Whether the device is still reading from the HID
     */
    private boolean hidIsReading(String accessoriesContextId, long deviceId) {
        try {
            return accessoriesProxy.HidGetInfo(accessoriesContextId).isIsReading();
        } catch (OXPdFaultException e) {
            logger.debug("Cannot get HidInfo for device {}", deviceId);
            return false;
        }
    }

    /**
     * Sets up the device to read data from the hid connection.
     *
     * @param vendorId                       The vendor id to register
     * @param productId                      The product id to register
     * @param serial                         The serial number of the device to register
     * @param accessoriesContextId           OXPd context ID for accessories
     * @param deviceId                       Device being configured
     * @param callBackUrl                    Url to send card scans to
     * @param quickRestart                   Used for faster recovery attempt
     * @return true if reading started, false otherwise
     */
    public boolean hidStartReading(int vendorId, int productId, String serial, String accessoriesContextId, long deviceId, String callBackUrl, boolean quickRestart) {
        logger.debug("hidStartReading: accessoriesContextId: {} for deviceId: {}", accessoriesContextId, deviceId);
        WebResourceWithTimeout webResourceWithTimeout = createWebResourceWithTimeoutForHid(callBackUrl);
        String serverContextId = new HpServerContextId(ACCESSORIES_SERVICE_NAME, deviceId).value();
        int attempts = quickRestart ? HID_QUICK_RESTART_MAX_ATTEMPT : HID_RESTART_MAX_ATTEMPT;
        int interval = quickRestart ? hidQuickRestartRetryInterval : hidRestartRetryInterval;
        // Up to 5 attempts, 5 seconds in between at least.
        for(int attempt=0; attempt < attempts; attempt++) {
            try {
                accessoriesProxy.HidStartReading(
                        accessoriesContextId,
                        serverContextId,
                        webResourceWithTimeout);

                logger.debug("Successfully started reading HID accessory for deviceId: {}", deviceId);
                return true; // fast return
            } catch (OXPdFaultException e) {
                logger.debug("hidStartReading OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));

                // Already reading?
                if (FaultHelpers.isIllegalOperationFault(e) && hidIsReading(accessoriesContextId, deviceId)) {
                    logger.debug("Device already reading for deviceId: {}", deviceId);
                    return true;
                } else if (FaultHelpers.isInvalidParameterFault(e)) {
                    // AccessoryContext not reusable, or invalid - request a new one
                    logger.debug("Failed to start reading HID accessory because accessory context ID " +
                            "{} is invalid for device {}",
                            accessoriesContextId,
                            deviceId);
                    try {
                        resendOwnedAccessoryEvent(vendorId, productId, serial);
                    } catch (OXPdFaultException exp) {
                        logger.debug(
                            "Failed to request resend accessory context ID {} for device {} because of this exception {}",
                            accessoriesContextId,
                            deviceId,
                            exp.getMessage());
                    }
                    // This returns true even though reading was not started here. A failed resend
                    // request is only logged.
                    return true;
                } else {
                    logger.debug("Failed to start card reader reading for deviceId: {} accessoryContextId: {}.Will attempt {} times before force re-registration. This is attempt no {}.", deviceId, accessoriesContextId, attempts, attempt, e);
                }
            } catch (Exception e) {
                // Any non-OXPd exception ends the loop at once with no further attempts.
                logger.debug("Unknown Error during hidStartReading for device: {}, reason: {}", deviceId, e.getMessage(), e);
                return false; // fast fail
            }

            // The sleep also follows the last failed attempt. With normal settings that is 5
            // attempts x 5000 ms, about 25 s of waiting. With quickRestart it is 2 x 1000 ms.
            try {
                TimeUnit.MILLISECONDS.sleep(interval);
                logger.debug("Wait for {} milliseconds till next hidStartReading for device: {}", interval, deviceId);
            } catch (InterruptedException ie) {
                logger.error("Interrupted while sleeping to retry for hidStartReading for device: {}", deviceId, ie);
                // The interrupt flag is restored and the loop continues. Every later sleep then
                // throws immediately, so the remaining attempts run without delay.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * create web resource with timeout for Hid request
     */
    WebResourceWithTimeout createWebResourceWithTimeoutForHid(String callBackUrl) {
        WebResourceWithTimeout webResourceWithTimeout = new WebResourceWithTimeout();
        webResourceWithTimeout.setUri(callBackUrl);
        webResourceWithTimeout.setConnectionTimeout(ACCESSORIES_CONNECTION_TIMEOUT_SEC);
        webResourceWithTimeout.setResponseTimeout(ACCESSORIES_RESPONSE_TIMEOUT_SEC);
        // This queries the device for its supported bindings on every call, so each
        // hidStartReading makes this remote call first.
        Binding agentBinding = oxpdUtils.getPreferredBinding(accessoriesProxy.GetSupportedCallbackBindings());
        webResourceWithTimeout.setBinding(agentBinding);
        return webResourceWithTimeout;
    }

    /**
     * Stops any reading configuration on the device
     *
     * @param accessoriesContextId           OXPd context ID for accessories
     */
    public boolean hidStopReading(int vendorId, int productId, String serial, String accessoriesContextId, boolean quickRestart) {
        // The device ID comes from adminDetails, not a parameter, so this method only serves the
        // device this client was built for.
        long deviceId = adminDetails.getDeviceId();
        int attempts = quickRestart ? HID_QUICK_RESTART_MAX_ATTEMPT : HID_RESTART_MAX_ATTEMPT;
        int interval = quickRestart ? hidQuickRestartRetryInterval : hidRestartRetryInterval;
        logger.debug("hidStopReading: accessoriesContextId: {} deviceId: {}", accessoriesContextId, deviceId);
        for(int attempt=0; attempt < attempts; attempt++) {
            try {
                accessoriesProxy.HidStopReading(accessoriesContextId);
                logger.debug("Successfully stopped reading HID accessory for deviceId: {}", deviceId);
                return true; // fast return
            } catch (OXPdFaultException e) {
                logger.debug("hidStopReading OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));

                // Unlike hidStartReading, an illegal-operation fault is taken as already stopped
                // without querying HidGetInfo.
                if (FaultHelpers.isIllegalOperationFault(e)) {
                    logger.debug("Device already stopped reading for deviceId: {}", deviceId);
                    return true;
                } else if (FaultHelpers.isInvalidParameterFault(e)) {
                    // AccessoryContext not reusable, or invalid - request a new one
                    logger.debug("Failed to stop reading HID accessory because accessory context ID " +
                                    "{} is invalid for device {}",
                            accessoriesContextId,
                            deviceId);
                    try {
                        resendOwnedAccessoryEvent(vendorId, productId, serial);
                    } catch (OXPdFaultException exp) {
                        logger.debug(
                                "Failed to request resend accessory context ID {} for device {} because of this exception {}",
                                accessoriesContextId,
                                deviceId,
                                exp.getMessage());
                    }
                    // This returns true although reading was not stopped here. A failed resend
                    // request is only logged.
                    return true;
                } else {
                    logger.debug("Failed to stop card reader reading for deviceId: {} accessoryContextId: {}.Will attempt {} times before force re-registration. This is attempt no {}.", deviceId, accessoriesContextId, attempts, attempt, e);
                }
            } catch (Exception e) {
                logger.debug("Unknown Error during hidStopReading for device: {}, reason: {}", deviceId, e.getMessage(), e);
                return false; // fast fail
            }

            try {
                TimeUnit.MILLISECONDS.sleep(interval);
                logger.debug("Wait for {} milliseconds till next hidStopReading for device: {}", interval, deviceId);
            } catch (InterruptedException ie) {
                logger.error("Interrupted while sleeping to retry for hidStopReading for device: {}", deviceId, ie);
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * configure common card reader in the device
     * @param authOptions  auth options
     */
    public void configureCommonCardReader(String contextId, AuthenticationOptions authOptions) {
        HidReport report = new HidReport();
        report.setReportType(HidReportType.FEATURE);
        String cardTypes = authOptions.getHpCommonCardReaderConfigAsString();
        // The config string must split into at least four comma-separated entries, each with at
        // least four ASCII characters. Otherwise getSs0Command or getSs1Command throws
        // ArrayIndexOutOfBoundsException.
        String[] cardTypeArray = cardTypes.split(",");

        byte[] ss0Command = getSs0Command(cardTypeArray);
        byte[] ss1Command = getSs1Command(cardTypeArray);

        // The same HidReport is reused, and hidWriteReport replaces its data before the second
        // write. SS0 is always written before SS1.
        hidWriteReport(contextId, report, ss0Command);

        // Leave a moment between card reader commands
        waitBetweenCardReaderCommands();

        hidWriteReport(contextId, report, ss1Command);
    }

    @Nonnull
    public Accessory[] getAccessories() {
        Accessory[] accessories;

        try {
            accessories = accessoriesProxy.EnumerateAccessories();
        } catch (OXPdFaultException e) {
            logger.debug("Failed to enumerate accessories in the device", e);
            // A fault yields an empty array rather than an exception, so the result is never null
            // here.
            accessories = new Accessory[0];
        }
        return accessories;
    }

    public OwnedAccessoryRecord[] getOwnedAccessoryRecords() throws OXPdFaultException {
        return accessoriesProxy.GetOwnedAccessoryRecords();
    }

    public void resendOwnedAccessoryEvent(long vid, long pid, String serial) throws OXPdFaultException {
        accessoriesProxy.ResendOwnedAccessoryEvent(vid, pid, serial);
    }

    protected void waitBetweenCardReaderCommands() {
        // Interruption does not shorten the 250 ms pause. The interrupt status is restored once
        // the sleep ends.
        Uninterruptibles.sleepUninterruptibly(MIN_CARD_READER_COMMAND_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public static byte[] getSs0Command(String[] cardTypeArray) {
        // Utilize hid communication to configure the card reader.
        byte[] ss0Command = { 'S', 'S', '0', 'C', '2', '2', '0', '0', '0', '0', '0', 'E', 'F', '0', '4', '7', 'D', '0', '1', '0', '0', '0', '0', '\r' };
        // Entry 0 overwrites bytes 11 to 14 and entry 1 overwrites bytes 15 to 18. The 24-byte
        // length and the final '\r' stay unchanged.
        replaceCharInArray(ss0Command, 11, cardTypeArray[0].getBytes(StandardCharsets.US_ASCII));
        replaceCharInArray(ss0Command, 15, cardTypeArray[1].getBytes(StandardCharsets.US_ASCII));
        return ss0Command;
    }

    public static byte[] getSs1Command(String[] cardTypeArray) {
        byte[] ss1Command = { 'S', 'S', '1', 'F', 'B', '0', '2', '7', 'F', '0', '1', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '\r' };
        // Entry 2 overwrites bytes 3 to 6 and entry 3 overwrites bytes 7 to 10. Only the first
        // four bytes of each entry are used.
        replaceCharInArray(ss1Command, 3, cardTypeArray[2].getBytes(StandardCharsets.US_ASCII));
        replaceCharInArray(ss1Command, 7, cardTypeArray[3].getBytes(StandardCharsets.US_ASCII));
        return ss1Command;
    }

    void hidWriteReport(String accessoriesContextId, HidReport report, byte[] cmdReport) {
        report.setData(cmdReport);
        HpOxpUtils.executeOxpdAction("Failed to configure HP X3D03A card reader for deviceId: " + adminDetails.getDeviceId(),
                () -> accessoriesProxy.HidWriteReport(accessoriesContextId, report));
    }

    /**
     * Replace the 4 characters in commands to configure the specific card type.
     */
    public static void replaceCharInArray(byte[] cmdReport, int start, byte[] cardType) {
        // Exactly four bytes are copied. A shorter cardType, or a start above cmdReport.length -
        // 4, throws ArrayIndexOutOfBoundsException. Characters outside US-ASCII arrive as '?'.
        cmdReport[start] = cardType[0];
        cmdReport[start + 1] = cardType[1];
        cmdReport[start + 2] = cardType[2];
        cmdReport[start + 3] = cardType[3];
    }

    /**
     * This only changes the normal retry interval. The quick-restart interval is a static 1000 ms
     * and cannot be changed.
     */
    protected void setHidRestartRetryInterval(int intervalInMilliseconds) {
        hidRestartRetryInterval = intervalInMilliseconds;
    }
}
