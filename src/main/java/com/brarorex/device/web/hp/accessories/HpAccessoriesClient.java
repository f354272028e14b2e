package com.brarorex.device.web.hp.accessories;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.www.oxpd.helpers.IAccessoriesProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportType;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.Exceptions;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpAccessoriesClient {
    private static final Logger logger = LoggerFactory.getLogger(HpAccessoriesClient.class);
    static final String ACCESSORIES_SERVICE_NAME = "accessories";

    /**
     * Both timeouts are in seconds and are passed to every callback the device posts to.
     */
    public static final int ACCESSORIES_CONNECTION_TIMEOUT_SEC = 120;
    public static final int ACCESSORIES_RESPONSE_TIMEOUT_SEC = 120;

    public static final int HP_X3D03A_VID = 0x03F0;
    public static final int HP_X3D03A_PID = 0x0045;

    public static final int RFID_805H3AKU_VID = 0xC27;
    public static final int RFID_805H3AKU_PID = 0x3B24;

    // delay to wait between consecutive card reader commands
    private static final int MIN_CARD_READER_COMMAND_DELAY_MS = 250;

    private final IAccessoriesProxy accessoriesProxy;
    private final HpOxpdUtils oxpdUtils;

    public HpAccessoriesClient(HpDeviceAdminDetails adminDetails, OXPdDiscoveryTree discoveryTree, HpOxpdUtils oxpdUtils) {
        this.oxpdUtils = oxpdUtils;
        this.accessoriesProxy = oxpdUtils.createAccessoriesProxy(discoveryTree, adminDetails);
    }

    public void registerCardReaders(String callbackUrl, long deviceId) {
        logger.debug("Registering card readers at {}", callbackUrl);
        Binding[] supportedBindings = accessoriesProxy.GetSupportedCallbackBindings();
        // Both accessory records share this callback and binding. The device is queried once, and
        // that result is used for both registrations.
        final Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);
        WebResourceWithTimeout callback = new WebResourceWithTimeout(callbackUrl, agentBinding,
                null, ACCESSORIES_CONNECTION_TIMEOUT_SEC, ACCESSORIES_RESPONSE_TIMEOUT_SEC);

        OwnedAccessoryRecord x3d03aRecord = createAccessoryRecord(deviceId, HP_X3D03A_VID, HP_X3D03A_PID, callback);
        // Each reader type is registered separately, so a device can use either model.
        HpOxpdUtils.executeOxpdAction("Could not register X3D03A accessory", () -> accessoriesProxy.RegisterOwnedAccessory(x3d03aRecord));

        OwnedAccessoryRecord _805h3akuRecord = createAccessoryRecord(deviceId, RFID_805H3AKU_VID, RFID_805H3AKU_PID, callback);
        HpOxpdUtils.executeOxpdAction("Could not register 805H3AKU accessory", () -> accessoriesProxy.RegisterOwnedAccessory(_805h3akuRecord));
    }

    public void unregisterCardReaders() {
        // orElse evaluates its argument eagerly, so both accessories are always unregistered. If
        // both calls fail, only the X3D03A exception is thrown.
        unregisterAccessory(HP_X3D03A_VID, HP_X3D03A_PID)
			.map(Optional::of)
			.orElse(unregisterAccessory(RFID_805H3AKU_VID, RFID_805H3AKU_PID))
 			.ifPresent(ex -> {throw ex;});
    }

    private Optional<ApplicationException> unregisterAccessory(int vid, int pid) {
        try {
            accessoriesProxy.UnregisterAccessory(vid, pid, null);
        } catch (OXPdFaultException ex) {
            // Only OXPdFaultException is turned into a returned error. Any other exception
            // propagates at once and skips the second unregister.
            return Optional.of(Exceptions.friendlier(ex, "Could not unregister accessory: " + vid + "/" + pid));
        }

        return Optional.empty();
    }

    OwnedAccessoryRecord createAccessoryRecord(long deviceId, int vid, int pid, WebResourceWithTimeout callback) {
        OwnedAccessoryRecord ownedAccessoryRecord = new OwnedAccessoryRecord();
        ownedAccessoryRecord.setVendorId(vid);
        ownedAccessoryRecord.setProductId(pid);
        String serverContextId = new HpServerContextId(ACCESSORIES_SERVICE_NAME, deviceId).value();
        ownedAccessoryRecord.setServerContextId(serverContextId);
        ownedAccessoryRecord.setSerialNumber(null); // no serial number; the record matches by VID+PID only
        ownedAccessoryRecord.setCallback(callback);
        return ownedAccessoryRecord;
    }

    public void hidOpen(String accessoriesContextId) {
        logger.debug("hidOpen: accessoriesContextId: {}", accessoriesContextId);
        HpOxpdUtils.executeOxpdAction("Failed to open HID accessory", () -> {
            accessoriesProxy.HidOpen(accessoriesContextId);
        });
    }

    public void hidClose(String accessoriesContextId) {
        logger.debug("hidClose: accessoriesContextId: {}", accessoriesContextId);
        HpOxpdUtils.executeOxpdAction("Failed to close HID accessory", () -> {
            accessoriesProxy.HidClose(accessoriesContextId);
        });
    }

    /**
     * Start HID reading until it is stopped (hidStopReading). Card events are posted to the callBackUrl.
     *
     * @param accessoriesContextId ID associated with the accessory.
     * @param deviceId ID associated with the device.
     * @param callBackUrl URL to which the device should post card swipe events.
     */
    public void hidStartReading(String accessoriesContextId, long deviceId, String callBackUrl) {
        logger.debug("hidStartReading: accessoriesContextId: {}", accessoriesContextId);
        WebResourceWithTimeout webResourceWithTimeout = createWebResourceWithTimeoutForHid(callBackUrl);
        String serverContextId = new HpServerContextId(ACCESSORIES_SERVICE_NAME, deviceId).value();

        HpOxpdUtils.executeOxpdAction("Failed to start reading HID accessory", () -> {
            accessoriesProxy.HidStartReading(accessoriesContextId, serverContextId, webResourceWithTimeout);
        });
    }

    WebResourceWithTimeout createWebResourceWithTimeoutForHid(String callBackUrl) {
        WebResourceWithTimeout webResourceWithTimeout = new WebResourceWithTimeout();
        webResourceWithTimeout.setUri(callBackUrl);
        webResourceWithTimeout.setConnectionTimeout(ACCESSORIES_CONNECTION_TIMEOUT_SEC);
        webResourceWithTimeout.setResponseTimeout(ACCESSORIES_RESPONSE_TIMEOUT_SEC);
        // Each call asks the device for its supported bindings, which costs one extra round trip
        // per hidStartReading.
        Binding agentBinding = oxpdUtils.getPreferredBinding(accessoriesProxy.GetSupportedCallbackBindings());
        webResourceWithTimeout.setBinding(agentBinding);
        return webResourceWithTimeout;
    }

    public void hidStopReading(String accessoriesContextId) {
        logger.debug("hidStopReading: accessoriesContextId: {}", accessoriesContextId);
        HpOxpdUtils.executeOxpdAction(() -> {
            accessoriesProxy.HidStopReading(accessoriesContextId);
        }, e -> {
            // A failed stop is only logged, so callers can always go on to close the accessory.
            logger.warn("Failed to stop reading due to {} (but it doesn't matter)", e.toString());
        });
    }

    /**
     * Configure the HP X3D03A common card reader to support the card types you declared in the configuration.
     *
     * @param contextId The ID associated with the common card reader.
     * @param authOptions The configured authentication (card reader) options.
     */
    public void configureCommonCardReader(String contextId, AuthenticationOptions authOptions) {
        // configure common card reader; the report is the 'command' to feed into it
        HidReport report = new HidReport();

        // set report type to Feature i.e. command type for device
        report.setReportType(HidReportType.FEATURE);
        String cardTypes = authOptions.getHpCommonCardReaderConfigAsString();
        // At least four comma-separated card types are needed, or getSs1Command throws
        // ArrayIndexOutOfBoundsException. Trailing empty entries are dropped by split, so "A,B,C,"
        // yields only three.
        String[] cardTypeArray = cardTypes.split(",");
        byte[] ss0Command = getSs0Command(cardTypeArray);
        byte[] ss1Command = getSs1Command(cardTypeArray);

        // send config to device
        hidWriteReport(contextId, report, ss0Command);

        // wait before sending the second command
        waitBetweenCardReaderCommands();
        hidWriteReport(contextId, report, ss1Command);
    }

    protected void waitBetweenCardReaderCommands() {
        // An interrupt does not cut the delay short. The thread's interrupt flag is restored once
        // the sleep ends.
        Uninterruptibles.sleepUninterruptibly(MIN_CARD_READER_COMMAND_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    byte[] getSs0Command(String[] cardTypeArray) {
        // The command is terminated with 0x0D only, without a following 0x0A.
        byte[] ss0Command = {0x53, 0x53, 0x30, 0x43, 0x32, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x45, 0x46, 0x30, 0x34, 0x37, 0x44, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x0D};
        // The first card type overwrites bytes 11–14 and the second overwrites bytes 15–18. The
        // 24-byte length and the final byte stay unchanged.
        replaceCharInArray(ss0Command, 11, cardTypeArray[0].getBytes(StandardCharsets.US_ASCII));
        replaceCharInArray(ss0Command, 15, cardTypeArray[1].getBytes(StandardCharsets.US_ASCII));
        return ss0Command;
    }

    byte[] getSs1Command(String[] cardTypeArray) {
        // the third and fourth configured card types are written at offsets 3 and 7
        byte[] ss1Command = {0x53, 0x53, 0x31, 0x46, 0x42, 0x30, 0x32, 0x37, 0x46, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x0D};
        // Bytes 3–6 and 7–10 are replaced. The final byte of this 24-byte array stays unchanged.
        replaceCharInArray(ss1Command, 3, cardTypeArray[2].getBytes(StandardCharsets.US_ASCII));
        replaceCharInArray(ss1Command, 7, cardTypeArray[3].getBytes(StandardCharsets.US_ASCII));
        return ss1Command;
    }

    /**
     * Writes a configuration command to the HP X3D03A common card reader.
     *
     * @param accessoriesContextId The ID associated with the common card reader.
     * @param report Command to be written.
     * @param cmdReport The configuration command for the HP X3D03A card reader.
     */
    void hidWriteReport(String accessoriesContextId, HidReport report, byte[] cmdReport) {
        report.setData(cmdReport);
        HpOxpdUtils.executeOxpdAction("Failed to configure HP X3D03A card reader", () -> {
            accessoriesProxy.HidWriteReport(accessoriesContextId, report);
        });
    }

    /**
     * Exactly four bytes are copied from cardType. Extra bytes are ignored, and fewer than four
     * throw ArrayIndexOutOfBoundsException. start + 3 must lie inside cmdReport.
     */
    void replaceCharInArray(byte[] cmdReport, int start, byte[] cardType) {
        cmdReport[start] = cardType[0];
        cmdReport[start + 1] = cardType[1];
        cmdReport[start + 2] = cardType[2];
        cmdReport[start + 3] = cardType[3];
    }
}
