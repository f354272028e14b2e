/*
 * Manages card readers on an HP device through one OXPd accessories proxy, which the constructor
 * builds from the discovery tree and admin details and every later call reuses.
 * registerAllCardReaders is the registration entry point: with DEFAULT it first removes records
 * for readers that are not connected and then registers, and with OVERRIDE it registers directly.
 * Each owned-accessory record carries a shared callback resource and a server context id derived
 * from the device id. hidStartReading and hidStopReading make up to five attempts with a
 * configurable pause and treat some faults as success. configureCommonCardReader writes two
 * feature reports, separated by a fixed uninterruptible delay.
 */
package com.brarorex.device.web.hp.pro.accessories;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.www.oxpdpro.helpers.FaultHelpers;
import com.hp.www.oxpdpro.helpers.IAccessoriesProxy;
import com.hp.www.oxpdpro.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportType;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.accessories.HpAccessory;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesClient;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.Exceptions;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpProAccessoriesClient {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpProAccessoriesClient.class);

    /**
     * Shared by hidStartReading and hidStopReading. With 5, at most five proxy calls and five
     * pauses occur before false is returned, because the pause also follows the last failed
     * attempt.
     */
    private static final int MAX_RETRY_FOR_START_OR_STOP_READING = 5;

    protected final IAccessoriesProxy accessoriesProxy;
    protected final HpOxpProUtils oxpdUtils;
    protected final HpDeviceAdminDetails adminDetails;
    /**
     * Pause between HID start or stop retries. It defaults to the shared constant and is changed
     * only through setHidRestartRetryInterval, which is why it is not final.
     */
    private int hidRestartRetryInterval = HpOxpAccessoriesClient.HID_RESTART_RETRY_MS;

    public HpOxpProAccessoriesClient(
        final HpDeviceAdminDetails adminDetails,
        final OXPdDiscoveryTree discoveryTree,
        final HpOxpProUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        this.oxpdUtils = oxpdUtils;
        // The proxy binds this client to one device's discovery tree and credentials for its whole
        // life.
        this.accessoriesProxy = oxpdUtils.createAccessoriesProxy(discoveryTree, adminDetails);
    }

    /**
     * The option is matched ignoring case. Any value other than DEFAULT or OVERRIDE, null
     * included, does nothing beyond the debug log.
     */
    public void registerAllCardReaders(
        final String callbackUrl,
        final long deviceId,
        Set<HpAccessory> allCardReaders,
        final String cardReaderRegistrationOption) {

        logger.debug("Registering card readers for deviceId: {} with cardReaderRegistrationOption: {} at {}",
            deviceId, cardReaderRegistrationOption, callbackUrl);

        // Reconcile before registering. If nothing is connected, every owned record is removed;
        // otherwise only readers in allCardReaders missing from the connected set are
        // unregistered. Example: allCardReaders {A,B} with connected {B} unregisters A, then
        // registers A and B again. This depends on HpAccessory equality matching what
        // HpAccessory::from produces.
        if ("DEFAULT".equalsIgnoreCase(cardReaderRegistrationOption)) {

            Set<HpAccessory> connectedCardReaders = getConnectedCardReaders(deviceId);

            if (connectedCardReaders.isEmpty()) {
                unregisterCardReaders(deviceId);
            } else {

                // The stream is lazy, so the filter runs inside the forEach below, one element at
                // a time.
                Stream<HpAccessory> filteredCardReaders = allCardReaders.stream()
                    .filter(cardReader -> !connectedCardReaders.contains(cardReader));

                logger.debug("Unregistering not connected card readers for deviceId: {}", deviceId);
                filteredCardReaders.forEach(filteredCardReader -> {
                    logger.debug("Unregistering HpAccessory: {} for deviceId: {}", filteredCardReader, deviceId);
                    unregisterAccessory(filteredCardReader.getVendorId(), filteredCardReader.getProductId());
                });
            }

            // Separates the unregister calls from the registration calls, and is taken even when
            // nothing was unregistered.
            waitBetweenCardReaderCommands();
            registerCardReaders(deviceId, allCardReaders, callbackUrl);
        }

        else if ("OVERRIDE".equalsIgnoreCase(cardReaderRegistrationOption)) {

            // Skips enumeration and cleanup, so registration goes on top of whatever records
            // already exist.
            registerCardReaders(deviceId, allCardReaders, callbackUrl);
        }
    }

    /**
     * The preferred binding is chosen once from what the device supports. Each reader's failure is
     * handed to executeOxpdAction with a message naming that reader.
     */
    public void registerCardReaders(final long deviceId, final Set<HpAccessory> cardReaders, final String callbackUrl) {
        logger.debug("Registering owned accessory record for deviceId: {}", deviceId);
        Binding[] supportedBindings = accessoriesProxy.GetSupportedCallbackBindings();
        Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);
        // One callback instance is placed into every record built in the loop below.
        WebResourceWithTimeout callback = new WebResourceWithTimeout(callbackUrl, agentBinding, null,
                HpOxpAccessoriesClient.ACCESSORIES_RESPONSE_TIMEOUT_SEC, HpOxpAccessoriesClient.ACCESSORIES_CONNECTION_TIMEOUT_SEC);
        cardReaders.forEach(accessory -> {
            logger.debug("Registering accessory {} for deviceId: {}", accessory.toString(), deviceId);
            OwnedAccessoryRecord record = createAccessoryRecord(deviceId, accessory.getVendorId(),
                accessory.getProductId(), callback);
            HpOxpProUtils.executeOxpdAction(
                "Could not register " + HpOxpAccessoriesClient.findEnumNameOrKey(accessory)
                    + " accessory for deviceId: " + deviceId, () -> {
                    accessoriesProxy.RegisterOwnedAccessory(record);
                });
        });
    }

    /**
     * Collecting to a Set collapses accessories that map to equal HpAccessory values. OXPd faults
     * are rethrown as a friendlier exception naming the device, unlike getAccessories, which
     * swallows them.
     */
    public Set<HpAccessory> getConnectedCardReaders(final long deviceId) {
        logger.debug("EnumerateAccessories for deviceId: {}", deviceId);
        try {
            Accessory[] accessories = accessoriesProxy.EnumerateAccessories();
            logger.debug("Found accessories connected to the device {}: {}", deviceId, accessories);

            return Arrays.stream(accessories)
                .map(HpAccessory::from)
                .collect(Collectors.toSet());

        } catch (final OXPdFaultException ex) {
            throw Exceptions.friendlier(ex, "Failed EnumerateAccessories for deviceId: " + deviceId);
        }
    }

    /**
     * Any failure, including one from a single unregister call, is logged and rethrown. Records
     * after the failing one therefore stay registered.
     */
    protected void unregisterCardReaders(final long deviceId) {
        logger.debug("Unregistering card readers for deviceId: {}", deviceId);
        try {
            OwnedAccessoryRecord[] ownedAccessoryRecords;
            // Get all records first before unregistering.
            try {
                ownedAccessoryRecords = getOwnedAccessoryRecords();
            } catch (OXPdFaultException ex) {
                throw Exceptions.friendlier(ex, "Failed to get all owned accessory records");
            }

            // An empty list only adds this log. The loop then does nothing and the completion log
            // still runs.
            if (ownedAccessoryRecords.length == 0) {
                logger.debug("Nothing to unregister for card readers for deviceId: {}", deviceId);
            }

            for (OwnedAccessoryRecord record : ownedAccessoryRecords) {
                logger.debug("Unregistering card reader vid: {} pid: {} for deviceId: {}",
                    record.getVendorId(), record.getProductId(), deviceId);
                unregisterAccessory(record.getVendorId(), record.getProductId());
            }
        } catch (Exception e) {
            // Rethrowing e compiles without a throws clause because, once the inner catch converts
            // the OXPd fault, the try body throws only unchecked exceptions.
            logger.debug("unregisterCardReaders failed: {}", e.getMessage());
            throw e;
        }
        logger.debug("Unregistering card readers complete for deviceId: {}", deviceId);
    }

    /**
     * Passes null as the third argument. A fault becomes a friendlier exception naming the pair,
     * e.g. vid 1234 and pid 5678 give "Could not unregister accessory: 1234/5678".
     */
    void unregisterAccessory(final int vid, final int pid) {
        try {
            accessoriesProxy.UnregisterAccessory(vid, pid, null);
        } catch (final OXPdFaultException ex) {
            throw Exceptions.friendlier(
                ex,
                "Could not unregister accessory: " + vid + "/" + pid);
        }
    }

    /**
     * Uses the same derivation from "accessories" and the device id as hidStartReading, so records
     * and HID reading carry the same server context id for a device. The serial number is left
     * null.
     */
    protected OwnedAccessoryRecord createAccessoryRecord(
        final long deviceId,
        final int vid,
        final int pid,
        final WebResourceWithTimeout callback) {

        OwnedAccessoryRecord ownedAccessoryRecord = new OwnedAccessoryRecord();
        ownedAccessoryRecord.setVendorId(vid);
        ownedAccessoryRecord.setProductId(pid);

        String serverContextId = new HpServerContextId("accessories", deviceId).value();
        ownedAccessoryRecord.setServerContextId(serverContextId);
        ownedAccessoryRecord.setSerialNumber(null);
        ownedAccessoryRecord.setCallback(callback);
        return ownedAccessoryRecord;
    }

    public void hidOpen(final String accessoriesContextId, long deviceId) {
        logger.debug("hidOpen: accessoriesContextId: {} for deviceId: {}", accessoriesContextId, deviceId);
        HpOxpProUtils.executeOxpdAction(
            "Failed to open HID accessory for deviceId: " + deviceId,
            () -> accessoriesProxy.HidOpen(accessoriesContextId));
    }

    /**
     * Any OXPd fault from HidGetInfo counts as not reading. hidStartReading then keeps retrying
     * instead of reporting success.
     */
    private boolean hidIsReading(final String accessoriesContextId, final long deviceId) {
        try {
            return accessoriesProxy.HidGetInfo(accessoriesContextId).isIsReading();
        } catch (OXPdFaultException e) {
            logger.debug("Cannot get HidInfo for device {}", deviceId);
            return false;
        }
    }

    /**
     * Returns true on success, on an illegal-operation fault while the device reports reading, or
     * on an invalid-parameter fault. Returns false at once on any other exception, or after five
     * failed attempts. Building the callback queries bindings outside the try, so a failure there
     * propagates instead of becoming false.
     */
    public boolean hidStartReading(final String accessoriesContextId, final long deviceId, final String callBackUrl) {
        logger.debug("hidStartReading: accessoriesContextId: {} for deviceId: {}", accessoriesContextId, deviceId);
        WebResourceWithTimeout webResourceWithTimeout = createWebResourceWithTimeoutForHid(callBackUrl);
        // Computed once before the loop, so every attempt sends the same context id and callback.
        String serverContextId = new HpServerContextId("accessories", deviceId).value();
        for (int attempt = 0; attempt < MAX_RETRY_FOR_START_OR_STOP_READING; attempt ++) {
            try {
                accessoriesProxy.HidStartReading(accessoriesContextId, serverContextId, webResourceWithTimeout);
                logger.debug("Successfully started reading HID accessory for deviceId: {}", deviceId);
                // Exit the loop if this is a success
                return true;
            } catch (OXPdFaultException e) {
                logger.debug("hidStartReading OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));
                // An illegal-operation fault counts as success only when HidGetInfo confirms
                // reading is on. Otherwise the attempt is treated as failed.
                if (FaultHelpers.isIllegalOperationFault(e) && hidIsReading(accessoriesContextId, deviceId)) {
                    // Already reading. No need to continue.
                    logger.debug("Device already reading for deviceId: {}", deviceId);
                    return true;
                }
                // An invalid context id ends the loop with true rather than being retried.
                if (FaultHelpers.isInvalidParameterFault(e)) {
                    logger.debug("Failed to start reading HID accessory because accessory context ID {} is invalid " +
                        "for device {}", accessoriesContextId, deviceId);
                    return true;
                }
                // attempt is zero-based in this message. The trailing e is logged as the stack
                // trace, since SLF4J treats a final Throwable beyond the four placeholders as the
                // exception.
                logger.debug("Failed to start card reader reading for deviceId: {} accessoryContextId: {}." +
                        "Will attempt {} times before force re-registration. This is attempt no {}.", deviceId,
                    accessoriesContextId, MAX_RETRY_FOR_START_OR_STOP_READING, attempt, e);


                // On interrupt the flag is restored and the loop continues. Later sleeps then
                // throw at once, so the remaining attempts run back to back. The wait log is
                // reached only after a full sleep.
                try {
                    // Take a while before the next hidStart.
                    TimeUnit.MILLISECONDS.sleep(hidRestartRetryInterval);
                    logger.debug("Wait for {} milliseconds till next hidStartReading for " +
                        "device: {}", hidRestartRetryInterval, deviceId);
                } catch (InterruptedException ie) {
                    logger.error("Interrupted while sleeping to retry for hidStartReading for device: {}", deviceId,
                        ie);
                    Thread.currentThread().interrupt();
                }
            }
            catch (Exception e) {
                // Any non-OXPd exception, such as a runtime exception from the proxy, stops
                // retrying.
                logger.debug("Unknown Error during hidStartReading for device: {}, reason: {}", deviceId,
                    e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Fills the resource through setters, where registerCardReaders uses the constructor. Each
     * call asks the device for its supported bindings again.
     */
    WebResourceWithTimeout createWebResourceWithTimeoutForHid(final String callBackUrl) {
        WebResourceWithTimeout webResourceWithTimeout = new WebResourceWithTimeout();
        webResourceWithTimeout.setUri(callBackUrl);
        webResourceWithTimeout.setConnectionTimeout(HpOxpAccessoriesClient.ACCESSORIES_CONNECTION_TIMEOUT_SEC);
        webResourceWithTimeout.setResponseTimeout(HpOxpAccessoriesClient.ACCESSORIES_RESPONSE_TIMEOUT_SEC);
        Binding agentBinding = oxpdUtils.getPreferredBinding(accessoriesProxy.GetSupportedCallbackBindings());
        webResourceWithTimeout.setBinding(agentBinding);
        return webResourceWithTimeout;
    }

    public boolean hidStopReading(final String accessoriesContextId) {
        // The device id comes from adminDetails because no id is passed in.
        long deviceId = adminDetails.getDeviceId();
        logger.debug("hidStopReading: accessoriesContextId: {} deviceId: {}", accessoriesContextId, deviceId);

        for (int attempt = 0; attempt < MAX_RETRY_FOR_START_OR_STOP_READING; attempt ++) {
            try {
                accessoriesProxy.HidStopReading(accessoriesContextId);
                logger.debug("Successfully stopped reading HID accessory for deviceId: {}", deviceId);
                // No need to keep retrying if this is a success
                return true;
            } catch (OXPdFaultException e) {
                logger.debug("hidStopReading OXPd exception fault reason: {}", FaultHelpers.getFaultReason(e));
                // Unlike start, an illegal-operation fault alone is taken as already stopped, with
                // no info query.
                if (FaultHelpers.isIllegalOperationFault(e)) {
                    logger.debug("Device already stopped reading for deviceId: {}", deviceId);
                    return true;
                }
                if (FaultHelpers.isInvalidParameterFault(e)) {
                    logger.debug("Failed to stop reading HID accessory because accessory context ID {} is invalid " +
                        "for device {}", accessoriesContextId, deviceId);
                    return true;
                }
                logger.debug("Failed to stop card reader reading for deviceId: {} accessoryContextId: {}." +
                        "Will attempt {} times before force re-registration. This is attempt no {}.", deviceId,
                    accessoriesContextId, MAX_RETRY_FOR_START_OR_STOP_READING, attempt, e);
                try {
                    // Take a while before the next hidStop.
                    TimeUnit.MILLISECONDS.sleep(hidRestartRetryInterval);
                    logger.debug("Wait for {} milliseconds till next hidStartReading for " +
                        "device: {}", hidRestartRetryInterval, deviceId);
                } catch (InterruptedException ie) {
                    logger.error("Interrupted while sleeping to retry for hidStopReading for device: {}", deviceId, ie);
                    Thread.currentThread().interrupt();
                }
            }
            catch (Exception e) {
                logger.debug("Unknown Error during hidStopReading for device: {}, reason: {}", deviceId,
                    e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Configures the common card reader by writing the SS0 and SS1 feature reports.
     */
    public void configureCommonCardReader(final String contextId, final AuthenticationOptions authOptions) {
        // One HidReport object serves both writes. hidWriteReport overwrites its data before each
        // write, so the second write sends the SS1 bytes.
        HidReport report = new HidReport();
        report.setReportType(HidReportType.FEATURE);
        String cardTypes = authOptions.getHpCommonCardReaderConfigAsString();
        // Split on commas without trimming. The same array feeds both command builders.
        String[] cardTypeArray = cardTypes.split(",");
        byte[] ss0Command = HpOxpAccessoriesClient.getSs0Command(cardTypeArray);
        byte[] ss1Command = HpOxpAccessoriesClient.getSs1Command(cardTypeArray);
        //Step 1: Write the report
        hidWriteReport(contextId, report, ss0Command);
        // Keeps the two feature-report writes apart by the fixed command delay.
        waitBetweenCardReaderCommands();
        //Step 2: Write the report
        hidWriteReport(contextId, report, ss1Command);
    }

    public @Nonnull Accessory[] getAccessories() {
        try {
            // Faults yield an empty array rather than null, so callers can iterate without checks.
            return accessoriesProxy.EnumerateAccessories();
        } catch (OXPdFaultException e) {
            //Enumerating Error should not interfere with the flow.
            logger.debug("Failed to enumerate accessories in the device", e);
            return new Accessory[0];
        }
    }

    public OwnedAccessoryRecord[] getOwnedAccessoryRecords() throws OXPdFaultException {
        // Faults propagate as the checked OXPdFaultException; unregisterCardReaders converts them.
        return accessoriesProxy.GetOwnedAccessoryRecords();
    }

    /**
     * Wait 250ms between card reader commands.
     */
    protected void waitBetweenCardReaderCommands() {
        // Guava's sleepUninterruptibly keeps sleeping through interrupts and re-asserts the
        // interrupt flag afterwards, so the full delay is always taken.
        Uninterruptibles.sleepUninterruptibly(HpOxpAccessoriesClient.MIN_CARD_READER_COMMAND_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    void hidWriteReport(final String accessoriesContextId, final HidReport report, final byte[] cmdReport) {
        // Mutates the caller's report in place. The error message reads the device id from
        // adminDetails.
        report.setData(cmdReport);
        HpOxpProUtils.executeOxpdAction(
            "Failed to configure HP X3D03A card reader for deviceId: " + adminDetails.getDeviceId(),
            () -> accessoriesProxy.HidWriteReport(accessoriesContextId, report));
    }

    /**
     * Set HID restart retry interval.
     * @param intervalInMilliseconds value in milliseconds to set
     */
    protected void setHidRestartRetryInterval(int intervalInMilliseconds) {
        // Read at each retry sleep, so a new value applies from the next pause of hidStartReading
        // or hidStopReading.
        this.hidRestartRetryInterval = intervalInMilliseconds;
    }

}
