package com.brarorex.device.web.hp.accessories;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReport;
import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventCode;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class HpOxpAccessoriesEventService {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAccessoriesEventService.class);

    public static final String CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY = "hp-oxpd.card-swipe-unsuccessful";

    public static final char[] HID_KEYS = {};

    public static final char[] HID_SHIFT_KEYS = {};

    // Some common keyboard keys used from a TWN reader:
    public static final byte USB_HID_KBD_RETURN = 40;
    public static final byte ASCII_CARRIAGE_RETURN = 13;

    public static final int ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS = 1825;
    public static final int ACCESSORIES_OPEN_ATTEMPT = 5;

    public static final int TWN_CARD_INCOMPLETE = 0;
    public static final int TWN_CARD_COMPLETE = 1;
    public static final int TWN_CARD_COMPLETE_PENDING = 2;

    public static class CardNumberReading {
        private static final int MAX_CARD_LENGTH = 80;

        public final StringBuffer cardData = new StringBuffer(MAX_CARD_LENGTH);
        public long lastOrdinal;
        public int cardCompleteStatus;
        public boolean zeroAfterDigit;

        public CardNumberReading(final long ordinal) {
            this.lastOrdinal = ordinal;
            cardCompleteStatus = TWN_CARD_INCOMPLETE;
            zeroAfterDigit = false;
        }

        public void clearCardRead() {
            cardData.setLength(0);
            cardCompleteStatus = TWN_CARD_INCOMPLETE;
            zeroAfterDigit = false;
        }
    }

    /**
     * Stores a KEY (vendorId,productId,serialNumber) -> contextId per Device
     *
     * Entries expire after ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS days (5 years).
     */
    private final Cache<Long, Map<String, String>> accessoriesContextIdPerDevice =
            Caches.createCache(ACCESSORIES_CONTEXT_ID_CACHE_TTL_DAYS, TimeUnit.DAYS, false);

    /**
     * Stores card number reading progress per device ID.
     * Resets on card complete.
     */
    protected final Cache<Long, Map<String, CardNumberReading>> cardReading = Caches.createCache();

    private final HpAuthenticationState authState;
    protected final ExtDeviceAPI extDeviceAPI;
    private final EventBus eventBus;

    @Autowired
    public HpOxpAccessoriesEventService(
            final HpAuthenticationState authState,
            final ExtDeviceAPI extDeviceAPI,
            final EventBus eventBus) {
        this.authState = authState;
        this.extDeviceAPI = extDeviceAPI;
        this.eventBus = eventBus;

        logger.debug("HP OXP IAccessoriesServiceCallback endpoint initialized");
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * @param vendorId     Vendor Id for Accessory.
     * @param productId    Id of Accessory to uniquely identify it.
     * @param serialNumber Serial Number for Accessory.
     * @return unique String identifier for Accessory in the system.
     */
    protected String createAccessoryKey(final int vendorId, final int productId, @Nullable final String serialNumber) {
        return vendorId + "\n" + productId + "\n" + serialNumber;
    }

    protected void addAccessoriesContextId(final long deviceId, final int vendorId, final int productId, @Nullable final String serialNumber, final String contextId) {
        if (contextId != null) {
            logger.debug("Registering accessory with contextId {}", contextId);
            Map<String, String> contextIds = accessoriesContextIdPerDevice.getIfPresent(deviceId);
            if (null == contextIds) {
                contextIds = new ConcurrentHashMap<>();
                accessoriesContextIdPerDevice.put(deviceId, contextIds);
            }

            String key = createAccessoryKey(vendorId, productId, serialNumber);
            logger.debug("Accessory Key {}", key);
            contextIds.put(key, contextId);
        }
    }

    protected void removeAccessoriesContextId(final long deviceId, final int vendorId, final int productId, @Nullable final String serialNumber, final String contextId) {
        if (contextId != null) {
            String currentContextID = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
            if (contextId.equals(currentContextID)) {
                logger.debug("Unregistering accessory with contextId {}", contextId);
                String key = createAccessoryKey(vendorId, productId, serialNumber);
                Optional.ofNullable(accessoriesContextIdPerDevice.getIfPresent(deviceId))
                        .map((Map<String, String> map) -> map.remove(key));
            } else {
                logger.debug("Will not unregister accessory with contextId {} because it is different from current {}", contextId, currentContextID);
            }
        }
    }

    String getAccessoriesContextIds(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        final String key = createAccessoryKey(vendorId, productId, serialNumber);
        return Optional.ofNullable(accessoriesContextIdPerDevice.getIfPresent(deviceId)).map((map) -> map.get(key)).orElse(null);
    }

    @VisibleForTesting
    void cleanAccessoriesContextIds() {
        accessoriesContextIdPerDevice.invalidateAll();
    }

    public void cleanAccessoriesContextIds(long deviceId) {
        logger.debug("Removing all accessory contextIds for device {}", deviceId);
        accessoriesContextIdPerDevice.invalidate(deviceId);
    }

    private CardNumberReading getCardReadingState(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        String key = createAccessoryKey(vendorId, productId, serialNumber);
        Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);
        CardNumberReading cardNumberReading = null;

        if (cardReadingStates == null) {
            cardReadingStates = new ConcurrentHashMap<>();
            cardReading.put(deviceId, cardReadingStates);
        } else {
            cardNumberReading = cardReadingStates.get(key);
        }

        if (cardNumberReading == null) {
            cardNumberReading = new CardNumberReading(0L);
            cardReadingStates.put(key, cardNumberReading);
        }
        return cardNumberReading;
    }

    private void cardReadingClearWithoutOrdinalReset(final long deviceId) {
        final Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);
        if (null != cardReadingStates) {
            cardReadingStates.forEach((key, reading) -> {
                logger.debug("cardReadingClearWithoutOrdinalReset for key {}", key);
                reading.clearCardRead();
            });
        }
    }

    protected void handleOxpOwnedAccessoryEvent(OwnedAccessoryEventData event) {
        logger.debug("ownedAccessoryEvent eventData: {}", event);

        final String accessoryContextId = event.getAccessoryContextId();
        final OwnedAccessoryEventCode eventCode = event.getEventCode();
        final int vendorId = event.getVendorId();
        final int productId = event.getProductId();
        final String serialNumber = event.getSerialNumber();

        // A revoked context without a serverContextId cannot be mapped to a device, so it is ignored
        if (event.getServerContextId() == null && eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
            logger.debug("Received CONTEXT_REVOKED where serverContextId is null, ignoring the event {}", event);
            return;
        }

        final long deviceId = deviceIdOf(event.getServerContextId());
        final HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(
                () -> new IllegalArgumentException("Device " + deviceId + " not found"));

        invalidateCardReading(deviceId, vendorId, productId, serialNumber);

        if (device.isStopRequested()) {
            logger.debug("Device is stopped for deviceId{}. No need to configure or start reading.", deviceId);
            return;
        }
        AuthenticationOptions authenticationOptions = extDeviceAPI.getAuthenticationOptions(deviceId);
        if (!authenticationOptions.isAllowLoginByCard()) {
            logger.debug("Swipe card disabled for deviceId {}. No need to configure or start reading.", deviceId);
            return;
        }

        if (eventCode == OwnedAccessoryEventCode.CONTEXT_REVOKED) {
            removeAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
        } else {
            addAccessoriesContextId(deviceId, vendorId, productId, serialNumber, accessoryContextId);
        }
        if (eventCode == OwnedAccessoryEventCode.CONTEXT_CREATED || eventCode == OwnedAccessoryEventCode.CONTEXT_RESENT) {
            if (isAccessoryReadyToOpen(device)) {
                attemptToOpenAccessory(accessoryContextId, deviceId, device);
                if (isConfigurationRequired(device, vendorId, productId)) {
                    try {
                        sleepForTwoSecond();
                    } catch (InterruptedException e) {
                        logger.error("Failed to delay the execution to configure HID card reader", e);
                        Thread.currentThread().interrupt();
                    }
                    device.configureCommonCardReader(accessoryContextId);
                }
                device.hidRestartReading(vendorId, productId, serialNumber, accessoryContextId, false);
            } else {
                logger.error(
                        "Failed to open the accessory because it wasn't ready for deviceId={}, accessoryContextId={}, vendorId={}, productId={}",
                        deviceId, accessoryContextId, vendorId, productId);
            }
        }
        logger.debug(
                "ownedAccessoryEvent complete for deviceId={}, accessoryContextId={}, eventCode={}, vendorId={}, productId={}, serialNumber={}",
                deviceId, accessoryContextId, eventCode, vendorId, productId, serialNumber);
    }

    private void attemptToOpenAccessory(String accessoryContextId, long deviceId, HpOxpEntExtDevice device) {
        for (int attempt = 0; attempt < ACCESSORIES_OPEN_ATTEMPT; attempt++) {
            try {
                device.hidOpen(accessoryContextId);
                logger.debug("Successfully open HID accessory for device: {} attempt no: {}", deviceId, attempt);
                break; // Success, exit the loop
            } catch (Exception e) {
                logger.debug("Failed to open HID accessory for device: {} attempt no: {}, Reason: ", deviceId, attempt, e);
                if (attempt + 1 == ACCESSORIES_OPEN_ATTEMPT) {
                    logger.debug("Failed to open HID accessory for device: {} attempt no: {}, changing the device status to error, Reason: ", deviceId, attempt, e);
                    device.updateDeviceStatusWithCardReaderException(e);
                }
                try {
                    TimeUnit.SECONDS.sleep(5);
                    logger.debug("Wait for 5 sec till next open HID accessory for device: {}", deviceId);

                } catch (InterruptedException ie) {
                    logger.error("Failed to delay the open HID accessory for device: {}", deviceId, ie);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    protected void handleOxpReportEvent(final HidReportEventData event) {
        final long ordinal = event.getOrdinal();
        final int vendorId = event.getVendorId();
        final int productId = event.getProductId();
        final String serialNumber = event.getSerialNumber();
        final long deviceId = deviceIdOf(event.getServerContextId());

        CardNumberReading reading = getCardReadingState(deviceId, vendorId, productId, serialNumber);

        logger.debug(
                "hidReportEvent: reports={} ordinal={}, vendorId={}, productId={}, serialNumber={}, deviceId={}",
                event.getReports(), ordinal, vendorId, productId, serialNumber, deviceId);

        final HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        final Optional<String> fullCardNumber;
        try {
            fullCardNumber = readCardNumber(event, reading);
        } catch (IllegalArgumentException unexpectedOrdinal) {
            logger.warn("Unsuccessful card read due to missing hidReportEvent delivery. Restarting card reader. deviceId={}", deviceId);
            resetCardReading(deviceId, vendorId, productId, serialNumber, device, false);
            if (!device.isKioskModeEnabled()) {
                device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
            }
            logger.info("Card reader restarted after missing hidReportEvent. User needs to swipe their card again. deviceId={}", deviceId);

            return;
        }

        fullCardNumber.ifPresentOrElse(cardNumber -> {
            if (isTruncatedRead(event)) {
                logger.warn("Detected truncated card number for deviceId: {}, ignoring", deviceId);
                cardReadingClearWithoutOrdinalReset(deviceId);
                return;
            }

            logger.debug("Complete Card Number read, deviceId: {}", deviceId);

            if (!device.isHIDRestartSkipped()) {
                resetCardReading(deviceId, vendorId, productId, serialNumber, device, true);
            }

            if (isLoggedIn(deviceId)) {
                logger.debug("Logged in already on deviceId: {}. Card swipe logging out.", deviceId);
                device.logoutUsingAuthContext();
            } else {
                logger.debug("Login on device {} with card swipe", deviceId);
                startLoginProcess(cardNumber, device);
            }
        }, () -> logger.debug("Report event processed, card number not complete"));
    }

    private boolean isTruncatedRead(HidReportEventData event) {
        // See regression warning in readCardNumber before removing this check
        boolean skipOrdinalCheck = isHpCommonCardReader(event.getVendorId(), event.getProductId()) || isKofaxCardReader(event.getVendorId(), event.getProductId());

        if (skipOrdinalCheck) {
            return false;
        }
        return event.getOrdinal() == 1L;
    }

    private void invalidateCardReading(final long deviceId, final int vendorId, final int productId, final String serialNumber) {
        // clear read state for deviceId
        String key = createAccessoryKey(vendorId, productId, serialNumber);
        Map<String, CardNumberReading> cardReadingStates = cardReading.getIfPresent(deviceId);
        if (cardReadingStates != null) {
            cardReadingStates.remove(key);
            // Invalidate the per-device entry once it holds no readings
            if (cardReadingStates.isEmpty()) {
                cardReading.invalidate(deviceId);
            }
        }
    }

    private void resetCardReading(final long deviceId, final int vendorId, final int productId, final String serialNumber, final HpOxpEntExtDevice device, final boolean quickRestart) {
        // Lookup accessories context ID
        String contextId = getAccessoriesContextIds(deviceId, vendorId, productId, serialNumber);
        if (contextId == null || contextId.isEmpty()) {
            logger.debug(
                    "Missing accessory contextId for device: {} vendorId: {} productId: {} serialNumber: {}. Can't process card swipe. Re-registering card reader to get accessoryContextId.",
                    deviceId, vendorId, productId, Optional.ofNullable(serialNumber).orElse("<null>")
            );

            device.registerCardReader(vendorId, productId);
            invalidateCardReading(deviceId, vendorId, productId, serialNumber);
            if (!device.isKioskModeEnabled()) {
                device.setHomeScreenMessage(CARD_SWIPE_UNSUCCESSFUL_MESSAGE_KEY, true);
            }
            return;
        }

        invalidateCardReading(deviceId, vendorId, productId, serialNumber);

        // Restart reading on accessory context ID
        device.hidRestartReading(vendorId, productId, serialNumber, contextId, quickRestart);
    }

    private void startLoginProcess(final String cardNumber, final HpOxpEntExtDevice device) {
        final long deviceId = device.getDeviceId();

        logger.debug("Card swipe starting login process, deviceId={}...", deviceId);
        authState.setCardNumberPerDevice(deviceId, cardNumber);

        device.startLoginProcess(cardNumber);
    }

    private boolean isLoggedIn(final long deviceId) {
        return authState.getAuthInfoPerDevice(deviceId).isPresent();
    }

    protected boolean isConfigurationRequired(final HpOxpEntExtDevice device, final int vId, final int pId) {
        AuthenticationOptions authenticationOptions = extDeviceAPI.getAuthenticationOptions(device.getDeviceId());
        if (!authenticationOptions.getHpCommonCardReaderConfig().isEnabled()) {
            return false;
        }
        if (isHpCommonCardReader(vId, pId)) {
            Accessory cardReader = Stream.of(device.getAccessories())
                .filter(accessory -> accessory.getProductId() == pId && accessory.getVendorId() == vId)
                .findFirst()
                .orElse(null);

            if (cardReader != null && cardReader.getDescription() != null) {
                String description = cardReader.getDescription();
                if (HpOxpAccessoriesClient.PRECONFIGURED_CARD_READERS.contains(description)) {
                    logger.debug("Ignoring HP card reader configuration for {}. Defaulting to configuration set on the device", description);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected void sleepForTwoSecond() throws InterruptedException { //NOSONAR
        TimeUnit.SECONDS.sleep(2);
    }


    /**
     * This function reads the raw card data (bytes) and converts it to a human-readable card number, keeping track of
     * the complete or partially read card number.
     * Contains 3 different card-specific implementations - HP common, Kofax, and TWN.
     * WARNING: Removing the isHpCommonCardReader checks may cause regressions, as isTruncatedRead will treat these valid reads as truncated
     *
     * @param event  -
     * @param reading -
     * @return complete human-readable card number (if it was read / completed)
     */
    private Optional<String> readCardNumber(final HidReportEventData event, final CardNumberReading reading) {
        // Reject events out of order
        validateAndUpdateOrdinal(event, reading);

        // See regression warning in the javadoc before making any changes to this
        final int vendorId = event.getVendorId();
        final int productId = event.getProductId();
        String finalCardNumber = null;

        final boolean hpCommonCardReader = isHpCommonCardReader(vendorId, productId);
        final boolean kofaxMultiCardReader = isKofaxCardReader(vendorId, productId);
        logger.debug("Determined card reader type: {}, vendorId={}, productId={}", getCardReaderTypeName(hpCommonCardReader, kofaxMultiCardReader), vendorId, productId);

        for (HidReport hidReport : event.getReports().getHidReport()) {
            byte[] reportData = hidReport.getData();
            StringBuffer cardDataBuffer = reading.cardData;
            boolean finishedReading;

            if (hpCommonCardReader) {
                finishedReading = decodeHpCommonCardReader(reportData, cardDataBuffer);
            } else if (kofaxMultiCardReader) {
                finishedReading = decodeKofaxCardReader(reportData, cardDataBuffer);
            } else {
                finishedReading = decodeTwnCardReader(reportData, cardDataBuffer, reading);
            }

            if (finishedReading) {
                if (finalCardNumber == null) { // Return only the first Card number found
                    finalCardNumber = cardDataBuffer.toString();
                } else {
                    logger.debug("Multiple card numbers completed in one report event, ignoring the additional number");
                }
                reading.clearCardRead();
            }
        }
        return Optional.ofNullable(finalCardNumber);
    }

    /**
     * Event order validation
     *
     * @param event HID report event
     * @param reading maintains the current reading state, OUT: lastOrdinal updated on success
     * @throws IllegalArgumentException when events are out of order, typically indicating a missing event which we should recover from
     */
    private void validateAndUpdateOrdinal(final HidReportEventData event, final CardNumberReading reading) {
        long actualOrdinal = event.getOrdinal();
        long expectedOrdinal = reading.lastOrdinal + 1L;

        if (actualOrdinal != expectedOrdinal) {
            throw new IllegalArgumentException("Missing HID report event; expected: " + expectedOrdinal + ", actual: " + actualOrdinal);
        }
        reading.lastOrdinal += 1;
    }

    /**
     * Implementation for HP common Readers, which send the card number as ASCII characters.
     *
     * @param reportData     - raw byte data received from device KVM report
     * @param cardDataBuffer - the "stringbuilder" buffer which should get the human-readable character appended
     * @return true if a completed card read event has occurred, ie: a carriage return was received.
     */
    public static boolean decodeHpCommonCardReader(final byte[] reportData, final StringBuffer cardDataBuffer) {
        for (byte report : reportData) {
            if (report == ASCII_CARRIAGE_RETURN) {
                return true;
            } else {
                logger.debug("HPCommon - read character");
                cardDataBuffer.append((char) report);
            }
        }

        return false;
    }

    /**
     * Extracts the ASCII card value from a Kofax BRP report.
     *
     * Layout of the report:
     *  - 2 bytes payload length (little-endian), followed by the BRP frame:
     *  - 1 byte format flags (expected 0x0C)
     *  - 2 bytes command code (big-endian, expected 0x0501)
     *  - 2 bytes message data length (little-endian)
     *  - message data: 1 byte message type (expected 0), 1 byte value length, value
     *
     * @param data the full report from the device
     * @param cardDataBuffer - the "stringbuilder" buffer which should get the human-readable character appended
     * @return true if a completed card read event has occurred, ie: a card value was extracted
     */
    public static boolean decodeKofaxCardReader(final byte[] data, final StringBuffer cardDataBuffer) {
        // check data packet validity by finding correct packet lengths
        int payloadLength,brpLength, brpMsgLength, valLength;

        // the first two bytes (index 0/1) contain the payload length, low byte first:
        payloadLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        brpLength = data.length - 2; // data packet without the length bytes
        if (payloadLength < 1 || payloadLength > brpLength) {
            return false;
        }

        // copy over the BRP frame following the length bytes
        byte[] brpFrameData = new byte[payloadLength];
        System.arraycopy(data, 2, brpFrameData, 0, payloadLength);

        // 1 byte: Format flag: expect 0x0C
        int formatFlags = brpFrameData[0] & 0xFF;
        if (formatFlags != 0x0C) {
            logger.debug("Unexpected Format Flag: {}", formatFlags);
            return false;
        }

        // 2 bytes: Command code: expect 0x0501
        int cmdCode = ((brpFrameData[1] & 0xFF) << 8) | (brpFrameData[2] & 0xFF);
        if (cmdCode != 0x0501) {
            logger.debug("Unexpected Command Code: {}", cmdCode);
            return false;
        }

        // 2 bytes message data length, low byte first
        int lengthLow = brpFrameData[3] & 0xFF;
        int lengthHigh =brpFrameData[4] & 0xFF;
        int messageDataLength = lengthHigh << 8 | lengthLow;
        brpLength = brpFrameData.length - 5; // frame without the format flags, command code and length
        if (messageDataLength < 1 || messageDataLength > brpLength) {
            return false;
        }

        // copy over the message data (without the format flags, command code, len)
        byte[] messageData = new byte[messageDataLength];
        System.arraycopy(brpFrameData, 5, messageData, 0, messageDataLength);

        // byte 0: message type, expected to be 0
        int MsgType = messageData[0] & 0xFF;
        if (MsgType != 0) { return false; }

        // byte 1: value length, must fit in the remaining message data
        valLength = messageData[1] & 0xFF;
        brpMsgLength = messageData.length - 2;
        if (valLength < 1 || valLength > brpMsgLength) {
            return false;
        }

        // copy over final card value data
        byte[] valueData = new byte[valLength];
        System.arraycopy(messageData, 2, valueData, 0, valLength);

        String messageDataStr = new String(valueData, StandardCharsets.US_ASCII);
        logger.debug("", messageDataStr);
        cardDataBuffer.append(messageDataStr);

        return true;
    }

    /**
     * Implementation for TWN readers, which send USB HID keyboard reports, possibly with shifted keys.
     *
     * @param data - raw byte data received from device KVM report
     * @param cardDataBuffer - the "stringbuilder" buffer which should get the human-readable character appended
     * @param reading - the main object where its "status" (reading.cardCompleteStatus) is saved as statefulness from reading a card over multiple invocations of readCardNumber()
     * @return true if a completed card read event has occurred. A completed card read event is either that: a final
     *          completion character was received, or that a "zero" followed by USB_HID_KBD_RETURN was received.
     */
    public static boolean decodeTwnCardReader(final byte[] data, final StringBuffer cardDataBuffer, CardNumberReading reading) {
        // Process USB HID Keyboard Report
        byte usageId = data[2];
        if (usageId == USB_HID_KBD_RETURN) {
            if (reading.zeroAfterDigit) {
                logger.debug("USB_HID_KBD_RETURN, zeroAfterDigit => reading.cardCompleteStatus = PENDING");
                reading.cardCompleteStatus = TWN_CARD_COMPLETE_PENDING;
                return false;
            } else {
                logger.debug("USB_HID_KBD_RETURN, not zeroAfterDigit => reading.cardCompleteStatus = TWN_CARD_COMPLETE");
                reading.cardCompleteStatus = TWN_CARD_COMPLETE;
                return true;
            }
        } else {
            char c;
            // decode char, using the shifted table when the shift modifier bit is set
            if (((data[0] & 0x02) == 0x02) && (usageId < HID_SHIFT_KEYS.length)) {
                c = HID_SHIFT_KEYS[usageId];
                if (processReadChar(cardDataBuffer, reading, c)) {
                    return true;
                }
            } else if (usageId < HID_KEYS.length) {
                c = HID_KEYS[usageId];
                if (processReadChar(cardDataBuffer, reading, c)) {
                    return true;
                }
            }
            logger.debug("reading.cardCompleteStatus = TWN_CARD_INCOMPLETE");
            reading.cardCompleteStatus = TWN_CARD_INCOMPLETE;
        }
        return false;
    }

     /**
     * Appends a decoded character, or tracks a zero character for the TWN completion state.
     * @param cardDataBuffer - the "stringbuilder" buffer which should get the human-readable character appended
     * @param reading - the main object where its "status" (reading.cardCompleteStatus) is saved as statefulness from reading a card over multiple invocations of readCardNumber()
     * @param c - the char processed from the HID_KEYS translation table
     * @return true if the a card completion was reached
     */
    private static boolean processReadChar(StringBuffer cardDataBuffer, CardNumberReading reading, char c) {
        if (c != '\0') {
            logger.debug("", c);
            cardDataBuffer.append(c);
        } else {
            logger.debug("zeroAfterDigit = true");
            reading.zeroAfterDigit = true;
            if (reading.cardCompleteStatus == TWN_CARD_COMPLETE_PENDING) {
                logger.debug("zero, TWN_CARD_COMPLETE_PENDING => reading.cardCompleteStatus = TWN_CARD_COMPLETE");
                reading.zeroAfterDigit = false;
                reading.cardCompleteStatus = TWN_CARD_COMPLETE;
                return true;
            }
        }
        return false;
    }

    public static long deviceIdOf(final String scid) {
        return HpServerContextId.from(scid, "accessories").deviceId;
    }


    private static String getCardReaderTypeName(boolean isHpCommonCardReader, boolean isKofaxCardReader) {
        if (isHpCommonCardReader) {
            return "HPCommon";
        } else if (isKofaxCardReader) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * HP common card readers: HP X3D03A and HP RFID 805H3AKU.
     */
    public static boolean isHpCommonCardReader(int vendorId, int productId) {
        return (HpAccessoryEnum.HP_X3D03A.getVendorId() == vendorId && HpAccessoryEnum.HP_X3D03A.getProductId() == productId)
            || (HpAccessoryEnum.RFID_805H3AKU.getVendorId() == vendorId && HpAccessoryEnum.RFID_805H3AKU.getProductId() == productId);
    }

    public static boolean isKofaxCardReader(int vendorId, int productId) {
        return (HpAccessoryEnum.KOFAX_MULTI_READER.getVendorId() == vendorId && HpAccessoryEnum.KOFAX_MULTI_READER.getProductId() == productId);
    }

    /**
     * Checks that the accessories client is available.
     *
     * @param device the hp oxp device that has the acessories client
     * @return true if accessories client is available
     */
    protected boolean isAccessoryReadyToOpen(final HpOxpEntExtDevice device) {
        return device.isAccessoriesClientAvailable();
    }

}
